/*
 * The service's state as the other parts need it: whether data is connected, whether the user is
 * logged in (an OAuth access token is stored), whether the service is enabled (the device config's
 * jansky_service, unless the hidden settings force it) and whether the settings app is present.
 * Once a listener is added it watches the connectivity broadcast, the credentials table and the
 * janskyConfig table, and reports each change to its listeners on the app's background thread.
 */
package com.lge.jansky;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.util.AppContext;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JanskyServiceState {
	private static final String PACKAGE_SETTINGS_APP = "com.lge.jansky.settings";

	private final Context mContext;
	private final Handler mHandler;
	private final JanskyConfig mJanskyConfig;
	private final CredentialsNV mCredentialsNV;
	/** "true" or "false" forces the service on or off, anything else follows the device config. Read once: a change needs a reboot. */
	private final String mServiceOverride;

	private final List<JanskyServiceStateListener> mListeners = new CopyOnWriteArrayList<>();
	private boolean mWatching = false;
	private boolean mDataConnected;
	private boolean mLoggedIn;
	private boolean mServiceEnabled;

	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			onDataConnectionChanged();
		}
	};
	private final ContentObserver mCredentialsObserver;
	private final ContentObserver mJanskyConfigObserver;

	public JanskyServiceState(Context context) {
		mContext = context;
		mHandler = AppContext.getMainHandler();
		mJanskyConfig = new JanskyConfig(context);
		mCredentialsNV = new CredentialsNV(context);
		mServiceOverride = new SettingsNV(context).getString("HIDDEN_ENABLE_JANSKY_SERVICE", "");
		mCredentialsObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				onLoginChanged();
			}
		};
		mJanskyConfigObserver = new ContentObserver(mHandler) {
			@Override
			public void onChange(boolean selfChange) {
				onServiceChanged();
			}
		};
	}

	public boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isLoggedIn() {
		return !StringUtil.empty(mCredentialsNV.getString("OAUTH_ACCESS_TOKEN", null));
	}

	public boolean isServiceEnabled() {
		if ("true".equals(mServiceOverride) || "false".equals(mServiceOverride)) {
			return Boolean.parseBoolean(mServiceOverride);
		}
		return mJanskyConfig.isJanskyServiceEnabled();
	}

	public boolean hasJanskySettingsApp() {
		return isPackageInstalled(PACKAGE_SETTINGS_APP);
	}

	/** The first listener starts the watching, also after dispose. */
	public synchronized void addListenerForServiceStateChange(JanskyServiceStateListener listener) {
		if (listener == null) {
			return;
		}
		mListeners.add(listener);
		if (mWatching) {
			return;
		}
		mWatching = true;
		mDataConnected = isNetworkConnected();
		mLoggedIn = isLoggedIn();
		mServiceEnabled = isServiceEnabled();
		mContext.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), null, mHandler);
		mContext.getContentResolver().registerContentObserver(mCredentialsNV.getContentUri(), true, mCredentialsObserver);
		mJanskyConfig.registerContentObserver("jansky_service", mJanskyConfigObserver);
	}

	public void removeListenerForServiceStateChange(JanskyServiceStateListener listener) {
		mListeners.remove(listener);
	}

	/** Drops the listeners and stops watching. */
	public synchronized void dispose() {
		mListeners.clear();
		if (!mWatching) {
			return;
		}
		mWatching = false;
		mContext.unregisterReceiver(mConnectivityReceiver);
		mContext.getContentResolver().unregisterContentObserver(mCredentialsObserver);
		mJanskyConfig.unregisterContentObserver(mJanskyConfigObserver);
	}

	private boolean isPackageInstalled(String packageName) {
		try {
			mContext.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private void onDataConnectionChanged() {
		boolean connected = isNetworkConnected();
		if (connected == mDataConnected) {
			return;
		}
		mDataConnected = connected;
		Logger.I("Data connected: %s", connected);
		for (JanskyServiceStateListener l : mListeners) l.onDataConnectionStateChanged(connected);
	}

	private void onLoginChanged() {
		boolean loggedIn = isLoggedIn();
		if (loggedIn == mLoggedIn) {
			return;
		}
		mLoggedIn = loggedIn;
		Logger.I("Logged in: %s", loggedIn);
		for (JanskyServiceStateListener l : mListeners) l.onLoginStateChanged(loggedIn);
	}

	private void onServiceChanged() {
		boolean enabled = isServiceEnabled();
		if (enabled == mServiceEnabled) {
			return;
		}
		mServiceEnabled = enabled;
		Logger.I("Service enabled: %s", enabled);
		for (JanskyServiceStateListener l : mListeners) l.onServiceStateChanged(enabled);
	}
}
