/*
 * Stand-in for Google's push receiving service (com.google.android.gms.gcm.GcmListenerService; no
 * registry serves it). A push arrives as a service intent with the action
 * com.google.android.c2dm.intent.RECEIVE; its extras, less the sender in "from", are the message
 * data handed to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
	private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			Bundle data = intent.getExtras();
			if (data == null) {
				data = new Bundle();
			}
			String from = data.getString("from");
			data.remove("from");
			onMessageReceived(from, data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
