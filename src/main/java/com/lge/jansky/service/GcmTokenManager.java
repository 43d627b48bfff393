/*
 * Keeps one GcmTokenRegistration refresher per line ID in a concurrent map, with KEY_CONNMGR_TOKEN
 * (-1) reserved for the device-level entry. Only one GcmTokenRefresher runs at a time. When it
 * calls back and the stored token differs from the cached one, every registration is started
 * again. Connection changes are forwarded to the token refresher and to registrations whose last
 * call failed. Logging out drops every per-line registration but keeps the device one. initialize
 * must be called to connect the client, the state listener and the sender ID observer.
 */
package com.lge.jansky.service;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lge.jansky.JanskyServiceState;
import com.lge.jansky.JanskyServiceStateListener;
import com.lge.jansky.connmngr.client.ConnMngrClient;
import com.lge.jansky.connmngr.iface.ConnMngrResult;
import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.util.AppContext;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/*
 * Registers the GCM push token for the device and for each activated line,
 * and re-registers when the token or the sender ID changes.
 */
public class GcmTokenManager implements IGcmTokenRefreshListener {
    public static final long KEY_CONNMGR_TOKEN = -1;// LineId for device level : -1
    private static final int DEFAULT_REFRESH_TIME = 86400;
	/**
	 * Re-registration is scheduled at 90% of the configured token TTL. For example, a TTL of 86400
	 * seconds gives (int)(86400 * 0.9) = 77760 seconds.
	 */
	private static final double REFRESH_TIME_REARRANGE = 0.9;
    
    private static final int BASE_RETRY_TIME = 30;
    private static final int MAX_RETRY_TIME = 3600;
    
    private static GcmTokenManager sInstance;
    private GcmTokenRefresher mGcmTokenRefresher;
    /**
     * Keyed by line ID. registerToken adds entries and removeRegistration removes them, including
     * from inside a registration's own refresh.
     */
    private ConcurrentMap<Long, GcmTokenRegistration> mRefreshers = new ConcurrentHashMap<>();
    /**
     * Last token accepted in gcmTokenRefreshed. It stays null until the first callback, so
     * registrations skip the server call until then.
     */
    private String mGcmToken = null;
    
    private Context mContext;
    private JanskyConfig mJanskyConfig;
    private SettingsNV mSettingsNV;
    private MyLinesDB2 mMyLinesDB;

    private JanskyServiceState mJanskyServiceState;
    private JanskyServiceStateListener mServiceStateListener;
    
    private ConnMngrClient mConnMngrClient;
    private SenderIdObserver mSenderIdObserver;
    
    private GcmTokenManager() {
        mContext = AppContext.get();
        mJanskyConfig = new JanskyConfig(mContext);
        mSettingsNV = new SettingsNV(mContext);
        mMyLinesDB = new MyLinesDB2(mContext);
        mJanskyServiceState = AppContext.getJanskyServiceState();
        mServiceStateListener = new ServiceStateListener();
        mConnMngrClient = new ConnMngrClient(mContext);
        mSenderIdObserver = new SenderIdObserver(AppContext.getMainHandler());
    }
    
    public static synchronized GcmTokenManager getInstance() {
        if (sInstance == null) {
            sInstance = new GcmTokenManager();
        }
        
        return sInstance;
    }
    
    public void initialize() {
        Logger.D("");
        
        mConnMngrClient.initialize(null);
        mJanskyServiceState.addListenerForServiceStateChange(mServiceStateListener);
        mJanskyConfig.registerContentObserver("GCM_Sender_ID", mSenderIdObserver);
    }
    
    public void terminate() {
        mConnMngrClient.terminate();
        mJanskyServiceState.removeListenerForServiceStateChange(mServiceStateListener);
        mJanskyConfig.unregisterContentObserver(mSenderIdObserver);
        // The scheduled registrations and a running token refresh end with the client.
        for (long key : mRefreshers.keySet()) {
            removeRegistration(key);
        }
        if (mGcmTokenRefresher != null) {
            mGcmTokenRefresher.stop();
            mGcmTokenRefresher = null;
        }
    }
    
    public void refreshToken() {
        Logger.I("refreshToken");
        
        // A non-null field means a token refresh is already running. gcmTokenRefreshed clears it,
        // so a second request before that callback is dropped, not queued.
        if (mGcmTokenRefresher != null) {
            return;
        }
        
        mGcmTokenRefresher = new GcmTokenRefresher(mContext, mJanskyServiceState, this);
        mGcmTokenRefresher.start();
    }
    
    @Override
    public void gcmTokenRefreshed() {
        Logger.I("gcmTokenRefreshed");

        mGcmTokenRefresher = null;

        String deviceToken = mSettingsNV.getString("GCM_TOKEN", "");
        // The token is read from stored settings, not taken from the callback. An unchanged token
        // causes no re-registration, which leaves the existing refresh schedules untouched.
        if (deviceToken.equals(mGcmToken)) {
            Logger.V("GCM token is same as before");
            return;
        }

        mGcmToken = deviceToken;
        registerAllToken();
    }
    
