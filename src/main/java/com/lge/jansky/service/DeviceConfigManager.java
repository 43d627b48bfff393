/*
 * Keeps the device configuration fresh by fetching it through ConnMngrClient when a push, a SIM
 * change, a reconnect or a change to the stored refresh time asks for it, and keeps the native VVM
 * flag in step with config and line state. Every request goes through scheduleRefresh, where zero
 * runs onExpired at once on a new thread and a positive delay arms an exact alarm whose broadcast
 * RefreshReceiver routes back to onExpired. retrieveDeviceConfigInternal then fetches and, on
 * failure, re-arms the alarm with doubling back-off. mNeedRefresh remembers an unfinished fetch so
 * the connection listeners can replay it.
 */
package com.lge.jansky.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.lge.jansky.IntentUtil;
import com.lge.jansky.JanskyServiceState;
import com.lge.jansky.JanskyServiceStateListener;
import com.lge.jansky.connmngr.client.ConnMngrClient;
import com.lge.jansky.connmngr.client.ConnMngrClientListener;
import com.lge.jansky.connmngr.iface.ConnMngrResult;
import com.lge.jansky.deviceconfig.ConfigInfo;
import com.lge.jansky.deviceconfig.VvmConfig;
import com.lge.jansky.deviceconfig.internal.DcDBUtils;
import com.lge.jansky.msgsync.IPushListener;
import com.lge.jansky.msgsync.sync.PushInfoUpdate;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.jansky.util.AppContext;
import com.lge.lib.nms.msg.PushNotification;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.util.StringTokenizer;

public class DeviceConfigManager implements IPushListener, RefreshReceiverListener {

    /**
     * Back-off starts at 30 seconds and doubles after each retried failure, capped at
     * MAX_RETRY_TIME: 30, 60, 120 ... 1920, then 3840 is clamped to 3600.
     */
    private static final long BASE_RETRY_TIME = 30L; // sec unit
    private static final long MAX_RETRY_TIME = 3600L; // sec unit. one hour = 3600 sec.
    private static final long DEFAULT_REFRESH_TIME = 3600L; // sec unit. 1 hour
    /**
     * Both limits are checked only for results whose progress is 20; reaching one ends retries
     * without arming an alarm until another trigger calls retrieveDeviceConfig.
     */
    private static final int RETRY_COUNT_3GPP_AUTH_ON_GOING = 2; // when 3GPP auth is ongoing
    private static final int RETRY_COUNT_3GPP_AUTH_FAILURE = 4; // when any other reason(http failures)

    private static DeviceConfigManager sInstance = null;

    private Context mContext;
    private AlarmManager mAlarmManager;
    private Handler mHandler;
    /**
     * Back-off state; these three are reset to their start values only after a successful fetch.
     */
    private long mRetryTime = BASE_RETRY_TIME;
    private int mRetryCount = 0;
    private int mRetryCountOnGoing = 0;
    /**
     * Stays false until the first successful fetch; while false, handleSimStateChanged refreshes
     * if power-up refresh is configured.
     */
    private boolean mRefreshedAfterBootup = false;
    private volatile boolean mRefreshing = false;

    private ConfigInfo mConfigInfo;
    private ConnMngrClient mConnMngrClient;
    private JanskyServiceState mServiceState;
    private ConfigInfoObserver mConfigInfoObserver;
    /**
     * True from the first attempt until a fetch succeeds; the connection and data-state listeners
     * replay the fetch while it is set.
     */
    private boolean mNeedRefresh;

    /**
     * mID and mIntentAction identify the single PendingIntent used to arm and cancel the refresh
     * alarm, so each schedule replaces the previous one.
     */
    private int mID;
    private String mIntentAction;

    private VvmConfig mVvmConfig;
    private MyLinesDB2 mMyLinesDB;
    private VvmConfigAndStatusObserver mVvmObserver;
    /**
     * Last value written to native_vvm_enabled, so updateNativeVvmEnabledField writes only when
     * the value changes.
     */
    private boolean mNativeVvmEnabled;

