/*
 * A long-running Android service that watches SIM, IMS registration, data connection, login and
 * service-enabled state, and responds with sync, account logout, line activation and user prompts.
 * Most callbacks from the watchers, broadcast receivers, content observers and push listener
 * become messages on a private HandlerThread. The handle* methods therefore run one at a time on
 * that thread, although a few start-intent actions run directly. onCreate builds everything
 * through initialize(), and onDestroy undoes it through terminate(), which quits the looper last.
 * Logout has two steps: a progress flag is saved in the accounts DB first, and logoutIfNecessary()
 * performs the real logout once data is connected.
 */
package com.lge.jansky.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.lge.jansky.IntentUtil;
import com.lge.jansky.JanskyServiceState;
import com.lge.jansky.JanskyServiceStateListener;
import com.lge.jansky.deviceconfig.ConfigInfo;
import com.lge.jansky.msgsync.IPushListener;
import com.lge.jansky.msgsync.SyncAlarm;
import com.lge.jansky.msgsync.client.MsgSyncClient;
import com.lge.jansky.msgsync.sync.PushInfoUpdate;
import com.lge.jansky.phoneinfo.ISimStateListener;
import com.lge.jansky.phoneinfo.SimStateWatcher;
import com.lge.jansky.provider.iface.AccountsDB2;
import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.lib.nms.msg.PushNotification;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.PrefUtil;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.util.List;

public class JanskyService extends Service implements IPushListener, ISimStateListener, IImsRegStateListener {

    private static final long DELAY_SHOW_SERVICE_AVAILABLE_DIALOG = 3000L;  // 3 seconds
    /**
     * Delay in milliseconds before showLoginActivity() starts the add-account activity after a SIM
     * swap; it is posted on the service handler.
     */
    private static final long DELAY_SHOW_LOGIN = 10000L;  // 10 seconds
    /**
     * Observed with notifyForDescendants set to true, so a change under any single conversation
     * also fires MessageObserver.
     */
    private static final String URI_MESSAGE = "content://mms-sms-rcs/conversations";  // This URI is used for checking MESSAGE changes for the purge job

    /**
     * Bound to the HandlerThread created in initialize(); every MSG_* case and the delayed login
     * launch run on that thread.
     */
    private JanskyServiceHandler mHandler;
    private JanskyServiceState mJanskyServiceState;
    private SimStateWatcher mSimStateWatcher;
    private ImsRegStateWatcher mImsRegStateWatcher;
    private DeviceConfigManager mDeviceConfigManager;
    private DeviceInfoRefresher mDeviceInfoRefresher;

    /**
     * Created only when hasJanskySettingsApp() is true; otherwise it stays null.
     */
    private MyLinesDB2 mMyLinesDB;
    private GcmTokenManager mGcmTokenManager;
    private GrantedLineManager mGrantedLineManager;
    /**
     * These three stay null without the settings app, which is why the handlers check them before
     * use.
     */
    private HuntGroupManager mHuntGroupManager = null;
    private SitRefreshHelper mSitRefreshHelper = null;
    private MsgSyncClient mMsgSyncClient = null;
    private JanskyServiceStateListener mServiceStateListener;
    private JanskyServiceBroadcastReceiver mBroadcastReceiver;

    /**
     * Set by onServiceStateChanged when the service becomes enabled on a provisioned device, and
     * cleared once the dialog is shown by handleSetupWizardTerminated or onSimDeviceActivated.
     */
    private boolean mNeedShowServiceAvailableDialog = false;
    /**
     * Set after a SIM swap while logged in; onSimDeviceActivated schedules the login screen and
     * clears it.
     */
    private boolean mNeedShowLoginActivity = false;

