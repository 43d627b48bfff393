/*
 * Tracks IMS registration for the app and copies it into storage. The constructor seeds SettingsNV
 * and mRegState from TelephonyManager, then listens for the IMS_REG_STATE broadcast on a dedicated
 * HandlerThread. Each broadcast sets mRegState, stores it, rebuilds the per-MSISDN registration
 * flags in LineInfoDB, and then notifies the listeners on that thread. dispose() unregisters the
 * receiver and stops the thread.
 */
package com.lge.jansky.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.util.AppContext;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ImsRegStateWatcher {

    private static ImsRegStateWatcher sInstance;

    public static synchronized ImsRegStateWatcher getInstance() {
        if (sInstance == null) {
            sInstance = new ImsRegStateWatcher();
        }
        return sInstance;
    }

    private SettingsNV mSettingsNV;
    private LineInfoDB mLineInfoDB;
    private Context mContext;
    private String[] mRegisteredMsisdns;

    /**
     * Copy-on-write, so listeners can be added or removed from other threads while the handler
     * thread is iterating to notify them.
     */
    private final List<IImsRegStateListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * 1 means registered and 0 not, as seeded in the constructor; later it holds whatever "state"
     * the broadcast carries.
     */
    private int mRegState = 0;

    private ImsRegStateWatcherHandler mHandler;
    private ImsRegStateWatcherBroadcastReceiver mBroadcastReceiver;

    private ImsRegStateWatcher() {
        mContext = AppContext.get();

        mSettingsNV = new SettingsNV(mContext);
        mSettingsNV.setInt("IMS_REG_STATE", isImsRegistered() ? 1 : 0);

        mLineInfoDB = new LineInfoDB(mContext);
        if (isImsRegistered() == false) {
            // When not registered at start, stale per-line flags from before are cleared.
            mLineInfoDB.resetAllRegistrationState();
        }

        mRegState = isImsRegistered() ? 1 : 0;

        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        mHandler = new ImsRegStateWatcherHandler(thread.getLooper());
        mBroadcastReceiver = new ImsRegStateWatcherBroadcastReceiver();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lge.jansky.action.IMS_REG_STATE");

        // Only the IMS stack, which runs with the phone's privileged permissions, may send it
        mContext.registerReceiver(mBroadcastReceiver, intentFilter,
                "android.permission.READ_PRIVILEGED_PHONE_STATE", null);
    }

    public void dispose() {
        mListeners.clear();
        mContext.unregisterReceiver(mBroadcastReceiver);
        // quitSafely lets queued state changes finish before the thread ends.
        mHandler.getLooper().quitSafely();
    }

    public void addListenerForImsRegStateChange(IImsRegStateListener listener) {
        if (listener == null) {
            return;
        }
        mListeners.add(listener);
    }

    public void removeListenerForImsRegStateChange(IImsRegStateListener listener) {
        mListeners.remove(listener);
    }

    public int getImsRegState() {
        return mRegState;
    }

    private boolean isImsRegistered() {
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) return false;
        return tm.isImsRegistered();
    }

    private class ImsRegStateWatcherHandler extends Handler {
        public static final int MSG_IMS_REG_STATE_CHANGED = 0;

        /**
         * Use the provided {@link Looper} instead of the default one.
         *
         * @param looper The looper, must not be null.
         */
        public ImsRegStateWatcherHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;

            if (msg.what == MSG_IMS_REG_STATE_CHANGED) {
                handleImsRegStateChanged(msg);
            }
        }
    }

    private class ImsRegStateWatcherBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            final String action = intent.getAction();
            if (StringUtil.empty(action)) return;

            switch (action) {
                case "com.lge.jansky.action.IMS_REG_STATE":
                    // Processing moves to the handler thread, so the DB writes and listener calls
                    // run off the thread that delivers the broadcast.
                    Message msg = Message.obtain(mHandler, ImsRegStateWatcherHandler.MSG_IMS_REG_STATE_CHANGED, intent);
                    mHandler.sendMessage(msg);
                    break;
                default:
                    break;
            }
        }
    }

    private void handleImsRegStateChanged(Message msg) {
        if (msg.obj == null) return;

        Intent intent = (Intent)msg.obj;
        // A broadcast without a "state" extra reads as 0.
        mRegState = intent.getIntExtra("state", 0);
        Logger.I("IMS registration state: " + mRegState);

        mRegisteredMsisdns = intent.getStringArrayExtra("msisdns");
        Logger.D("Registered MSISDNs: " + Arrays.toString(mRegisteredMsisdns));

        updateImsRegStateIntoDB(mRegState);
        updateImsRegMsisdnIntoDB(mRegisteredMsisdns);

        notifyImsRegState(mRegState);
    }

    private void updateImsRegStateIntoDB(int regState) {
        // Only 0 and 1 are saved; any other value still updates mRegState and reaches listeners,
        // but the stored setting keeps its last value.
        if (regState == 0 || regState == 1) {
            mSettingsNV.setInt("IMS_REG_STATE", regState);
        }
    }

    private void updateImsRegMsisdnIntoDB(String[] msisdns) {
        mLineInfoDB.beginTransaction();
        try {
            // Every flag is cleared first, so only the MSISDNs in this broadcast end up
            // registered; a null array leaves all cleared, and the early return still commits in
            // the finally block.
            mLineInfoDB.resetAllRegistrationState();

            if (msisdns == null) {
                return;
            }

            for (String msisdn : msisdns) {
                mLineInfoDB.updateRegistrationState(msisdn, true);
            }

        } finally {
            mLineInfoDB.endTransaction(true);
        }
    }

    private void notifyImsRegState(int state) {
        for (IImsRegStateListener l : mListeners) l.onImsRegStateChanged(state);
    }
}