    /**
     * Both observers use a handler on a dedicated thread, so their callbacks and the scheduling or
     * writes they trigger run off the main thread.
     */
    private DeviceConfigManager() {
        Logger.V("");
        mContext = AppContext.get();
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        mHandler = new Handler(thread.getLooper());
        mConfigInfo = new ConfigInfo(mContext);
        mVvmConfig = new VvmConfig(mContext);
        mMyLinesDB = new MyLinesDB2(mContext);
        mServiceState = AppContext.getJanskyServiceState();
        mConfigInfoObserver = new ConfigInfoObserver(mHandler);
        mVvmObserver = new VvmConfigAndStatusObserver(mHandler);

        mID = PendingIntentIDGenerator.getInstance().generate();
        mIntentAction = "com.lge.jansky.service.action.DeviceConfigManager";
        // Routes the alarm broadcast armed in scheduleRefresh back to onExpired.
        RefreshReceiver.getInstance().setListener(mContext, mIntentAction, this);
    }

    public static synchronized DeviceConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceConfigManager();
        }
        return sInstance;
    }

    @Override
    public void onExpired() {
        retrieveDeviceConfigInternal();
    }

    /**
     * Handles pushes of the notify type registered in initialize; other subtypes are ignored.
     */
    @Override
    public void onPushReceived(PushNotification pushMessage, String type,
            String subtype) {
        switch (subtype) {
            case "config-change":
                // this is only to initiate silent retrieval of notify/config,
                // no need to check ConfigInfo.version on push receiving.
                retrieveDeviceConfig();
                break;
            case "minversion":
            case "recversion":
                // A prompt needs text to show; when the push has no version, the threshold stored
                // in ConfigInfo is compared instead.
                if (pushMessage.mNotiMessage != null
                        && !StringUtil.empty(pushMessage.mNotiMessage.mText)) {
                    String version = pushMessage.mNotiMessage.mVersion;
                    if (StringUtil.empty(version)) {
                        version = mConfigInfo.getVersionLessThanForOverwritten();
                    }
                    // Example: current 1.2 with push 1.3 shows the dialog; current 2.0 with push
                    // 1.9 does not.
                    if (isCurrentVersionOld(version)) {
                        UIUtil.showDialog(mContext, 0L, null, pushMessage.mNotiMessage.mText);
                    }
                }
                break;
        }
    }

    /**
     * Must run before any fetch, because mConnMngrClient is created here and
     * retrieveDeviceConfigInternal calls it without a null check.
     */
    public void initialize() {
        mConnMngrClient = new ConnMngrClient(mContext);
        mConnMngrClient.initialize(new ConnMngrConnectListener());

        PushInfoUpdate.getInstance().registerPushListener(this, "notify");
        mServiceState.addListenerForServiceStateChange(new ServiceStateListener());
        mConfigInfo.registerContentObserver("configRefreshTime", mConfigInfoObserver);
        // To update the native_vvm_enabled field
        mVvmConfig.registerContentObserver("VVMEnabled", mVvmObserver);
        // Registered for descendant URIs too, so any service-instance row change re-evaluates the
        // native VVM flag.
        mContext.getContentResolver().registerContentObserver(
                new ServiceInstancesDB2(mContext).getContentUri(), true, mVvmObserver);
        mNativeVvmEnabled = mVvmConfig.isNativeVvmEnabled();
    }

    /**
     * Undoes the registrations made in initialize and ends the ConnMngrClient connection.
     */
    public void terminate() {
        PushInfoUpdate.getInstance().unregisterPushListener(this,
                "notify");
        mConfigInfo.unregisterContentObserver(mConfigInfoObserver);
        mVvmConfig.unregisterContentObserver(mVvmObserver);
        mContext.getContentResolver().unregisterContentObserver(mVvmObserver);
        mServiceState.dispose();
        mConnMngrClient.terminate();
    }

    /**
     * Delay zero makes scheduleRefresh cancel any pending alarm and fetch on a new thread, so this
     * returns without waiting.
     */
    public void retrieveDeviceConfig() {
        scheduleRefresh(0L);
    }

    private void retrieveDeviceConfigInternal() {
        Logger.V("");
        synchronized (this) {
            // avoid duplicated requests to the server
            if (mRefreshing) {
                Logger.V("Refreshing is already in progress");
                return;
            }
            // Set before the network check, so an attempt made while offline is remembered and
            // replayed on reconnect.
            mNeedRefresh = true;
            if (!mServiceState.isNetworkConnected()) {
                // retried once the network is connected
                return;
            }
            mRefreshing = true;
        }
        // Blocking call. A null result leaves back-off state unchanged and arms no retry, with
        // mNeedRefresh still true.
        ConnMngrResult result = mConnMngrClient.retrieveDeviceConfig();
        mRefreshing = false;
        if (result != null && result.isSuccessful()) {
            Logger.V("Device config is successfully retrieved");
            mRefreshedAfterBootup = true;
            mNeedRefresh = false;
            mRetryTime = BASE_RETRY_TIME;
            mRetryCount = 0;
            mRetryCountOnGoing = 0;
        } else if (result != null) {
            Logger.V("An error occured while retrieving device config");
            // Count the retries to prevent infinite retry while 3GPP auth fails or is ongoing
            if (result.getProgress() == 20) {
                if (result.getError() == 1112) {
                    mRetryCountOnGoing++;
                }
                mRetryCount++;

                if (mRetryCountOnGoing >= RETRY_COUNT_3GPP_AUTH_ON_GOING) {
                    Logger.D("max retry count was reached (RETRY_COUNT_3GPP_AUTH_ON_GOING)");
                    return;
                }
                if (mRetryCount >= RETRY_COUNT_3GPP_AUTH_FAILURE) {
                    Logger.D("max retry count was reached (RETRY_COUNT_3GPP_AUTH_FAILURE)");
                    return;
                }
            }

            // Error 5 logs the account out instead of retrying, error 1007 neither retries nor
            // logs out, and any other error arms a back-off retry.
            if (result.getError() == 5) {
                AppUtil.showToastLong(mContext, R.string.toast_account_changed_logout);
                mContext.startService(IntentUtil.getRemoveAccountIntent(false));
            } else if (result.getError() != 1007) {
                // retry with back-off
                scheduleRefresh(mRetryTime);
                // Doubled after scheduling, so the first retry waits 30 seconds and the second 60.
                increaseRetryTime();
            }
        }
    }

    /**
     * Cancels the pending alarm first, so at most one refresh is armed; the delay is in seconds.
     */
    private void scheduleRefresh(long tryAfter) {
        Logger.V("Device config will be updated after " + tryAfter + " sec");
        descheduleRefresh();
        if (tryAfter <= 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    onExpired();
                }
            }).start();
            return;
        }

        Intent intent = new Intent();
        intent.setAction(mIntentAction);
        PendingIntent pender = PendingIntent.getBroadcast(mContext, mID, intent, 0);
        // Seconds become milliseconds on the elapsed-realtime clock, e.g. 30 gives now plus 30000,
        // so wall-clock changes don't shift the alarm.
        long expired = SystemClock.elapsedRealtime() + (tryAfter * 1000);
        // Allowed while idle, so the alarm can fire and wake the device even in Doze.
        mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, expired,
                pender);
    }

    /**
     * Builds a PendingIntent matching the one scheduleRefresh arms (same ID, action and flags), so
     * cancel finds that alarm.
     */
    private void descheduleRefresh() {
        Intent intent = new Intent();
        intent.setAction(mIntentAction);
        PendingIntent pender = PendingIntent.getBroadcast(mContext, mID, intent, 0);
        mAlarmManager.cancel(pender);
    }

    private void increaseRetryTime() {
        mRetryTime *= 2;
        mRetryTime = mRetryTime <= MAX_RETRY_TIME ? mRetryTime : MAX_RETRY_TIME;
    }

    public void handleSimStateChanged(boolean simSwapped) {
        if (simSwapped) {
            resetDeviceConfig();
        }

        // Refreshes if a fetch is pending, nothing is provisioned, a swap happened and refresh on
        // swap is set, or no fetch has succeeded since startup and refresh on power-up is set.
        if (mNeedRefresh || !mConfigInfo.isDeviceConfigProvisioned()
                || (simSwapped && mConfigInfo.isRefreshSIMSwap())
                || (!mRefreshedAfterBootup && mConfigInfo.isRefreshOnPowerUp())) {
            retrieveDeviceConfig();
        }
    }

    private void resetDeviceConfig() {
        Logger.D("resetDeviceConfig");
        ContentResolver cr = mContext.getContentResolver();
        // Clears stored config through a provider call named reset, passing no argument or extras.
        cr.call(Uri.parse("content://com.lge.jansky.device_config"), "reset", null, null);
    }

    /**
     * Any connection change, up or down, replays a pending fetch.
     */
    private class ConnMngrConnectListener implements ConnMngrClientListener.OnConnectionChangedListener {

        @Override
        public void onConnectionChanged(boolean connected, String message) {
            Logger.V("onConnectionChanged (%s)", message);
            if (mNeedRefresh) {
                // retry a refresh that is still pending
                retrieveDeviceConfig();
            }
        }
    }

    private class VvmConfigAndStatusObserver extends ContentObserver {

        public VvmConfigAndStatusObserver(Handler handler) {
            super(handler);
        }

        /**
         * Fires for VVMEnabled and any service-instance change, either of which can change the
         * native VVM flag.
         */
        @Override
        public void onChange(boolean selfChange) {
            updateNativeVvmEnabledField();
        }
    }

    private class ConfigInfoObserver extends ContentObserver {

        public ConfigInfoObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Reschedule the refresh with the configured refresh time
            long refreshTime = mConfigInfo.getRefreshTime();
            // Example: provisioned with refresh time 0 gives a refresh every 3600 seconds;
            // unprovisioned with 0 passes 0 to scheduleRefresh, which fetches at once.
            if (refreshTime <= 0 && mConfigInfo.isDeviceConfigProvisioned()) {
                Logger.V("There is no refresh time in the config. Use default value.");
                refreshTime = DEFAULT_REFRESH_TIME;
            }
            scheduleRefresh(refreshTime);
        }
    }

    private class ServiceStateListener extends JanskyServiceStateListener {
        /**
         * Last seen data state, so only a false-to-true edge replays a pending fetch.
         */
        private boolean mConnectionStatus;

        public ServiceStateListener() {
            mConnectionStatus = mServiceState.isNetworkConnected();
        }

        public void onLoginStateChanged(boolean status) {
            updateNativeVvmEnabledField();
        }

        public void onDataConnectionStateChanged(boolean status) {
            if (status != mConnectionStatus && status) {
                Logger.D("Service state changed to true, need refresh = " + mNeedRefresh);
                if (mNeedRefresh) {
                    retrieveDeviceConfig();
                }
            }
            mConnectionStatus = status;
        }
    }

    private void updateNativeVvmEnabledField() {
        // Native VVM is enabled only when VVM is enabled in the config
        // and the VVM status of the primary (SIM) line is set.

        boolean configVvmEnabled = mVvmConfig.isVvmEnabled();
        MyLinesDB2.MyLine myLine = mMyLinesDB.getPrimaryLine();
        // A missing primary line counts as not subscribed; any non-zero VVM status counts as
        // subscribed.
        boolean subscirbeVvmEnabled = (myLine == null || myLine.getVvmStatus() == 0) ? false
                : true;
        boolean newVvmEnable = (configVvmEnabled && subscirbeVvmEnabled) ? true : false;

        if (newVvmEnable == mNativeVvmEnabled) {
            return;
        } else {
            mNativeVvmEnabled = newVvmEnable;
            Logger.D("vvmEnabled:%s vvmStatus(SIM line):%s", configVvmEnabled, subscirbeVvmEnabled);
            DcDBUtils.putInt(mContext.getContentResolver(), VvmConfig.MY_URI,
                    "native_vvm_enabled", (newVvmEnable ? 1 : 0));
        }

    }

    /** Check if the current config version is old. */
    private boolean isCurrentVersionOld(String versionInPush) {
        try {
            // Compares dot-separated integer parts, driven by the current version's parts; a
            // missing push part counts as 0.
            StringTokenizer curTokenizer = new StringTokenizer(mConfigInfo.getVersion(), ".");
            StringTokenizer tokenizer = new StringTokenizer(versionInPush, ".");
            while (curTokenizer.hasMoreTokens()) {
                int curValue = Integer.valueOf(curTokenizer.nextToken());
                int value = 0;
                if (tokenizer.hasMoreTokens()) {
                    value = Integer.valueOf(tokenizer.nextToken());
                }
                // The first differing part decides, e.g. current 1.2 and push 1.10 compare 1
                // equals 1, then 2 against 10, returning true.
                if (curValue != value) {
                    return curValue < value;
                }
            }
        } catch (NumberFormatException e) {
            Logger.W("Wrong version format");
        } catch (NullPointerException e) {
            Logger.W("Version is empty");
        }
        // Reached when all parts match, when the current version runs out first (1.2 against 1.2.1
        // gives false), or on a parse or null error.
        return false;
    }

}
