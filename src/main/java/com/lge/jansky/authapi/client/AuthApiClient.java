/*
 * Binds to AuthApiService with its BIND_SERVICE action and wraps IAuthApiService. Calls block
 * until the service has the server's answer; they return null while the service is not bound or
 * the call fails.
 */
package com.lge.jansky.authapi.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.lge.jansky.authapi.iface.IAuthApiService;
import com.lge.lib.util.log.Logger;

/**
 * Keeps one binding to the service process and hands callers the binder proxy it receives. Call
 * initialize before query: bindService connects later, so query returns null until
 * onServiceConnected has stored the proxy. mService is volatile because the connection callbacks
 * run on the main thread while query may run on any thread.
 */
public class AuthApiClient {
    private static final String ACTION_BIND_SERVICE = "com.lge.jansky.authapi.action.BIND_SERVICE";

    private Context mContext;
    /**
     * True only when bindService accepted the request, so terminate unbinds only then and a second
     * terminate does nothing.
     */
    private boolean mBinding = false;
    private volatile IAuthApiService mService = null;

    public AuthApiClient(Context context) {
        mContext = context;
    }

    public void initialize() {
        Intent intent = new Intent(ACTION_BIND_SERVICE);
        intent.setPackage("com.lge.jansky.service");
        mBinding = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!mBinding) {
            Logger.E("Cannot bind to auth api service");
        }
    }

    public void terminate() {
        // Cleared before unbinding so a query during teardown fails fast instead of using a proxy
        // being released.
        mService = null;
        if (mBinding) {
            mBinding = false;
            mContext.unbindService(mConnection);
        }
    }

    public Bundle query(String status) {
        // Read once into a local so a disconnect on another thread cannot null it between the
        // check and the call.
        IAuthApiService service = mService;
        if (service == null) {
            Logger.E("Auth api service is not bound");
            return null;
        }

        try {
            return service.query(status);
        } catch (RemoteException e) {
            Logger.E(e);
            return null;
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.V("onServiceConnected (%s)", name);
            mService = IAuthApiService.Stub.asInterface(binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.V("onServiceDisconnected (%s)", name);
            // The connection stays registered, so if the service restarts onServiceConnected
            // stores a new proxy.
            mService = null;
        }
    };
}
