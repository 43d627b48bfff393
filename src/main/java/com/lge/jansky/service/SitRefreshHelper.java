/*
 * Refreshes the SIT of a line through the connection manager, and keeps one Timer that triggers
 * the next refresh at each service instance's token expiration date. refreshSit queues the call on
 * a single worker thread, so refreshes run one at a time. On success it rebuilds every timer task
 * from ServiceInstancesDB2 and calls SyncAlarm.syncAllNow; on error 5 it shows a toast and removes
 * the platform account without disabling the authenticator. The singleton owns the timer, the
 * thread pool and the connection client.
 */
package com.lge.jansky.service;

import android.content.Context;

import com.lge.jansky.connmngr.client.ConnMngrClient;
import com.lge.jansky.connmngr.iface.ConnMngrResult;
import com.lge.jansky.msgsync.SyncAlarm;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.jansky.util.AppContext;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.ThreadPool;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SitRefreshHelper {

    private Context mContext;
    private Timer mSitRefreshTimer;
    private ConnMngrClient mConnMngrClient;
    private ThreadPool mThreadPool;
    private ServiceInstancesDB2 mServiceInstancesDB;
    
    private static SitRefreshHelper sInstance;
    
    public static synchronized SitRefreshHelper getInstance() {
        if (null == sInstance) {
            sInstance = new SitRefreshHelper();
        }
        
        return sInstance;
    }
    
    private SitRefreshHelper() {
        Logger.V("SitRefreshHelper create");
        
        mContext = AppContext.get();
        mServiceInstancesDB = new ServiceInstancesDB2(mContext);
        mThreadPool = ThreadPool.create("SitRefreshHelper", 1);
        
        mConnMngrClient = new ConnMngrClient(mContext);
        mConnMngrClient.initialize(null);
    }

    public void refreshSit(final long lineId) {
        // Negative IDs are rejected with a log; zero is accepted.
        if (lineId < 0) {
            Logger.E("Invalid use: line id is not specified");
            return;
        }
        
        mThreadPool.runOnWorkerThread(new Runnable() {

            @Override
            public void run() {
                Logger.D("Refresh SIT of line id = " + lineId);

                ConnMngrResult result = mConnMngrClient.refreshSit(lineId);
                // A null result is dropped silently, with no retry and no timer change.
                if (result == null) return;

                if (result.isSuccessful()) {
                    Logger.D("SIT of " + lineId + " is refreshed");
                    // The timer is cancelled and recreated rather than extended, so tasks for old
                    // expiration dates do not fire alongside the new ones.
                    removeSitRefreshTimer();
                    scheduleSitRefreshTimer();
                    SyncAlarm.syncAllNow(mContext);
                } else {
                    Logger.E("Cannot refresh SIT of " + lineId + ", progress(%d) error(%d)",
                            result.getProgress(), result.getError());
                    
                    // 5: accounts changed, the user is logged out
                    if (result.getError() == 5) {
                        AppUtil.showToastLong(mContext, R.string.toast_account_changed_logout);
                        RemoveAccountHelper.removeAccountFromSettings(mContext, false);
                    }
                }
            }
        }); 
    }
    
    public void scheduleSitRefreshTimer() {
        Logger.D("scheduleSitRefreshTimer");
        
        // Each call adds one task per instance to the existing timer, so callers remove the timer
        // first, as refreshSit does.
        if (mSitRefreshTimer == null) {
            mSitRefreshTimer = new Timer();
        }
        
        ArrayList<ServiceInstancesDB2.ServiceInstance> instances = mServiceInstancesDB.getServiceInstances();
        for (ServiceInstancesDB2.ServiceInstance eachInstance : instances) {
            
            Date refreshDate = eachInstance.getInstanceTokenExpirationDate();
            // Instances without an expiration date get no task; a date already in the past makes
            // Timer run the task immediately.
            if (refreshDate == null) {
                continue;
            }
            
            // The instance's mMsisdnId is what refreshSit receives as its line id.
            final long msisdnId = eachInstance.mMsisdnId;
            TimerTask sitRefreshTask = new TimerTask() {

                @Override
                public void run() {
                    // Runs on the Timer thread and only queues the refresh on the worker thread.
                    refreshSit(msisdnId);
                }
            };
            
            mSitRefreshTimer.schedule(sitRefreshTask, refreshDate);
        }
    }
    
    public void removeSitRefreshTimer() {
        Logger.D("removeSitRefreshTimer");
        
        if (mSitRefreshTimer != null) {
            // cancel discards all scheduled tasks, and a cancelled Timer accepts no new ones, so
            // the field is nulled for scheduleSitRefreshTimer to build a new Timer.
            mSitRefreshTimer.cancel();
            mSitRefreshTimer = null;
        }
    }
}