    @Override
    public void onCreate() {
        Logger.I("onCreate");
        // Must run first, because the code below uses mJanskyServiceState and mHandler, which
        // initialize() creates.
        initialize();

        // Sync immediately if data is available already
        if (mJanskyServiceState.isNetworkConnected()) {
            SyncAlarm.syncAllNow(this);
        }

        // A service found disabled at startup is treated as a logout request with disable true and
        // removeCache false, sent through the handler.
        if (mJanskyServiceState.isServiceEnabled()) {
            RemoveAccountHelper.setAccountEnabled(this);
        } else {
            mHandler.sendLogoutRequestedMessage(false, true);
        }

        // Runs the SIM check directly on the main thread at start, so a SIM changed since the last
        // run is compared with the stored IMSI right away, not only when the watcher reports a
        // change.
        handleSimStateChanged();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; null tells the system that binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system may redeliver a null intent to a sticky service; that case, or an empty
        // action, is ignored but still returns START_STICKY.
        String action = (intent != null) ? intent.getAction() : null;
        if (StringUtil.empty(action)) {
            return Service.START_STICKY;
        }
        Logger.I("action: " + action);
        switch (action) {
            case "com.lge.jansky.linemanager.action.LINE_APPROVED": {
                String requestedMsisdn = intent.getStringExtra("requested_msisdn");
                onPendingLineStatusChanged(requestedMsisdn, true);
                break;
            }
            case "com.lge.jansky.linemanager.action.LINE_REJECTED": {
                String requestedMsisdn = intent.getStringExtra("requested_msisdn");
                onPendingLineStatusChanged(requestedMsisdn, false);
                break;
            }
            case "com.lge.jansky.service.action.ADD_HUNT_GROUP": {
                // -1 is used when the extra is missing, and it is passed to addHuntGroup as is.
                long lineId = intent.getLongExtra("line_id", -1);
                if (mHuntGroupManager != null) {
                    mHuntGroupManager.addHuntGroup(lineId);
                }
                break;
            }
            case "com.lge.jansky.service.action.TOKEN_EXPIRED": {
                long lineId = intent.getLongExtra("line_id", -1);
                // The id is boxed into msg.obj; handleSitExpired treats any value <= 0, including
                // the -1 default, as a request to refresh every activated line.
                Message msg = Message.obtain(mHandler, JanskyServiceHandler.MSG_SIT_EXPIRED, lineId);
                mHandler.sendMessage(msg);
                break;
            }
            case "com.lge.jansky.linemanager.action.SHOW_WSG_ERROR_DIALOG":
                UIUtil.showLogoutLogbackinDialog(this, 0);
                break;
            case "com.lge.jansky.linemanager.action.REMOVE_ACCOUNT": {
                boolean removeCache = intent.getBooleanExtra("remove_cache", false);
                // Uses the removeCache value from the intent with disable false, so this path
                // never asks RemoveAccountHelper to disable the account.
                mHandler.sendLogoutRequestedMessage(removeCache, false);
                break;
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.I("onDestroy");
        terminate();
    }

    @Override
    public void onPushReceived(PushNotification pushMessage, String type, String subtype) {
        // Only these three subtypes log out, all with removeCache and disable false; every other
        // subtype is ignored.
        switch (subtype) {
            case "global-logoutpn":     // Logout by global logout
            case "password-changepn":   // Logout by password change
            case "account-lockpn":      // Logout by account lock
                AppUtil.showToast(this, R.string.toast_global_logout);
                mHandler.sendLogoutRequestedMessage(false, false);
                break;
        }
    }

    /**
     * simReady is not forwarded; handleSimStateChanged reads the IMSI itself on the handler
     * thread.
     */
    public void onSimStateChanged(boolean simReady) {
        mHandler.sendEmptyMessage(JanskyServiceHandler.MSG_SIM_STATE_CHANGED);
    }

    @Override
    public void onImsRegStateChanged(int regState) {
        // regState travels in arg1 and arg2 is 0; handleImsRegStateChanged reads only arg1.
        Message msg = Message.obtain(mHandler, JanskyServiceHandler.MSG_IMS_REG_STATE_CHANGED, regState, 0);
        mHandler.sendMessage(msg);
    }

    private void onSimDeviceActivated() {
        Logger.I("onSimDeviceActivated");
        // Returning here keeps both flags set, so handleSetupWizardTerminated can still show the
        // pending dialog later.
        if (isSetupWizardRunning()) return;

        // The login screen takes precedence: when both flags are set, only the login is scheduled,
        // and both flags are still cleared below.
        if (mNeedShowLoginActivity) {
            showLoginActivity();
        } else if (mNeedShowServiceAvailableDialog) {
            UIUtil.showServiceAvailableDialog(this, DELAY_SHOW_SERVICE_AVAILABLE_DIALOG);
        }
        mNeedShowServiceAvailableDialog = false;
        mNeedShowLoginActivity = false;
    }

    public void onPendingLineStatusChanged(String requestedMsisdn, boolean approved) {
        UIUtil.showPendingLineNotification(this, requestedMsisdn, approved);
    }

    private void initialize() {
        mJanskyServiceState = new JanskyServiceState(this);
        mSimStateWatcher = new SimStateWatcher(this);
        mImsRegStateWatcher = ImsRegStateWatcher.getInstance();
        // This settings-app check gates every optional component below, and terminate() repeats it
        // to decide what to release.
        if (mJanskyServiceState.hasJanskySettingsApp()) {
            mMyLinesDB = new MyLinesDB2(this);
        }

        // A dedicated thread, named after the class, so handler work such as DB access and logout
        // runs off the main thread.
        HandlerThread thread = new HandlerThread(getClass().getSimpleName());
        thread.start();
        mHandler = new JanskyServiceHandler(thread.getLooper());

        // Each singleton initialized here has a matching terminate() call in terminate().
        mDeviceConfigManager = DeviceConfigManager.getInstance();
        mDeviceConfigManager.initialize();

        mDeviceInfoRefresher = DeviceInfoRefresher.getInstance();
        mDeviceInfoRefresher.initialize();

        if (mJanskyServiceState.hasJanskySettingsApp()) {
            mGcmTokenManager = GcmTokenManager.getInstance();
            mGcmTokenManager.initialize();

            mGrantedLineManager = GrantedLineManager.getInstance();
            mGrantedLineManager.initialize();

            mHuntGroupManager = HuntGroupManager.getInstance();
            mSitRefreshHelper = SitRefreshHelper.getInstance();
            mMsgSyncClient = new MsgSyncClient(this);
            mMsgSyncClient.initialize();

            mBroadcastReceiver = new JanskyServiceBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.lge.ims.action.SETUPWIZARD_TERMINATED");
            filter.addAction("com.lge.jansky.linemanager.action.LINE_ACTIVATED");
            filter.addAction("com.lge.jansky.linemanager.action.LINE_DEACTIVATED");
            filter.addAction("com.lge.jansky.service.action.ADD_HUNT_GROUP");
            // Sent by the IMS stack and by this app, which both hold this privileged permission
            registerReceiver(mBroadcastReceiver, filter, "android.permission.READ_PRIVILEGED_PHONE_STATE", null);
        }

        mServiceStateListener = new ServiceStateListener();
        // Listeners are added only after mHandler exists, because their callbacks post messages to
        // it.
        mJanskyServiceState.addListenerForServiceStateChange(mServiceStateListener);
        mSimStateWatcher.addListenerForSimStateChange(this);
        mImsRegStateWatcher.addListenerForImsRegStateChange(this);

        if (mJanskyServiceState.hasJanskySettingsApp()) {
            ContentResolver cr = getContentResolver();
            // The observers get mHandler, so their onChange runs on the handler thread.
            mDeviceNameObserver = new DeviceNameObserver(mHandler);
            cr.registerContentObserver(Settings.System.getUriFor("lg_device_name"), true, mDeviceNameObserver);
            mMessageObserver = new MessageObserver(mHandler);
            cr.registerContentObserver(Uri.parse(URI_MESSAGE), true, mMessageObserver);
            // Registers for push type iam; onPushReceived then picks the action by subtype.
            PushInfoUpdate.getInstance().registerPushListener(this, "iam");
        }

        new LineInfoDB(this).resetAllProgressState();
    }

    private void terminate() {
        // Null when the settings app is absent, because the receiver was never registered.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        mJanskyServiceState.removeListenerForServiceStateChange(mServiceStateListener);
        mJanskyServiceState.dispose();
        mSimStateWatcher.dispose();
        mImsRegStateWatcher.dispose();

        if (mJanskyServiceState.hasJanskySettingsApp()) {
            ContentResolver cr = getContentResolver();
            if (mDeviceNameObserver != null) {
                cr.unregisterContentObserver(mDeviceNameObserver);
            }
            if (mMessageObserver != null) {
                cr.unregisterContentObserver(mMessageObserver);
            }
            PushInfoUpdate.getInstance().unregisterPushListener(this, "iam");
            mGrantedLineManager.terminate();
            mMsgSyncClient.terminate();
            if (mGcmTokenManager != null) {
                mGcmTokenManager.terminate();
            }
        }

        mDeviceConfigManager.terminate();
        mDeviceInfoRefresher.terminate();
        // quitSafely lets messages that are already due finish but drops delayed ones, such as a
        // pending login launch from showLoginActivity().
        mHandler.getLooper().quitSafely();
    }

    private void handleSimStateChanged() {
        String imsi = mSimStateWatcher.getImsi();
        // With an empty IMSI there is nothing to compare, and the stored IMSI is left unchanged.
        if (StringUtil.empty(imsi)) return;

        // Compared with the IMSI saved by an earlier run before that value is overwritten, so the
        // first IMSI ever seen never counts as a swap.
        boolean simSwapped = checkIfSimSwapped(PrefUtil.get(this, "key_imsi", null), imsi);
        Logger.V("SIM swapped: " + simSwapped);
        PrefUtil.set(this, "key_imsi", imsi);

        if (simSwapped) {
            // The login screen is queued only if a user was logged in; it opens when the primary
            // line activates.
            mNeedShowLoginActivity = mJanskyServiceState.isLoggedIn();
            new LineInfoDB(this).reset();
        }
        mDeviceConfigManager.handleSimStateChanged(simSwapped);

        if (mGcmTokenManager != null) {
            mGcmTokenManager.refreshToken();
        }
        DeviceInfoRefresher.getInstance().start();

        AccountsDB2 accountsDB = new AccountsDB2(getContext());
        // With a logout pending, the activator is started instead by the callback in
        // logoutIfNecessary(), after the data is removed.
        if (accountsDB.isLogoutInProgress()) {
            // Primary line activation process will proceed in logoutIfNecessary()
        } else {
            PrimaryLineActivator.getInstance().start();
        }
    }

    private void handleImsRegStateChanged(Message msg) {
        int regState = msg.arg1;
        // Every state change is rebroadcast, but only regState 1 triggers a full sync and the
        // registration check.
        sendBroadcast(IntentUtil.getImsRegStateChangedIntent(regState));
        if (regState == 1) {
            SyncAlarm.syncAllNow(this);

            if (mJanskyServiceState.isLoggedIn() && !isAllActivatedLineRegistered()) {
                AppUtil.showToast(this, R.string.toast_some_line_not_registered);
            }
        }
    }

    private void handleDeviceNameChanged() {
        Logger.I("handleDeviceNameChanged");
        DeviceNameRefresher deviceNameRefresher = DeviceNameRefresher.getInstance();
        deviceNameRefresher.start();
    }

    private void handleSetupWizardTerminated() {
        // The flag is cleared before the dialog is shown, so each setting of the flag shows the
        // dialog at most once.
        if (mNeedShowServiceAvailableDialog) {
            mNeedShowServiceAvailableDialog = false;
            UIUtil.showServiceAvailableDialog(this, DELAY_SHOW_SERVICE_AVAILABLE_DIALOG);
        }
    }

    private void handleLineActivated(Message msg) {
        // The receiver always boxes a long here (-1 when the extra is missing), so this check only
        // drops messages built elsewhere without obj.
        if (msg.obj == null) return;

        // Calls onSimDeviceActivated() when it is the primary line activated
        long lineId = (Long) msg.obj;
        if (mHuntGroupManager != null) {
            mHuntGroupManager.addHuntGroup(lineId);
        }
        if (mGcmTokenManager != null) {
            mGcmTokenManager.registerToken(lineId);
        }
        // Removing the timer before scheduling it restarts the SIT refresh timer on every
        // activation.
        if (mSitRefreshHelper != null) {
            mSitRefreshHelper.removeSitRefreshTimer();
            mSitRefreshHelper.scheduleSitRefreshTimer();
        }
        if (isPrimaryLine(lineId)) {
            onSimDeviceActivated();  // Display service available message box and launch login activity when it's necessary
        }
        // Passes true, as onLoginStateChanged does on login.
        SyncAlarm.syncAllLineOn(getContext(), true);
    }

    private void handleLineDeactivated(Message msg) {
        if (msg.obj == null) return;

        long lineId = (Long) msg.obj;
        if (mGcmTokenManager != null) {
            mGcmTokenManager.removeRegistration(lineId);
        }
    }

    private void handleLogoutRequested(Message msg) {
        AccountsDB2 accountsDB = new AccountsDB2(getContext());
        // A duplicate request while a logout is pending is dropped, together with its own
        // removeCache and disable values.
        if (accountsDB.isLogoutInProgress()) {
            Logger.V("Logout is already in progress");
            return;
        }
        // sendLogoutRequestedMessage packs the flags as 1 or 0 into arg1 and arg2.
        boolean removeCache = msg.arg1 != 0;
        boolean disable = msg.arg2 != 0;
        Logger.I("removeCache: %s, disable: %s", removeCache, disable);

        RemoveAccountHelper.removeAccountFromSettings(getContext(), disable);

        if (mJanskyServiceState.isLoggedIn()) {
            // 2 records that the cache is to be removed and 1 that it is kept; logoutIfNecessary
            // reads this back from mLogoutProgress.
            accountsDB.setLogoutProgress(removeCache ? 2 : 1);
            sendBroadcast(IntentUtil.getLogoutIntent(removeCache, mMyLinesDB));

            // When offline, only the flag is stored; onDataConnectionStateChanged(true) later
            // calls logoutIfNecessary.
            if (mJanskyServiceState.isNetworkConnected()) {
                logoutIfNecessary();
            }
        } else {
            // When not logged in, there is no server logout: local data is cleared at once and
            // primary line activation restarts.
            RemoveAccountHelper.removeDataFromDB(this, removeCache);
            PrimaryLineActivator.getInstance().start();
        }
    }

    private void handleSitExpired(Message msg) {
        if (msg.obj == null) return;
        if (mSitRefreshHelper == null) return;

        long lineId = (Long) msg.obj;
        // Any lineId <= 0, for example -1 from a TOKEN_EXPIRED intent without line_id, refreshes
        // every activated line.
        if (lineId <= 0) {
            for (MyLinesDB2.MyLine ml : mMyLinesDB.getActivatedLines()) {
                mSitRefreshHelper.refreshSit(ml.getId());
            }
        } else {
            mSitRefreshHelper.refreshSit(lineId);
        }
    }

    private boolean checkIfSimSwapped(String previousImsi, String imsi) {
        Logger.D("Previous IMSI: " + previousImsi);
        Logger.D("Current IMSI: " + imsi);
        // Both IMSIs must be non-empty and different: null then A gives false, A then B gives
        // true, and A then A gives false.
        return !StringUtil.empty(previousImsi) && !StringUtil.empty(imsi) && !imsi.equals(previousImsi);
    }

    private void showLoginActivity() {
        // The start is posted on the handler thread and runs after DELAY_SHOW_LOGIN; a quit looper
        // drops it.
        mHandler.postDelayed(() -> startActivity(IntentUtil.getAddJanskyAccountIntent()),
                DELAY_SHOW_LOGIN);
    }

    private void logoutIfNecessary() {
        AccountsDB2 accountsDB = new AccountsDB2(getContext());
        // Does nothing unless handleLogoutRequested saved the progress flag; it is called on data
        // connect and right after a logout request made while connected.
        if (!accountsDB.isLogoutInProgress()) return;

        AccountsDB2.Account account = accountsDB.getAccount();
        if (account == null) return;

        boolean removeCache = account.mLogoutProgress == 2;
        // The callback clears data using the stored cache choice and then restarts primary line
        // activation; RemoveAccountHelper decides when it runs.
        RemoveAccountHelper.logout(getContext(), () -> {
            RemoveAccountHelper.removeDataFromDB(getContext(), removeCache);
            PrimaryLineActivator.getInstance().start();
        });
    }

    private boolean isSetupWizardRunning() {
        boolean isSetupWizardRunning = false;
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> proceses = am.getRunningAppProcesses();
        // Stops at the first process that has foreground importance and matches either of the two
        // setup wizard process names.
        for (ActivityManager.RunningAppProcessInfo process : proceses) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                (process.processName.equals("com.google.android.setupwizard") ||
                 process.processName.equals("com.android.LGSetupWizard"))) {
                isSetupWizardRunning = true;
                break;
            }
        }
        return isSetupWizardRunning;
    }

