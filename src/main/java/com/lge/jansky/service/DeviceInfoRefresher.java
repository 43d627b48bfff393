/*
 * Keeps this device's service provisioning in step with the server. A singleton refresher asks the
 * connection manager client to refresh provisioning, reschedules itself after each success, and
 * falls back on the inherited backoff when a call fails. Push notifications from five registered
 * channels arrive in onPushReceived. Each event either patches the local line, device and service
 * tables from its payload, or just triggers another refresh, or both. A data-connection listener
 * stops the refresher when the network drops. It restarts the refresher when the network returns,
 * if an earlier attempt did not finish or a pending msisdn is waiting. The mNeedRetryWhenAvailable
 * flag is the state that refresh and that listener share.
 */
package com.lge.jansky.service;

import android.content.Context;
import android.util.Base64;

import com.lge.jansky.IntentUtil;
import com.lge.jansky.JanskyServiceState;
import com.lge.jansky.JanskyServiceStateListener;
import com.lge.jansky.connmngr.client.ConnMngrClient;
import com.lge.jansky.connmngr.iface.ConnMngrResult;
import com.lge.jansky.msgsync.IPushListener;
import com.lge.jansky.msgsync.sync.PushInfoUpdate;
import com.lge.jansky.provider.iface.DeviceServicesDB2;
import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.PendingMsisdnDB;
import com.lge.jansky.provider.iface.RegisteredDeviceDB2;
import com.lge.jansky.util.AppContext;
import com.lge.lib.nms.msg.PushNotification;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.ThreadPool;
import com.lge.lib.util.log.Logger;

import java.util.List;

public class DeviceInfoRefresher extends Refresher implements IPushListener {
    private static DeviceInfoRefresher sInstance;
    
    /**
     * Delay in seconds handed to startAfter. It is only passed after a successful refresh, so the
     * periodic cycle continues only through successes; failures go to onFail instead.
     */
    private static final int REFRESH_TIME = 172800;
    private JanskyServiceState mServiceState;
    /**
     * Set to true while a logged-in refresh is in progress or after one has failed, and cleared on
     * success or when logged out. The ServiceStateListener reads it to decide whether a returning
     * connection should call start().
     */
    private boolean mNeedRetryWhenAvailable = false;
    private Context mContext;
    private DeviceServicesDB2 mDeviceServiceDB;
    private MyLinesDB2 mMyLinesDB;
    private LineInfoDB mLineInfoDB;
    private PendingMsisdnDB mPendingMsisdnDB;
    private RegisteredDeviceDB2 mRegisteredDeviceDB;
    private ConnMngrClient mConnMngrClient;
    private ThreadPool mThreadPool;
    
    private DeviceInfoRefresher() {
        super(DeviceInfoRefresher.class.getName());

        // Retry tuning for the base Refresher. The pair 30 and 3600 matches BASE_RETRY_TIME and
        // MAX_RETRY_TIME, which GcmTokenManager passes to the same setter.
        setBackoffPolicy(BACKOFF_EXPONENTIAL);
        setBackoffInterval(30, 3600);
        
        mContext = AppContext.get();
        mServiceState = AppContext.getJanskyServiceState();
        // The listener reads mServiceState in its constructor to capture the current network
        // state, so mServiceState must be assigned before this line.
        mServiceState.addListenerForServiceStateChange(new ServiceStateListener());
        mDeviceServiceDB = new DeviceServicesDB2(mContext);
        mMyLinesDB = new MyLinesDB2(mContext);
        mLineInfoDB = new LineInfoDB(mContext);
        mPendingMsisdnDB = new PendingMsisdnDB(mContext);
        mRegisteredDeviceDB = new RegisteredDeviceDB2(mContext);
        mConnMngrClient = new ConnMngrClient(mContext);
    }

