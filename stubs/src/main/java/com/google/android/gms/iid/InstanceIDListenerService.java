/*
 * Stand-in for Google's token refresh service (com.google.android.gms.iid.InstanceIDListenerService;
 * no registry serves it). Started with the action com.google.android.gms.iid.InstanceID when the
 * push tokens must be fetched again, it calls onTokenRefresh.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {
	private static final String ACTION_INSTANCE_ID = "com.google.android.gms.iid.InstanceID";

	public void onTokenRefresh() {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_INSTANCE_ID.equals(intent.getAction())) {
			onTokenRefresh();
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
