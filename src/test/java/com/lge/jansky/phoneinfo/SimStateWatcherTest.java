/*
 * Checks that SimStateWatcher turns SIM_STATE_CHANGED broadcasts into listener calls only when the
 * state enters or leaves LOADED.
 */
package com.lge.jansky.phoneinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SimStateWatcherTest {
	private final Application mApp = RuntimeEnvironment.getApplication();

	/** Only a change into or out of LOADED is reported. */
	@Test
	public void simStateBroadcastReachesTheListener() {
		List<Boolean> states = new ArrayList<>();
		SimStateWatcher watcher = new SimStateWatcher(mApp);
		watcher.addListenerForSimStateChange(states::add);

		// READY from the start is not reported, the first LOADED gives true, the repeated LOADED
		// nothing, and ABSENT gives false.
		for (String state : new String[] {"READY", "LOADED", "LOADED", "ABSENT"}) {
			mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state));
		}
		// Delivers the queued broadcasts before the listener's calls are checked.
		shadowOf(mApp.getMainLooper()).idle();
		assertEquals(List.of(true, false), states);
	}
}