    /**
     * Lazily creates the singleton. It is synchronized so that concurrent first callers cannot
     * build two instances, each of which would register its own state listener and create its own
     * database helpers.
     */
    public static synchronized DeviceInfoRefresher getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceInfoRefresher();
        }
        
        return sInstance;
    }

    @Override
    protected void refresh() {
        // Being logged out counts as success, so the base class schedules no retry. The flag is
        // cleared so that regaining the network does not restart a refresh that has nothing to do.
        if (!mServiceState.isLoggedIn()) {
            Logger.V("Not logged in, no need to refresh");
            mNeedRetryWhenAvailable = false;
            onSuccess();
            
            return;
        }
        
        // Set before the blocking server call, so that if the call fails the state listener
        // restarts the refresh once data returns.
        mNeedRetryWhenAvailable = true;
        
        // A null result is handled the same as an unsuccessful one: both go to onFail and the
        // inherited backoff.
        ConnMngrResult result = mConnMngrClient.refreshServiceProvision();
        if (result != null && result.isSuccessful()) {
            mNeedRetryWhenAvailable = false;
            onSuccess();
            // Runs only after provisioning has succeeded, so line icon assignment and the
            // granted-line query both work from the refreshed data.
            mContext.startService(IntentUtil.getAssignLineIconIntent());
            GrantedLineManager.getInstance().query();
            
            // start every 48 hours
            startAfter(REFRESH_TIME);
        } else {
            onFail();
        }
    }

    @Override
    public void onPushReceived(PushNotification pushMessage, String appId, String eventCode) {
        // A String switch needs a non-null eventCode; unknown codes fall through and are ignored.
        // Cases that only call start() rely on the next full provisioning refresh to pick up the
        // change. The others first write the event payload locally, so the change is visible
        // before that refresh completes.
        switch (eventCode) {

            case "msisdn-name-update":
                updateFriendlyNameByPush(pushMessage);
                start();
                break;

            case "service-activated":
            	// Only writes the local device and service rows; no refresh is scheduled for this
            	// event.
            	updateServiceByPush(pushMessage);
                break;
                
            case "remove-service":
                removeServiceByPush(pushMessage);
                break;
                
            case "link-msisdnpn":
            case "unlink-msisdnpn":
            case "given-namepn":
            	start();
                break;
            case "friendly-namepn":
                updateFriendlyNameByPush(pushMessage);
                start();
                break;
            case "vimsi-created":
            case "vimsi-removed-locally":
            case "vimsi-removed-customer-care":
            case "vimsi-removed-remotely":
            case "vowifi-subscription-updated":
            case "vowifi-subscription-removed":
            	start();
                break;
            case "vowifi-subscription-created":
                start();
                // The notification is shown right after start() is requested, without waiting for
                // that refresh to finish.
                UIUtil.showLineActivatedNotification(mContext, pushMessage);
                break;
                
            case "vowifi-subscription-removed-customer-care":
                // Deactivates the matching line on the worker pool before refreshing, instead of
                // only refreshing.
                removeSubscriptionByPush(pushMessage);
            	break;
            
            case "device-id-updated":
                // Adds or updates the registered device from the push; no refresh follows.
                updateDeviceIdByPush(pushMessage);
            	break;
        
            case "device-name-updated":
                updateDeviceNameByPush(pushMessage);
                break;
            case "friendly-name-updated":
                updateFriendlyNameByPush(pushMessage);
                start();
                break;
        }
    }
    
    private class ServiceStateListener extends JanskyServiceStateListener {
        private boolean mConnectionStatus;
        
        public ServiceStateListener() {
            mConnectionStatus = mServiceState.isNetworkConnected();
        }
        
        public void onDataConnectionStateChanged(boolean state) {
            // Repeated reports of the same state are ignored. For example, two consecutive true
            // callbacks start at most one refresh.
            if (state == mConnectionStatus) {
                return;
            }
            
            mConnectionStatus = state;
            
            if (!state) {
                // Losing data stops any scheduled or retrying run.
                stop();
            } else if (mNeedRetryWhenAvailable || isPendingLineExists()) {
                Logger.D("Data connection state changed to " + true);
                start();
            }
        }
    }
    
    /**
     * Must run before any push handler that uses mThreadPool and before terminate, which destroys
     * the pool.
     */
    public void initialize() {
        mConnMngrClient.initialize(null);
        
        mThreadPool = ThreadPool.create(getClass().getSimpleName(), 1);
        PushInfoUpdate pushInfoUpdate = PushInfoUpdate.getInstance();
        // Subscribes this object to five push channels. terminate unregisters the same five names,
        // so the two lists must be kept in step.
        pushInfoUpdate.registerPushListener(this, "vowifi");
        pushInfoUpdate.registerPushListener(this, "conn_mgr");
        pushInfoUpdate.registerPushListener(this, "iam");
        pushInfoUpdate.registerPushListener(this, "iampermission");
        pushInfoUpdate.registerPushListener(this, "ena");
    }
    
    public void terminate() {
        stop();
        
        PushInfoUpdate pushInfoUpdate = PushInfoUpdate.getInstance();
        pushInfoUpdate.unregisterPushListener(this, "vowifi");
        pushInfoUpdate.unregisterPushListener(this, "conn_mgr");
        pushInfoUpdate.unregisterPushListener(this, "iam");
        pushInfoUpdate.unregisterPushListener(this, "iampermission");
        pushInfoUpdate.unregisterPushListener(this, "ena");

        mConnMngrClient.terminate();
        mThreadPool.destroy();
    }
    
    /**
     * Applies a service-activated event only when all four event-body fields are present and the
     * msisdn is one of the user's lines with notifications allowed; otherwise the event is
     * dropped. Device IDs are stored Base64-encoded with NO_WRAP, so the same encoding must be
     * used wherever these tables are keyed by device ID.
     */
    private void updateServiceByPush(PushNotification pushMessage) {
        if (pushMessage.mNotiMessage == null || pushMessage.mNotiMessage.mEventBody == null) {
            return;
        }
        
        String msisdn = pushMessage.mNotiMessage.mEventBody.mMsisdn;
        String deviceId = pushMessage.mNotiMessage.mEventBody.mDeviceId;
        String deviceName = pushMessage.mNotiMessage.mEventBody.mDeviceName;
        String friendlyName = pushMessage.mNotiMessage.mEventBody.mFriendlyName;
        Logger.D("MSISDN: %s, Device ID: %s, Device name: %s, Friendly name: %s",
                Logger.getHiddenString(msisdn), deviceId, deviceName, friendlyName);
        
        if (StringUtil.empty(msisdn) ||
            StringUtil.empty(deviceId) ||
            StringUtil.empty(deviceName) ||
            StringUtil.empty(friendlyName)) {
            return;
        }
        
        MyLinesDB2.MyLine line = mMyLinesDB.getMyLine(msisdn);
        if (line == null || !line.isNotificationAllowed()) {
            return;
        }
        
        mRegisteredDeviceDB.updateDeviceName(StringUtil.encodeBase64(deviceId, Base64.NO_WRAP), deviceName);
        mDeviceServiceDB.updateService(StringUtil.encodeBase64(deviceId, Base64.NO_WRAP), msisdn, friendlyName);
    }

    private void removeServiceByPush(PushNotification pushMessage) {
        if (pushMessage.mNotiMessage == null || pushMessage.mNotiMessage.mEventBody == null) {
            return;
        }
        
        String msisdn = pushMessage.mNotiMessage.mEventBody.mMsisdn;
        String deviceId = pushMessage.mNotiMessage.mEventBody.mDeviceId;
        Logger.D("MSISDN: %s, Device ID: %s", Logger.getHiddenString(msisdn), deviceId);
        
        if (StringUtil.empty(msisdn) ||
                StringUtil.empty(deviceId)) {
            return;
        }
        
        // Pushes about lines that are unknown or have notifications disallowed are dropped before
        // any refresh or removal.
        MyLinesDB2.MyLine line = mMyLinesDB.getMyLine(msisdn);
        if (line == null || !line.isNotificationAllowed()) {
            return;
        }

        // start device info refresh
        mThreadPool.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                start();
                
            }
        });
        mRegisteredDeviceDB.removeDeviceName(StringUtil.encodeBase64(deviceId, Base64.NO_WRAP));
        mDeviceServiceDB.removeService(StringUtil.encodeBase64(deviceId, Base64.NO_WRAP), msisdn);
    }

    /**
     * Reads msisdn and the device fields from the notification message itself, not from mEventBody
     * as updateServiceByPush does. It also requires the device name to be present.
     */
    private void updateDeviceIdByPush(PushNotification pushMessage) {
        if (pushMessage.mNotiMessage == null) {
            return;
        }
        
        String msisdn = pushMessage.mNotiMessage.mMsisdn;
        String deviceId = pushMessage.mNotiMessage.mDeviceId;
        String deviceName = pushMessage.mNotiMessage.mDeviceName;
        Logger.D("MSISDN: %s, Device ID: %s, Device name: %s",
                Logger.getHiddenString(msisdn), deviceId, deviceName);
        
        if (StringUtil.empty(msisdn) ||
            StringUtil.empty(deviceId) ||
            StringUtil.empty(deviceName)) {
            return;
        }
        
        MyLinesDB2.MyLine line = mMyLinesDB.getMyLine(msisdn);
        if (line == null || !line.isNotificationAllowed()) {
            return;
        }
        
        RegisteredDeviceDB2.RegisteredDevice device = new RegisteredDeviceDB2.RegisteredDevice(
                StringUtil.encodeBase64(deviceId, Base64.NO_WRAP), deviceName, 0);
        mRegisteredDeviceDB.addDevice(device);
    }

    private void updateDeviceNameByPush(PushNotification pushMessage){
        if (pushMessage.mNotiMessage == null) {
            return;
        }
        
        String deviceId = pushMessage.mNotiMessage.mDeviceId;
        String deviceName = pushMessage.mNotiMessage.mDeviceName;
        Logger.D("Device ID: %s, Device name: %s", deviceId, deviceName);
        
        if (StringUtil.empty(deviceId) ||
            StringUtil.empty(deviceName)) {
            return;
        }
        
        // Device-name events carry no msisdn, so the gate is whether any activated line allows
        // notifications. The first such line triggers one update and the loop stops, because the
        // update does not depend on which line matched. With no activated lines, nothing is
        // written.
        List<MyLinesDB2.MyLine> lines = mMyLinesDB.getActivatedLines();
        for (MyLinesDB2.MyLine line : lines) {
            if (line.isNotificationAllowed()) {
                mRegisteredDeviceDB.updateDeviceName(StringUtil.encodeBase64(deviceId, Base64.NO_WRAP), deviceName);
                break;
            }
        }    
    }
    
    /**
     * Prefers the top-level msisdn and friendly name. It falls back to mEventBody only if either
     * is empty, and then both fallback values must be non-empty. For example, a message with an
     * msisdn but no friendly name, whose event body carries both, uses the event body's pair and
     * discards the top-level msisdn.
     */
    private void updateFriendlyNameByPush(PushNotification pushMessage) {
        if (pushMessage.mNotiMessage == null) {
            return;
        }

        String msisdn = pushMessage.mNotiMessage.mMsisdn;
        String friendlyName = pushMessage.mNotiMessage.mFriendlyName;
        if (StringUtil.empty(msisdn) || StringUtil.empty(friendlyName)) {
            if (pushMessage.mNotiMessage.mEventBody == null) {
                return;
            }
            msisdn = pushMessage.mNotiMessage.mEventBody.mMsisdn;
            friendlyName = pushMessage.mNotiMessage.mEventBody.mFriendlyName;
            if (StringUtil.empty(msisdn) || StringUtil.empty(friendlyName)) {
                return;
            }
        }
        Logger.D("MSISDN: %s, Friendly name: %s", Logger.getHiddenString(msisdn), friendlyName);
        
        mLineInfoDB.updateFriendlyName(msisdn, friendlyName);
    }
    
    /**
     * Unlike the other handlers, this one does not check isNotificationAllowed; any line found in
     * the table is deactivated.
     */
    private void removeSubscriptionByPush(PushNotification pushMessage) {
        if (pushMessage.mNotiMessage == null) {
            return;
        }
        
        final String msisdn = pushMessage.mNotiMessage.mMsisdn;
        
        Logger.D("MSISDN: %s", Logger.getHiddenString(msisdn));
        
        if (StringUtil.empty(msisdn)) {
            return;
        }
        
        // Declared final so the worker Runnable can capture it and pass its id to deactivateLine.
        final MyLinesDB2.MyLine line = mMyLinesDB.getMyLine(msisdn);
        
        if (line == null) {
            return;
        }

        // deactivate the line, then start device info refresh
        mThreadPool.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // deactivateLine and start() run in sequence on one worker task, so the refresh is
                // requested only after the deactivation call returns.
                mConnMngrClient.deactivateLine(line.getId(), true, null);
                start();
                
            }
        });
    }
    
    private boolean isPendingLineExists() {
        // Queried on each network-up transition while the retry flag is false; any row at all
        // counts as a pending line.
        List<?> pendingLines = mPendingMsisdnDB.getAllPendingMsisdns();
        if (pendingLines.size() > 0) {
            return true;
        }
        
        return false;
    }
}
