/*
 * Schedules, cancels and re-arms sync alarms that fire SyncAlarmReceiver broadcasts, one alarm per
 * message type identified by a single-bit type code. Each alarm's PendingIntent is built from the
 * receiver class, the type's action and the type code as request code, and stopAlarm rebuilds that
 * identity to cancel it before a new one is set. Delays come from per-type day counts in
 * SettingsNV, an optional minute override, or a fixed 20-second retry. Nothing is scheduled while
 * master auto-sync is off, and the SYNC_STATE bit mask decides which types are retried at once.
 */
package com.lge.jansky.msgsync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;

public class SyncAlarm {

	/**
	 * The type codes are distinct bits so they can be combined in the SYNC_STATE mask; 0xF sets
	 * all four.
	 */
	static final int MSG_TYPE_CALL_HISTORY = 1;
	static final int MSG_TYPE_RCS_MESSAGE = 2;
	static final int MSG_TYPE_VVM = 4;
	static final int MSG_TYPE_VVM_GREETING = 8;

	public static void setAlarm(Context context, int msgType) {
		if (!isAutoSyncOn(context)) {
			return;
		}
		stopAlarm(context, msgType);

		SettingsNV nv = new SettingsNV(context);
		long syncDays = 0;

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, SyncAlarmReceiver.class);

