/*
 * Robolectric tests of JanskyServiceState that drive its three inputs: data connectivity through
 * the shadow ConnectivityManager plus a CONNECTIVITY_ACTION broadcast, sign-in through the stored
 * OAuth token, and the service switch through a device config row. The listener records each
 * callback as a string in mEvents, so the tests can assert both the order and the count of
 * reports. After each change idle() drains the main looper and the app's looper, so queued
 * callbacks have run before any assertion.
 */
package com.lge.jansky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.deviceconfig.internal.DcDBUtils;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.util.AppContext;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class JanskyServiceStateTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * Ordered record of callbacks such as "data false" or "login true"; the assertions compare it
	 * to a whole list.
	 */
	private final List<String> mEvents = new ArrayList<>();

	private final JanskyServiceStateListener mListener = new JanskyServiceStateListener() {
		@Override
		public void onDataConnectionStateChanged(boolean connected) {
			mEvents.add("data " + connected);
		}

		@Override
		public void onLoginStateChanged(boolean loggedIn) {
			mEvents.add("login " + loggedIn);
		}

		@Override
		public void onServiceStateChanged(boolean enabled) {
			mEvents.add("service " + enabled);
		}
	};

	/** Each change is reported once, a repeated state not at all, and nothing after dispose. */
	@Test
	public void changesReachTheListener() {
		// Connectivity is set before the state object exists, so its starting value is connected
		// and the first false below counts as a change.
		setDataConnected(true);
		JanskyServiceState state = new JanskyServiceState(mApp);
		state.addListenerForServiceStateChange(mListener);

		setDataConnected(false);
		// The repeated false must add nothing: the expected list holds a single "data false".
		setDataConnected(false);
		new CredentialsNV(mApp).setString("OAUTH_ACCESS_TOKEN", "token");
		idle();
		// A jansky_service value of "1" in the device config turns the service on, which is
		// reported as "service true".
		DcDBUtils.putString(mApp.getContentResolver(), JanskyConfig.MY_URI, "jansky_service", "1");
		idle();
		new CredentialsNV(mApp).reset();
		idle();
		// The four events, in order: the connection drop, the stored token, the config row, and
		// the credentials reset.
		assertEquals(List.of("data false", "login true", "service true", "login false"), mEvents);

		state.dispose();
		setDataConnected(true);
		// After dispose, a real connectivity change still adds no event, so the count stays at 4.
		assertEquals(4, mEvents.size());
	}

	/** The hidden setting read at start wins over the device config. */
	@Test
	public void hiddenSettingOverridesTheDeviceConfig() {
		DcDBUtils.putString(mApp.getContentResolver(), JanskyConfig.MY_URI, "jansky_service", "1");
		// The hidden setting is written after the config row and before construction, because the
		// state reads it at start.
		new SettingsNV(mApp).setString("HIDDEN_ENABLE_JANSKY_SERVICE", "false");
		assertFalse(new JanskyServiceState(mApp).isServiceEnabled());
	}

	private void setDataConnected(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		// The broadcast is what makes the receiver re-read the shadow's active network; setting
		// the network info alone reports nothing.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
	}

	/** Callbacks run on the app's background thread once it is set up, else on the main thread. */
	private static void idle() {
		ShadowLooper.idleMainLooper();
		Looper looper = AppContext.getMainLooper();
		// The app's looper may not exist yet, so only the main looper is drained in that case.
		if (looper != null) {
			shadowOf(looper).idle();
		}
	}
}