    private boolean isPrimaryLine(long lineId) {
        MyLinesDB2.MyLine line = mMyLinesDB.getMyLine(lineId);
        // An unknown id such as -1 gives false.
        return (line != null) && line.isPrimaryLine();
    }

    private boolean isAllActivatedLineRegistered() {
        // An empty list of activated lines gives true, so no toast is shown.
        for (MyLinesDB2.MyLine line : mMyLinesDB.getActivatedLines()) {
            if (!line.isRegistered()) {
                return false;
            }
        }
        return true;
    }

    private Context getContext() {
		return this;
	}

    private DeviceNameObserver mDeviceNameObserver;
    /**
     * Forwards every change to the handler, where handleDeviceNameChanged starts
     * DeviceNameRefresher.
     */
    private class DeviceNameObserver extends ContentObserver{
        public DeviceNameObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            mHandler.sendEmptyMessage(JanskyServiceHandler.MSG_DEVICE_NAME_CHANGED);
        }
    }

    private MessageObserver mMessageObserver;
    private class MessageObserver extends ContentObserver {
        public MessageObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.I("MessageObserver purge");
            if (mMsgSyncClient != null) {
                mMsgSyncClient.purge(2);
            }
        }
    }

    /**
     * Dispatches the MSG_* codes, which are private to this service, one at a time on the
     * HandlerThread; an unknown code is ignored.
     */
    private class JanskyServiceHandler extends Handler {
        public static final int MSG_SIM_STATE_CHANGED = 1;
        public static final int MSG_IMS_REG_STATE_CHANGED = 2;
        public static final int MSG_DEVICE_NAME_CHANGED = 3;
        public static final int MSG_SETUPWIZARD_TERMINATED = 4;
        public static final int MSG_LINE_ACTIVATED = 5;
        public static final int MSG_LINE_DEACTIVATED = 6;
        public static final int MSG_LOGOUT_REQUESTED = 7;  // arg1:remove_cache, arg2:disable_account
        public static final int MSG_SIT_EXPIRED = 8;

        public JanskyServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) return;

            switch (msg.what) {
                case MSG_SIM_STATE_CHANGED:
                    handleSimStateChanged();
                    break;
                case MSG_IMS_REG_STATE_CHANGED:
                    handleImsRegStateChanged(msg);
                    break;
                case MSG_DEVICE_NAME_CHANGED:
                    handleDeviceNameChanged();
                    break;
                case MSG_SETUPWIZARD_TERMINATED:
                    handleSetupWizardTerminated();
                    break;
                case MSG_LINE_ACTIVATED:
                    handleLineActivated(msg);
                    break;
                case MSG_LINE_DEACTIVATED:
                    handleLineDeactivated(msg);
                    break;
                case MSG_LOGOUT_REQUESTED:
                    handleLogoutRequested(msg);
                    break;
                case MSG_SIT_EXPIRED:
                    handleSitExpired(msg);
                    break;
            }
        }

        public void sendLogoutRequestedMessage(boolean removeCache, boolean disable) {
            // The booleans are packed as 1 or 0 into arg1 and arg2 so that handleLogoutRequested
            // can read them back with != 0.
            Message msg = Message.obtain(this, MSG_LOGOUT_REQUESTED, removeCache ? 1 : 0, disable ? 1 : 0);
            sendMessage(msg);
        }
    }

    /**
     * Registered only when the settings app is present and with a broadcast permission, so only
     * senders holding that permission reach it.
     */
    private class JanskyServiceBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if (StringUtil.empty(action)) return;
            Logger.I("action: " + action);
            switch (action) {
                case "com.lge.ims.action.SETUPWIZARD_TERMINATED":
                    mHandler.sendEmptyMessage(JanskyServiceHandler.MSG_SETUPWIZARD_TERMINATED);
                    break;
                case "com.lge.jansky.linemanager.action.LINE_ACTIVATED": {
                    // The id is boxed into msg.obj, and it is -1 when the extra is missing.
                    long lineId = intent.getLongExtra("line_id", -1);
                    Message msg = Message.obtain(mHandler, JanskyServiceHandler.MSG_LINE_ACTIVATED, lineId);
                    mHandler.sendMessage(msg);
                    break;
                }
                case "com.lge.jansky.linemanager.action.LINE_DEACTIVATED": {
                    long lineId = intent.getLongExtra("line_id", -1);
                    Message msg = Message.obtain(mHandler, JanskyServiceHandler.MSG_LINE_DEACTIVATED, lineId);
                    mHandler.sendMessage(msg);
                    break;
                }
            }
        }
    }

    private class ServiceStateListener extends JanskyServiceStateListener {
        /**
         * Gaining a connection re-adds lines to the hunt group, completes any pending logout and
         * schedules the SIT refresh; losing it cancels the timer.
         */
        public void onDataConnectionStateChanged(boolean connected) {
            Logger.I("Data " + (connected ? "connected" : "disconnected"));
            if (connected) {
                if (mJanskyServiceState.isLoggedIn() && mHuntGroupManager != null) {
                    mHuntGroupManager.addAllLinesToHuntGroup();
                }
                logoutIfNecessary();

                if (mSitRefreshHelper != null) {
                    mSitRefreshHelper.scheduleSitRefreshTimer();
                }
            } else {
                if (mSitRefreshHelper != null) {
                    mSitRefreshHelper.removeSitRefreshTimer();
                }
            }
        }

        public void onLoginStateChanged(boolean loggedIn) {
            // The login intent is broadcast for both login and logout; only syncAllLineOn receives
            // the new state.
            JanskyService.this.sendBroadcast(IntentUtil.getLoginIntent());
            SyncAlarm.syncAllLineOn(JanskyService.this.getContext(), loggedIn);
        }

        public void onServiceStateChanged(boolean enabled) {
            ConfigInfo configInfo = new ConfigInfo(JanskyService.this.getContext());
            Logger.V("Jansky service state: %s", enabled);
            if (enabled) {
                RemoveAccountHelper.setAccountEnabled(JanskyService.this.getContext());
                if (configInfo.isDeviceConfigProvisioned()) {
                    // Only queued here; the dialog appears later, at setup wizard end or at
                    // primary line activation.
                    mNeedShowServiceAvailableDialog = true;
                }
            } else {
                // Disabling sends a logout with disable true, the same as onCreate does for a
                // service found disabled.
                mHandler.sendLogoutRequestedMessage(false, true);
                if (configInfo.isDeviceConfigProvisioned()) {
                    UIUtil.showServiceUnavailableDialog(JanskyService.this.getContext(), 0);
                }
            }
        }
    }
}
