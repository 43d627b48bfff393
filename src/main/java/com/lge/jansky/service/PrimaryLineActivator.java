/*
 * Runs a retrying job that asks the connection manager to activate the primary line, but only when
 * the service is enabled, a settings app is present and the stored primary line has no service
 * instance token yet. The inherited Refresher calls refresh() on a worker thread. refresh() either
 * starts an asynchronous activation, whose listener later reports onSuccess or onFail, or reports
 * success at once when nothing is needed. A service-state listener restarts the job when the
 * service becomes enabled, or when data returns while a retry is pending, and stops it when data
 * is lost.
 */
package com.lge.jansky.service;

import android.content.Context;

import com.lge.jansky.IntentUtil;
import com.lge.jansky.JanskyServiceState;
import com.lge.jansky.JanskyServiceStateListener;
import com.lge.jansky.connmngr.client.ConnMngrClient;
import com.lge.jansky.connmngr.client.ConnMngrClientListener;
import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.util.AppContext;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

/**
 *  This is responsible to activate primary line. 
 */
public class PrimaryLineActivator extends Refresher {
    
    private Context mContext;
    private LineInfoDB mLineInfoDB;
    private MyLinesDB2 mMyLinesDB;
    private ConnMngrClient mConnMngrClient;
    private JanskyServiceState mServiceState;
    /**
     * Set while an activation is outstanding or has failed, and cleared once activation succeeds
     * or is not needed; it decides whether regaining data connectivity restarts the job.
     */
    private boolean mNeedRetryWhenAvailable = false;
    
    private static PrimaryLineActivator sInstance;
    
    private PrimaryLineActivator() {
        super(PrimaryLineActivator.class.getName());
        Logger.V("PrimaryLineActivator");
        
        // With exponential backoff, the delay after the nth consecutive failure is 30 * 2^(n-1)
        // seconds capped at 3600, so retries wait 30, 60, 120, 240, 480, 960, 1920 and then 3600
        // seconds from then on.
        setBackoffPolicy(BACKOFF_EXPONENTIAL);
        setBackoffInterval(30, 3600);
        
        mContext = AppContext.get();
        mServiceState = AppContext.getJanskyServiceState();
        // The listener's constructor reads the current enabled and connection states, so its later
        // change checks compare against the values at construction time.
        mServiceState.addListenerForServiceStateChange(new ServiceStateListener());
        mLineInfoDB = new LineInfoDB(mContext);
        mMyLinesDB = new MyLinesDB2(mContext);
        
        mConnMngrClient = new ConnMngrClient(mContext);
        mConnMngrClient.initialize(null);
    }
    
    /**
     * Lazily creates the single instance under the class lock; the first call runs the
     * constructor, which registers the refresh broadcast action, the state listener and the
     * connection client.
     */
    public static synchronized PrimaryLineActivator getInstance() {
        if (null == sInstance) {
            sInstance = new PrimaryLineActivator();
        }
        
        return sInstance;
    }
    
    @Override
    protected void refresh() {
        boolean hasJanskySettingsApp = mServiceState.hasJanskySettingsApp();
        boolean isJanskyEnabled = mServiceState.isServiceEnabled();
        boolean isAlreadyActivated = isAlreadyActivated();
        
        if (hasJanskySettingsApp && isJanskyEnabled && !isAlreadyActivated) {
            // Set before the request so that, if data drops and returns while the activation is
            // still pending or has failed, the job is restarted.
            mNeedRetryWhenAvailable = true;
            mConnMngrClient.activatePrimaryLine(new ActivatePrimaryLineListener());
        } else {
            Logger.V("No need to activate primary line: has Jansky app(%s), Jansky enabled(%s), already activated(%s)",
                    hasJanskySettingsApp, isJanskyEnabled, isAlreadyActivated);
            mNeedRetryWhenAvailable = false;
            // Reporting success clears the Refresher's busy flag and failure count; without it
            // every later onExpired call would return early.
            onSuccess();
        }
    }
    
    private boolean isAlreadyActivated() {
        MyLinesDB2.MyLine myLine = mMyLinesDB.getPrimaryLine();
        if (null == myLine) {
            return false;
        }
        
        // A primary line counts as activated only when its service instance token is non-empty; a
        // missing row counts as not activated.
        return !StringUtil.empty(myLine.getServiceInstanceToken());
    }
    
    private class ActivatePrimaryLineListener implements ConnMngrClientListener.ActivateLineProgressListener {

        @Override
        public void onProgress(int state, int error) {
            Logger.V("progress(%d) error(%d)", state, error);
            
            // 1: activation completed
            if (1 == state) {
                // A completed activation is treated as success only if the primary line row can be
                // read back; otherwise it counts as a failure and is retried.
                MyLinesDB2.MyLine myLine = mMyLinesDB.getPrimaryLine();
                if (null == myLine) {
                    Logger.E("Cannot get primary line from DB");
                    onFail();
                    return;
                }
                
                mContext.startService(IntentUtil.getAssignLineIconIntent());
                
                mNeedRetryWhenAvailable = false;
                onSuccess();
            } else if (0 != error) {
                Logger.V("An error occured while activate primary line");
                onFail();
            }
        }

        @Override
        public void onUpdateE911Address(String url, String version) {
            // Nothing to do	
        }
    }
    
    private class ServiceStateListener extends JanskyServiceStateListener {
        
        private boolean mJanskyServiceEnabled;
        private boolean mConnectionStatus;
        
        public ServiceStateListener() {
            mJanskyServiceEnabled = mServiceState.isServiceEnabled();
            mConnectionStatus = mServiceState.isNetworkConnected();
        }
        
        @Override
        public void onServiceStateChanged(boolean enabled) {
            // Only a false-to-true change restarts the job; disabling does not stop it, and
            // repeated true notifications are ignored.
            if (enabled != mJanskyServiceEnabled) {
                if (enabled) {                    
                    Logger.D("Service state changed to true");
                    start();
                }
            }
            
            mJanskyServiceEnabled = enabled;
        }

        @Override
        public void onDataConnectionStateChanged(boolean enabled) {
            // Duplicate notifications are ignored; losing data cancels any pending retry alarm,
            // and regaining it restarts the job with a fresh failure count only if
            // mNeedRetryWhenAvailable is set.
            if (enabled == mConnectionStatus) return;
            
            mConnectionStatus = enabled;
            
            if (enabled) {
                if (mNeedRetryWhenAvailable) {
                    Logger.D("Data connection state changed to true");
                    start();
                }
            } else {
                stop();
            }
        }
        
    }
}
