/*
 * Dispatches broadcast intents to listeners keyed by intent action, which is how Refresher alarms
 * reach their owners. setListener registers this shared receiver for an action the first time that
 * action is seen, and onReceive calls the matching listener's onExpired on a new thread rather
 * than the delivering thread.
 */
package com.lge.jansky.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lge.lib.util.log.Logger;

import java.util.HashMap;

/**
 * 
 * the receiver of Refresher
 * 
 */
public class RefreshReceiver extends BroadcastReceiver {

    private HashMap<String, RefreshReceiverListener> mMap;
    private static RefreshReceiver mRefreshReceiver = new RefreshReceiver();

    public static RefreshReceiver getInstance() {
        return mRefreshReceiver;
    }

    public RefreshReceiver() {
        mMap = new HashMap<String, RefreshReceiverListener>();
    }

    public void setListener(Context context, String strAction, RefreshReceiverListener listener) {
        // The receiver is registered once per action; a later call for the same action only
        // replaces the listener, so each action maps to at most one listener.
        if (mMap.get(strAction) == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(strAction);
            // The alarms are this app's own broadcasts; the permission keeps other apps' out
            context.registerReceiver(this, filter, "android.permission.READ_PRIVILEGED_PHONE_STATE", null);

            Logger.D("Set intent filter : " + strAction);
        }
        mMap.put(strAction, listener);
    }

    /**
     * onReceive in UI thread
     */
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();

        Logger.D("Recv : " + strAction);

        final RefreshReceiverListener listener = mMap.get(strAction);
        // Actions with no recorded listener are logged and dropped.
        if (listener != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    listener.onExpired();
                }
            }).start();
        }
    }

}
