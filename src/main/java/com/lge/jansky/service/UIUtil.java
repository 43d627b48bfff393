/*
 * Shows alert dialogs and status-bar notifications for account and line events. Callers can invoke
 * these from any thread. Each dialog method posts a delayed task to the main looper. That task
 * builds an AlertDialog themed through getThemeContext, raises it as a system alert window and
 * shows it. The notification methods fetch the NotificationManager and return silently if it or
 * their input is missing. Otherwise they post under fixed IDs: pending-line notifications are also
 * tagged with the msisdn, while the line-activated one is untagged.
 */
package com.lge.jansky.service;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;

import com.lge.jansky.IntentUtil;
import com.lge.lib.nms.msg.PushNotification;
import com.lge.lib.util.StringUtil;

public class UIUtil {
	
	/**
	 * Because the pending-line notification is tagged with the msisdn, ID 1 yields one entry per
	 * number; ID 2 is untagged, so each line-activated notification replaces the previous one.
	 */
	private static final int NOTIFICATION_ID_REQUEST_LINE = 1;
	private static final int NOTIFICATION_ID_LINE_ACTIVATED = 2;
	
	public static void showServiceAvailableDialog(final Context context, long delayInMs) {
		// The main-looper Handler moves dialog creation onto the UI thread; a delayInMs of 0 still
		// defers it to a later pass of the loop.
		Handler hnd = new Handler(Looper.getMainLooper());
		hnd.postDelayed(() -> {
			AlertDialog dailog = new AlertDialog.Builder(getThemeContext(context))
				.setTitle(R.string.alert_jansky_config_true_title)
				.setMessage(R.string.alert_jansky_config_true_message)
				.setNegativeButton(R.string.dialog_button_settings, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// The Settings button opens the system add-account screen, filtered to the
						// single account type in EXTRA_ACCOUNT_TYPES.
						Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
						// NEW_TASK is required because context may not be an activity; CLEAR_TASK
						// starts that task fresh instead of stacking onto an existing one.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES,
								new String[] { "com.lge.jansky.account" });
						context.startActivity(intent);
					}
				})
				.setPositiveButton(android.R.string.ok, null)
				.create();
			// The type must be set before show(); with no activity window to attach to, the dialog
			// is shown as a system alert overlay, which needs the system alert window permission.
			dailog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dailog.show();
		}, delayInMs);
	}
	
	public static void showServiceUnavailableDialog(final Context context, long delayInMs) {
		Handler hnd = new Handler(Looper.getMainLooper());
		hnd.postDelayed(() -> {
			AlertDialog dialog = new AlertDialog.Builder(getThemeContext(context))
				.setTitle(R.string.alert_jansky_config_false_title)
				.setMessage(R.string.alert_jansky_config_false_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}, delayInMs);
	}
	
	public static void showLogoutLogbackinDialog(final Context context, long delayInMs) {
		Handler hnd = new Handler(Looper.getMainLooper());
		hnd.postDelayed(() -> {
			AlertDialog dialog = new AlertDialog.Builder(getThemeContext(context))
				.setTitle(R.string.alert_logout_logbackin_title)
				.setMessage(R.string.alert_logout_logbackin_message)
				.setNeutralButton(android.R.string.ok, null)
				.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}, delayInMs);
	}
	
	public static void showDialog(Context context, long delayInMs, final String title, final String text) {
		
		Handler hnd = new Handler(Looper.getMainLooper());
		hnd.postDelayed(() -> {
			// title and text are shown exactly as passed; the OK button has no listener and only
			// dismisses.
			AlertDialog dialog = new AlertDialog.Builder(getThemeContext(context))
				.setTitle(title)
				.setMessage(text)
				.setNeutralButton(android.R.string.ok, null)
				.create();
			dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			dialog.show();
		}, delayInMs);
	}
	
	public static void showPendingLineNotification(Context context, String msisdn, boolean approved) {
		
		// An empty msisdn would also be the notification tag, so nothing is posted in that case.
		if (StringUtil.empty(msisdn))
			return;
		
		final NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mgr == null)
			return;
		
		// approved chooses between the two message strings; the msisdn itself becomes the title.
		final String text = context.getString(approved ? R.string.request_line_notification_approved : R.string.request_line_notification_rejected);
		
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call reuse one PendingIntent,
		// refreshed with the latest add-account intent.
		final PendingIntent resultPendingIntent =
				PendingIntent.getActivity(
						context,
						0,
						IntentUtil.getAddJanskyAccountIntent(),
						PendingIntent.FLAG_UPDATE_CURRENT
						);
		
		Notification noti = new Notification.Builder(context)
		.setContentTitle(msisdn)
		.setContentText(text)
		.setTicker(text)
		.setSmallIcon(R.drawable.stat_notify_jansky_tmus)
		.setContentIntent(resultPendingIntent)
		.setShowWhen(true)
		.setPriority(4)
		.setAutoCancel(true)
		.build();
		
		// Example: approvals for two different numbers show two notifications; a second result for
		// the same number replaces the first.
		mgr.notify(msisdn, NOTIFICATION_ID_REQUEST_LINE, noti);
	}
	
	public static void showLineActivatedNotification(Context context, PushNotification pushMessage) {
		NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (mgr == null) return;
		
		// Without the nested notification message there is no device name to format, so nothing is
		// shown.
		if (pushMessage.mNotiMessage == null) return;
		// The device name is substituted into the localized template to form the body, ticker and
		// expanded text.
		String notiText = StringUtil.format(context.getString(R.string.line_activated_notification_text), pushMessage.mNotiMessage.mDeviceName);
		
		Notification noti = new NotificationCompat.Builder(context)
			.setContentTitle(context.getString(R.string.line_activated_notification_title))
			.setTicker(notiText)
			.setSmallIcon(R.drawable.stat_notify_jansky_tmus)
			.setShowWhen(true)
			.setPriority(4)
			.setAutoCancel(true)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(notiText))
			.setContentText(notiText)
			.build();
		
		mgr.notify(NOTIFICATION_ID_LINE_ACTIVATED, noti);
	}
	
	/**
	 * Non-activity contexts carry no dialog theme, so the wrapper applies the device-default light
	 * alert-dialog style.
	 */
	private static ContextThemeWrapper getThemeContext(Context context) {
		return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
	}
}