    public void registerAllToken() {
        Logger.V("registerAllToken");

        // The device-level registration always comes first, then one per activated line. Lines
        // activated later need their own registerToken call.
        registerToken(KEY_CONNMGR_TOKEN);
        List<MyLinesDB2.MyLine> myLines  = mMyLinesDB.getActivatedLines();
        for (MyLinesDB2.MyLine eachLine : myLines){
            registerToken(eachLine.getId());
        }
    }
    
    public void registerToken(long lineId){
        Logger.D("Line ID: %d", lineId);
        
        // An existing registration for the ID is reused and restarted, so a repeated call for a
        // line does not add a second refresher.
        GcmTokenRegistration refresher = mRefreshers.get(lineId);
        if (refresher == null) {
            refresher = new GcmTokenRegistration(lineId);
            mRefreshers.put(lineId, refresher);
        }
        
        Logger.V("Refreshers size: %d", mRefreshers.size());
        refresher.start();
    }

    public void removeRegistration(long lineId) {
        // Stopping the removed refresher cancels its pending retry or scheduled re-registration.
        GcmTokenRegistration refresher = mRefreshers.remove(lineId);
        if (refresher != null) {
            refresher.stop();
        }
        Logger.V("Refreshers size: %d", mRefreshers.size());
    }

    private class SenderIdObserver extends ContentObserver {
        private String mSenderId;

        public SenderIdObserver(Handler handler) {
            super(handler);
            // The sender ID at construction becomes the baseline, so only a later change triggers
            // a token refresh.
            mSenderId = mJanskyConfig.getGcmSenderId();
        }
     
        @Override
        public void onChange(boolean selfChange) {
            String senderId = mJanskyConfig.getGcmSenderId();
            // Empty and unchanged sender IDs are ignored; for any other ID the cached value is
            // replaced before refreshToken runs.
            if (StringUtil.empty(senderId) || senderId.equals(mSenderId)) {
                return;
            }
            
            Logger.D("GCM Sender ID is changed to " + senderId);
            mSenderId = senderId;
            
            refreshToken();
        }
    }
    
    
    private class ServiceStateListener extends JanskyServiceStateListener {
        public void onDataConnectionStateChanged(boolean state) {
            if (mGcmTokenRefresher != null) {
                mGcmTokenRefresher.onDataConnectionStateChanged(state);
            }
            
            // Only registrations whose last server call failed are started or stopped; successful
            // ones keep their scheduled re-registration.
            for (GcmTokenRegistration refresher : mRefreshers.values()) {
                if (refresher.isNeedRetry()) {
                    if (state) {
                        refresher.start();
                    } else {
                        refresher.stop();
                    }
                }
            }
        }
        
        public void onLoginStateChanged(boolean isLoggedIn) {
            if (isLoggedIn) {
                return;
            }

            // Removing entries during this loop is allowed because ConcurrentHashMap key-set
            // iterators tolerate concurrent modification.
            for (long key : mRefreshers.keySet()) {
                // for device level GCM token
                if (key == KEY_CONNMGR_TOKEN) {
                    continue;
                }
                
                removeRegistration(key);
            }
        }
    }
    
    private class GcmTokenRegistration extends Refresher {
        private long mLineId;
        private boolean mNeedRetryWhenAvailable = false;
        
        public GcmTokenRegistration(long lineId) {
            // One alarm action per line: RefreshReceiver keeps one listener per action.
            super(GcmTokenRegistration.class.getName() + "." + lineId);

            setBackoffPolicy(BACKOFF_EXPONENTIAL);
            setBackoffInterval(BASE_RETRY_TIME, MAX_RETRY_TIME);
            // On top of the 30 to 3600 second backoff range, retries are capped at 10.
            setMaxRetryCount(10);
            
            mLineId = lineId;
        }
        
        @Override
        protected void refresh() {
            // A line that no longer exists unregisters itself and reports success, so no retry is
            // scheduled. The device key is exempt from this check.
            if (mLineId != KEY_CONNMGR_TOKEN &&
                    mMyLinesDB.getMyLine(mLineId) == null) {
                Logger.D("Line not exists: " + mLineId);
                removeRegistration(mLineId);
                onSuccess();
                return;
            }

            // Without a token there is nothing to register. Reporting success avoids backoff, and
            // gcmTokenRefreshed restarts every registration once a new token is cached.
            if (StringUtil.empty(mGcmToken)) {
                Logger.D("Waiting for GCM token refresh");
                onSuccess();
                return;
            }

            ConnMngrResult result = mConnMngrClient.registerPushToken(mLineId);
            if (result != null && result.isSuccessful()) {
                mNeedRetryWhenAvailable = false;
                onSuccess();
                
                int refreshAfter = (int)(mJanskyConfig.getGcmUpdateTokenTTL() * REFRESH_TIME_REARRANGE);
                // Falls back to 86400 seconds when the TTL is zero, negative, or small enough that
                // 90% truncates to 0.
                if (refreshAfter <= 0) {
                	refreshAfter = DEFAULT_REFRESH_TIME;
                }
                startAfter(refreshAfter);
                    
            } else {
                // A failed call marks the registration for restart by the state listener when data
                // returns, in addition to the base backoff.
                mNeedRetryWhenAvailable = true;                
                onFail();
            }
        }

        public boolean isNeedRetry() {
            return mNeedRetryWhenAvailable;
        }
    }
    
}
