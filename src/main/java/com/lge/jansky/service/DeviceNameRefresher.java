/*
 * Sends the device name, read from the system setting lg_device_name, to the server through the
 * connection manager client, as a singleton refresher with backoff on failure. Unlike the info
 * refresher, each start performs one upload and never schedules itself again. Retries come from
 * two sources: data returning, or the client reporting a connection change. Both happen only while
 * mNeedRetryWhenAvailable is still set by an attempt that did not succeed.
 */
package com.lge.jansky.service;

import android.content.Context;
import android.provider.Settings;

import com.lge.jansky.JanskyServiceState;
import com.lge.jansky.JanskyServiceStateListener;
import com.lge.jansky.connmngr.client.ConnMngrClient;
import com.lge.jansky.connmngr.client.ConnMngrClientListener;
import com.lge.jansky.connmngr.iface.ConnMngrResult;
import com.lge.jansky.util.AppContext;
import com.lge.lib.util.log.Logger;

public class DeviceNameRefresher extends Refresher {
    private static DeviceNameRefresher sInstance = null;
    
    private Context mContext;
    private JanskyServiceState mServiceState;
    private ConnMngrClient mConnMngrClient;

    private boolean mNeedRetryWhenAvailable = false;
    
    private DeviceNameRefresher() {
    	super(DeviceNameRefresher.class.getName());
    	Logger.V("DeviceNameRefresher");
        
        setBackoffPolicy(BACKOFF_EXPONENTIAL);
        setBackoffInterval(30, 3600);
        
        mContext = AppContext.get();
        mServiceState = AppContext.getJanskyServiceState();
        mServiceState.addListenerForServiceStateChange(new ServiceStateListener());
        mConnMngrClient = new ConnMngrClient(mContext);
        // Initialized here with a listener, so a change in the client connection can start a
        // pending retry as soon as the client reports it.
        mConnMngrClient.initialize(new ConnMngrConnectListener());
    }

    public static synchronized DeviceNameRefresher getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceNameRefresher();
        }
        
        return sInstance;
    }
    
    @Override
    protected void refresh() {
        // Being logged out counts as success and clears the flag, so neither listener will retry
        // later.
        if (!mServiceState.isLoggedIn()) {
            Logger.V("No need to refresh device info");
            mNeedRetryWhenAvailable = false;
            onSuccess();
            
            return;
        }

        mNeedRetryWhenAvailable = true;
        
        // The setting is passed to setDeviceName exactly as read. An unsuccessful or null result
        // leaves the retry flag set for the listeners.
        String deviceName = Settings.System.getString(
                mContext.getContentResolver(), "lg_device_name");
        ConnMngrResult result = mConnMngrClient.setDeviceName(deviceName);
        if (result != null && result.isSuccessful()) {
            mNeedRetryWhenAvailable = false;
            onSuccess();
        } else {
            onFail();
        }
    }
    
    private class ServiceStateListener extends JanskyServiceStateListener {
        private boolean mConnectionStatus;
        
        public ServiceStateListener() {
            mConnectionStatus = mServiceState.isNetworkConnected();
        }
        
        public void onDataConnectionStateChanged(boolean state) {
            if (state == mConnectionStatus) {
                return;
            }
            
            mConnectionStatus = state;
            // Data returning restarts the upload only after an unfinished attempt; losing data
            // stops any scheduled run either way.
            if (state && mNeedRetryWhenAvailable) {
                Logger.D("Data connection state changed to " + true);
                start();                
            } else if (!state) {
                stop();
            }
        }
    }

    private class ConnMngrConnectListener implements ConnMngrClientListener.OnConnectionChangedListener {
        @Override
        public void onConnectionChanged(boolean status, String appName) {
            // The status argument is ignored: any reported connection change, in either direction,
            // restarts a pending retry.
            if (mNeedRetryWhenAvailable) {
                start();
            }
        }
    }
}
