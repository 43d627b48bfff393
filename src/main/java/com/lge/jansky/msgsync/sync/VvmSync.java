/*
 * Builds broadcasts that hand VVM push payloads and sync results to the single package named in
 * INTENT_VVM_PACKAGE_NAME, using the action and extra keys declared below. One shared instance is
 * reached through getInstance, and initialize must run before either send method, because both
 * broadcast through the context it stores.
 */
package com.lge.jansky.msgsync.sync;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lge.lib.util.ThreadPool;
import com.lge.lib.util.log.Logger;

public class VvmSync {
    
    public static final String INTENT_VVM_PACKAGE_NAME = "com.lge.ivvm.jansky";

	public static final String INTENT_ACTION_JANSKY_PUSH = "com.lge.ivvm.JANSKY_PUSH_RECEIVED";
	public static final String INTENT_ACTION_JANSKY_SYNC = "com.lge.ivvm.JANSKY_SYNC_RECEIVED";
	
	public static final String EXTRA_KEY_JANSKY_PUSH = "object";
	public static final String EXTRA_KEY_JANSKY_SYNC = "object_list";
	public static final String EXTRA_KEY_JANSKY_SYNC_TYPE = "complete_sync";
	public static final String EXTRA_KEY_JANSKY_SYNC_MSISDN = "msisdn";
	public static final String EXTRA_KEY_JANSKY_SYNC_FOLDER = "folder";
		
	/**
	 * Created lazily on the first getInstance call; the synchronized method keeps two threads from
	 * each creating one.
	 */
	private static VvmSync mVvmSync = null;
	
	private Context mContext = null;
	private ThreadPool mThreadPool = null;
	
	private VvmSync() {
	}
	
	public static synchronized VvmSync getInstance() {
		if (mVvmSync == null) {
			mVvmSync = new VvmSync();
		}
		return mVvmSync;
	}
	
	public void initialize(Context context) {
		Logger.V("initialize");
		// The application context is kept instead of the caller's, so a short-lived component
		// passed in is not held by this long-lived singleton.
		mContext = context.getApplicationContext();
		mThreadPool = ThreadPool.create("VVM Sync", 1);
	}
	
	public void terminate() {
		Logger.V("terminate");
		if (mThreadPool != null) {
			mThreadPool.destroy();
		}
	}

	public void sendPushMessage(String pushMessage) {
		Intent intent = new Intent();
		intent.setAction(INTENT_ACTION_JANSKY_PUSH);
		// setPackage limits delivery to that one package rather than to every receiver of the
		// action.
		intent.setPackage(INTENT_VVM_PACKAGE_NAME);
		intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
		intent.putExtra(EXTRA_KEY_JANSKY_PUSH, pushMessage);
		// If initialize never ran, mContext is still null and this call throws a
		// NullPointerException.
		mContext.sendBroadcast(intent);
	}
	
	public void sendSyncObject(String response, boolean completeSync, String msisdn, int msgtype) {
		Logger.V("sendSyncObject completeSync(%s) msisdn(%s) msgtype(%d)", (completeSync? "true":"false"),
				Logger.getHiddenString(msisdn), msgtype);
		Intent intent = new Intent();
		
		intent.setAction(INTENT_ACTION_JANSKY_SYNC);
		intent.setPackage(INTENT_VVM_PACKAGE_NAME);
		intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
		// A null or empty response is sent as an empty string, so the receiver never finds the
		// list extra missing.
		if (TextUtils.isEmpty(response)) {
			intent.putExtra(EXTRA_KEY_JANSKY_SYNC, "");
		} else {
			intent.putExtra(EXTRA_KEY_JANSKY_SYNC, response);
		}
		// The flag travels as the int 1 or 0, not as a boolean, so the receiver must read it as an
		// int.
		if (completeSync) {
		    intent.putExtra(EXTRA_KEY_JANSKY_SYNC_TYPE, 1);
		} else {
		    intent.putExtra(EXTRA_KEY_JANSKY_SYNC_TYPE, 0);
		}
		
		// msisdn is passed as given, null included; only the log line above masks it.
		intent.putExtra(EXTRA_KEY_JANSKY_SYNC_MSISDN, msisdn);
		// Message type 4 goes to the inbox folder, everything else to greetings
		if(msgtype == 4) {
			intent.putExtra(EXTRA_KEY_JANSKY_SYNC_FOLDER, "inbox");
		} else {
			intent.putExtra(EXTRA_KEY_JANSKY_SYNC_FOLDER, "greeting");
		}
		mContext.sendBroadcast(intent);
	}
	
}
