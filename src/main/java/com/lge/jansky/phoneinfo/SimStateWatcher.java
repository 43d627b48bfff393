/*
 * Watches the phone's SIM state broadcast and tells its listeners when the SIM becomes loaded or
 * stops being loaded (removed, locked, swapped out). A repeated state is not reported.
 */
package com.lge.jansky.phoneinfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimStateWatcher {
	private static final String ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED";
	/** The state extra of the broadcast, and the value it has once the SIM's records are read. */
	private static final String EXTRA_SIM_STATE = "ss";
	private static final String SIM_STATE_LOADED = "LOADED";

	private final Context mContext;
	private final List<ISimStateListener> mListeners = new CopyOnWriteArrayList<>();
	private final SimStateBroadcastReceiver mBroadcastReceiver = new SimStateBroadcastReceiver();
	private boolean mSimReady;

	public SimStateWatcher(Context context) {
		mContext = context;
		mSimReady = !StringUtil.empty(getImsi());
		mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ACTION_SIM_STATE_CHANGED));
	}

	public void dispose() {
		mListeners.clear();
		mContext.unregisterReceiver(mBroadcastReceiver);
	}

	public void addListenerForSimStateChange(ISimStateListener listener) {
		if (listener == null) {
			return;
		}
		mListeners.add(listener);
	}

	/** The SIM's IMSI; null or empty while no SIM is loaded. */
	public String getImsi() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return (tm != null) ? tm.getSubscriberId() : null;
	}

	private class SimStateBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String state = intent.getStringExtra(EXTRA_SIM_STATE);
			Logger.I("SIM state: " + state);
			boolean simReady = SIM_STATE_LOADED.equals(state);
			if (simReady == mSimReady) {
				return;
			}
			mSimReady = simReady;
			for (ISimStateListener l : mListeners) l.onSimStateChanged(simReady);
		}
	}
}