		if (msgType == MSG_TYPE_CALL_HISTORY) {
			// The setting must hold a decimal day count, because Long.parseLong throws
			// NumberFormatException for null or non-numeric text.
			syncDays = Long.parseLong(nv.getString("SYNC_DAYS_CALL_LOG", null));
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG);
		} else if (msgType == MSG_TYPE_RCS_MESSAGE) {
			syncDays = Long.parseLong(nv.getString("SYNC_DAYS_MESSAGE", null));
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_RCS);
		} else if (msgType == MSG_TYPE_VVM_GREETING) {
			syncDays = Long.parseLong(nv.getString("SYNC_DAYS_VVM_GREETING", null));
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_VVM_GREETING);
		} else if (msgType == MSG_TYPE_VVM) {
			syncDays = Long.parseLong(nv.getString("SYNC_DAYS_VVM", null));
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_VVM);
		}

		Logger.D("Message type: %d", msgType);

		// Request code msgType plus the action keep the four alarms apart; stopAlarm builds the
		// same pair to find this one.
		PendingIntent insent = PendingIntent.getBroadcast(context, msgType, intent, 0);

		long alarmDay = 0;

		String hiddenSyncTimer = nv.getString("HIDDEN_SYNC_TIMER_OVERRIDE", null);

		// A non-empty, non-zero override counts minutes from now and replaces the day interval.
		// "30" gives now + 30 * 60,000 = now + 1,800,000 ms, while syncDays 3 with no override
		// gives now + 259,200,000 ms.
		if (StringUtil.empty(hiddenSyncTimer) == false && Integer.parseInt(hiddenSyncTimer) != 0) {
			alarmDay = System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS * Long.parseLong(hiddenSyncTimer);
			Logger.D("hidden sync time is (%s) min", hiddenSyncTimer);
		} else {
			alarmDay = (syncDays * DateUtils.DAY_IN_MILLIS) + System.currentTimeMillis();
			Logger.D("alarmDay(%d) = syncDays(%d) + current(%d)", alarmDay, syncDays, System.currentTimeMillis());
		}
		am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmDay, insent);
	}

	public static void retryAlarm(Context context, int msgType) {
		if (!isAutoSyncOn(context)) {
			return;
		}
		stopAlarm(context, msgType);

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, SyncAlarmReceiver.class);

		if (msgType == MSG_TYPE_CALL_HISTORY) {
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG);
		} else if (msgType == MSG_TYPE_RCS_MESSAGE) {
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_RCS);
		} else if (msgType == MSG_TYPE_VVM_GREETING) {
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_VVM_GREETING);
		} else if (msgType == MSG_TYPE_VVM) {
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_VVM);
		}

		Logger.D("Message type: %d", msgType);

		PendingIntent insent = PendingIntent.getBroadcast(context, msgType, intent, 0);

		long alarmDay = 0;
		// Retries fire 20 seconds (20,000 ms) from now, whatever the day settings or override say.
		alarmDay = System.currentTimeMillis() + 20 * DateUtils.SECOND_IN_MILLIS;
		am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmDay, insent);
	}

	public static void resetAllAlarm(Context context) {
		Logger.D("resetAllAlarm");

		// 1 << i walks the four type codes 1, 2, 4 and 8.
		for (int i = 0; i < 4; i++) {
			resetAlarm(context, 1 << i);
		}
	}

	public static void syncAllLineOn(Context context, boolean syncAll) {
		SettingsNV nv = new SettingsNV(context);
		// Enabling sets all four type bits (0xF), and disabling clears them all.
		nv.setInt("SYNC_STATE", syncAll?0xF:0x0);
		Logger.D("syncAllLineOn %s", syncAll?"true":"false");

		int act = nv.getInt("IMS_REG_STATE", 0);
		// An immediate sync is queued only when IMS_REG_STATE is 1; otherwise only the stored mask
		// changes.
		if (act == 1 && syncAll) {
			syncAllNow(context);
		}
	}

	public static void syncAllNow(Context context) {
		if (!isAutoSyncOn(context)) {
			return;
		}

		SettingsNV nv = new SettingsNV(context);
		int mSyncType = nv.getInt("SYNC_STATE", 0);
		Logger.D("syncAllNow mSyncType = %d",mSyncType);

		// Each type whose bit is set in SYNC_STATE gets a 20-second retry alarm, so a mask of 5 (1
		// | 4) retries call history and VVM only.
		if ((mSyncType&MSG_TYPE_CALL_HISTORY) == MSG_TYPE_CALL_HISTORY) {
			retryAlarm(context, MSG_TYPE_CALL_HISTORY);
		}
		if ((mSyncType&MSG_TYPE_VVM) == MSG_TYPE_VVM) {
			retryAlarm(context, MSG_TYPE_VVM);
		}
		if ((mSyncType&MSG_TYPE_VVM_GREETING) == MSG_TYPE_VVM_GREETING) {
			retryAlarm(context, MSG_TYPE_VVM_GREETING);
		}
		if ((mSyncType&MSG_TYPE_RCS_MESSAGE) == MSG_TYPE_RCS_MESSAGE) {
			retryAlarm(context, MSG_TYPE_RCS_MESSAGE);
		}
	}

	public static void resetAlarm(Context context, int msgType) {
		// Cancelling happens before the auto-sync check, so with master sync off this clears the
		// type's alarm without arming a new one.
		stopAlarm(context, msgType);
		if (!isAutoSyncOn(context)) {
			return;
		}

		// When the type's SYNC_STATE bit is set, checkSyncStatus has already armed a 20-second
		// retry, so the interval alarm below is skipped.
		if (checkSyncStatus(context, msgType)) {
			return;
		}

		SettingsNV nv = new SettingsNV(context);
		long syncDays = 0;
		long lastUpdateTime = lastSyncTime(context, msgType);

		// Zero means no activated line has a recorded update date for this type, so no interval
		// alarm is set.
		if (lastUpdateTime == 0) {
			return;
		}

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, SyncAlarmReceiver.class);

		if (msgType == MSG_TYPE_CALL_HISTORY) {
			syncDays = Long.parseLong(nv.getString("SYNC_DAYS_CALL_LOG", null));
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG);
		} else if (msgType == MSG_TYPE_RCS_MESSAGE) {
			syncDays = Long.parseLong(nv.getString("SYNC_DAYS_MESSAGE", null));
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_RCS);
		} else if (msgType == MSG_TYPE_VVM) {
			syncDays = Long.parseLong(nv.getString("SYNC_DAYS_VVM", null));
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_VVM);
		} else if (msgType == MSG_TYPE_VVM_GREETING) {
			syncDays = Long.parseLong(nv.getString("SYNC_DAYS_VVM_GREETING", null));
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_VVM_GREETING);
		}

		Logger.D("resetAlarm (%d) ,(%d)", msgType,syncDays);

		PendingIntent insent = PendingIntent.getBroadcast(context, msgType, intent, 0);

		long alarmDay = 0;
		String hiddenSyncTimer = nv.getString("HIDDEN_SYNC_TIMER_OVERRIDE", null);

		// Unlike setAlarm, the delay counts from the oldest line's last update, not from now. A
		// last update T with syncDays 2 gives T + 172,800,000 ms; if T is more than two days old,
		// that time is already past and the alarm fires right away.
		if (StringUtil.empty(hiddenSyncTimer) == false && Integer.parseInt(hiddenSyncTimer) != 0) {
			alarmDay = lastUpdateTime + DateUtils.MINUTE_IN_MILLIS * Long.parseLong(hiddenSyncTimer);
			Logger.D("hidden sync time is (%s) min", hiddenSyncTimer);
		} else {
			alarmDay = (syncDays * DateUtils.DAY_IN_MILLIS) + lastUpdateTime;
			Logger.D("alarmDay(%d) = syncDays(%d) + lastUpdateTime(%d)", alarmDay, syncDays, lastUpdateTime);
		}

		am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmDay, insent);

	}

	public static void stopAlarm(Context context, int msgType) {
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, SyncAlarmReceiver.class);
		if (msgType == MSG_TYPE_CALL_HISTORY) {
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG);
		} else if (msgType == MSG_TYPE_RCS_MESSAGE) {
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_RCS);
		} else if (msgType == MSG_TYPE_VVM_GREETING) {
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_VVM_GREETING);
		} else if (msgType == MSG_TYPE_VVM) {
			intent.setAction(SyncAlarmReceiver.ACTION_SYNC_VALUE_VVM);
		}
		PendingIntent insent = PendingIntent.getBroadcast(context, msgType, intent, 0);
		am.cancel(insent);
	}

	// if retry is not required, return false
	// if retry is required, return true
	private static boolean checkSyncStatus(Context context, int msgType) {
		// With a single-bit msgType, status & msgType equals msgType exactly when that type's bit
		// is set, so at most one branch below runs.
		SettingsNV nv = new SettingsNV(context);
		boolean retSync = false;
		int status = nv.getInt("SYNC_STATE", 0);
		Logger.D("status = (%d)", status);

		if ((status & msgType) == MSG_TYPE_CALL_HISTORY) {
			retryAlarm(context, MSG_TYPE_CALL_HISTORY);
			retSync = true;
		}
		if ((status & msgType) == MSG_TYPE_RCS_MESSAGE) {
			retryAlarm(context, MSG_TYPE_RCS_MESSAGE);
			retSync = true;
		}
		if ((status & msgType) == MSG_TYPE_VVM) {
			retryAlarm(context, MSG_TYPE_VVM);
			retSync = true;
		}
		if ((status & msgType) == MSG_TYPE_VVM_GREETING) {
			retryAlarm(context, MSG_TYPE_VVM_GREETING);
			retSync = true;
		}
		return retSync;
	}

	private static long lastSyncTime(Context context, int msgType) {
		MyLinesDB2 myLineDB = new MyLinesDB2(context);
		ArrayList<MyLinesDB2.MyLine> lines = myLineDB.getActivatedLines();

		long updateDate = 0;
		long minDate = 0;

		for (MyLinesDB2.MyLine line : lines) {
			ServiceInstancesDB2.ServiceInstance instance = new ServiceInstancesDB2(context).getServiceInstance(line.getMsisdn());

			if(msgType == MSG_TYPE_CALL_HISTORY) {
				updateDate = instance.mCallUpdatedDate;
			} else if(msgType == MSG_TYPE_RCS_MESSAGE) {
				updateDate = instance.mRcsUpdatedDate;
			} else if(msgType == MSG_TYPE_VVM) {
				updateDate = instance.mVvmUpdatedDate;
			} else if (msgType == MSG_TYPE_VVM_GREETING) {
				updateDate = instance.mVvmGrtUpdatedDate;
			}

			// Keeps the smallest non-zero date across lines: dates 0, 500, 300 give 0, then 500,
			// then 300. The result is 0 only if every line's date is zero or there are no lines.
			if (minDate == 0) {
				minDate = updateDate;
			} else {
				minDate = (updateDate != 0 && (minDate > updateDate))?updateDate:minDate;
			}
		}
		Logger.D("updateDate = (%d)", minDate);
		return minDate;
	}

	public static boolean isAutoSyncOn(Context context) {
		/* Auto sync information should be determined only with master autosync*/
		boolean check;

		// This reads the platform-wide ContentResolver auto-sync switch; per-account settings are
		// not checked.
		check = ContentResolver.getMasterSyncAutomatically();

		if(check == false)
			return false ;

		return true;
	}

}
