/*
 * Handles boot-completed and the four sync alarm broadcasts while master auto-sync is on. Boot
 * re-arms every type's alarm through SyncAlarm. An alarm action is mapped to its type code and
 * sent as the msgType extra in a start-service request.
 */
package com.lge.jansky.msgsync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lge.lib.util.log.Logger;

public class SyncAlarmReceiver extends BroadcastReceiver {

	/**
	 * SyncAlarm sets these as its alarm intents' actions, and onReceive maps each one back to its
	 * type code.
	 */
	static final String ACTION_SYNC_VALUE_CALL_LOG = "com.lge.jansky.msgsync.action.CALL_LOG";
	static final String ACTION_SYNC_VALUE_RCS = "com.lge.jansky.msgsync.action.RCS";
	static final String ACTION_SYNC_VALUE_VVM = "com.lge.jansky.msgsync.action.VVM";
	static final String ACTION_SYNC_VALUE_VVM_GREETING = "com.lge.jansky.msgsync.action.VVM_GREETING";

	/**
	 * The value starts at 0 and stays unchanged when the action matches none of the four, so such
	 * a broadcast still starts the service with that value.
	 */
	private int mMsgtype = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.D("SyncAlarmReceiver onReceive");

		if (intent == null || intent.getAction() == null) {
			return;
		}

		if(!SyncAlarm.isAutoSyncOn(context))
			return;

		// reset alarms after reboot
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			SyncAlarm.resetAllAlarm(context);
			return;
		}

		// start sync from alarm broadcast
		if (ACTION_SYNC_VALUE_CALL_LOG.equals(intent.getAction())) {
			mMsgtype = SyncAlarm.MSG_TYPE_CALL_HISTORY;
			Logger.D("MSG_TYPE_CALL_HISTORY (%s)");
		} else if (ACTION_SYNC_VALUE_RCS.equals(intent.getAction())) {
			mMsgtype = SyncAlarm.MSG_TYPE_RCS_MESSAGE;
			Logger.D("MSG_TYPE_RCS_MESSAGE (%s)");
		} else if (ACTION_SYNC_VALUE_VVM.equals(intent.getAction())) {
			mMsgtype = SyncAlarm.MSG_TYPE_VVM;
			Logger.D("MSG_TYPE_VVM (%s)");
		} else if (ACTION_SYNC_VALUE_VVM_GREETING.equals(intent.getAction())) {
			mMsgtype = SyncAlarm.MSG_TYPE_VVM_GREETING;
			Logger.D("MSG_TYPE_VVM_GREETING (%s)");
		}

		Intent i = new Intent("com.lge.jansky.msgsync.action.BIND_SERVICE");
		// Setting the package makes the intent explicit, which Android requires for startService.
		i.setPackage("com.lge.jansky.service");
		i.putExtra("msgType", mMsgtype);
		context.startService(i);

	}

}
