/*
 * Binds to ConnMngrService with its BIND_SERVICE action and wraps IConnMngrService for the app's
 * own callers. The short calls (refreshServiceProvision, refreshSit, ...) block and return the
 * service's ConnMngrResult, or null while the service is not bound or the call fails. Logout and
 * line (de)activation run the whole server sequence inside the binder call, so they are sent from
 * this client's own worker thread and their result comes back to the listener given with the
 * request, through the callback this client registers once connected.
 */
package com.lge.jansky.connmngr.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lge.jansky.connmngr.error.ConnMngrException;
import com.lge.jansky.connmngr.iface.ConnMngrResult;
import com.lge.jansky.connmngr.iface.IConnMngrService;
import com.lge.jansky.connmngr.iface.IConnMngrServiceCallback;
import com.lge.lib.util.log.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnMngrClient {
    private static final String ACTION_BIND_SERVICE = "com.lge.jansky.connmngr.action.BIND_SERVICE";

    private Context mContext;
    private boolean mBinding = false;
    private volatile IConnMngrService mService = null;
    private ConnMngrClientListener.OnConnectionChangedListener mConnectionListener = null;

    /**
     * The listener of the request in progress. Every client of this process registers under the
     * same caller id, so each one sees every event; an event goes only to a listener this client
     * is waiting on, and the listener is dropped once its result has been delivered.
     */
    private volatile ConnMngrClientListener.LogoutProgressListener mLogoutListener = null;
    private volatile ConnMngrClientListener.ActivateLineProgressListener mActivateLineListener = null;
    private volatile ConnMngrClientListener.DeactivateLineProgressListener mDeactivateLineListener = null;

    private ExecutorService mExecutor = null;
    private final ClientCallback mCallback = new ClientCallback();

    public ConnMngrClient(Context context) {
        mContext = context;
    }

    public void initialize(ConnMngrClientListener.OnConnectionChangedListener l) {
        mConnectionListener = l;
        mExecutor = Executors.newSingleThreadExecutor();

        Intent intent = new Intent(ACTION_BIND_SERVICE);
        intent.setPackage("com.lge.jansky.service");
        mBinding = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        if (!mBinding) {
            Logger.E("Cannot bind to connection manager");
        }
    }

    public void terminate() {
        IConnMngrService service = mService;
        mService = null;
        if (service != null) {
            try {
                service.unregisterCallback(mCallback);
            } catch (RemoteException e) {
                Logger.E(e);
            }
        }

        if (mBinding) {
            mBinding = false;
            mContext.unbindService(mConnection);
        }
        mExecutor.shutdown();
    }

    public void logout(final ConnMngrClientListener.LogoutProgressListener l) {
        mExecutor.execute(() -> {
            mLogoutListener = l;
            if (call(service -> { service.logout(); return true; }) == null) {
                ConnMngrException e = ConnMngrException.getGenericException();
                mCallback.onProgressLogout(e.getProgress(), e.getErrorCode());
            }
        });
    }

    public void activatePrimaryLine(final ConnMngrClientListener.ActivateLineProgressListener l) {
        mExecutor.execute(() -> {
            mActivateLineListener = l;
            if (call(service -> { service.activatePrimaryLine(); return true; }) == null) {
                ConnMngrException e = ConnMngrException.getGenericException();
                mCallback.onProgressActivateLine(e.getProgress(), e.getErrorCode());
            }
        });
    }

    public void deactivateLine(final long msisdn64, final boolean requestImsReg,
            final ConnMngrClientListener.DeactivateLineProgressListener l) {
        mExecutor.execute(() -> {
            mDeactivateLineListener = l;
            if (call(service -> { service.deactivateLine(msisdn64, requestImsReg); return true; }) == null) {
                ConnMngrException e = ConnMngrException.getGenericException();
                mCallback.onProgressDeactivateLine(e.getProgress(), e.getErrorCode());
            }
        });
    }

    public ConnMngrResult refreshServiceProvision() {
        return call(service -> service.refreshServiceProvision());
    }

    public ConnMngrResult refreshSit(long msisdn64) {
        return call(service -> service.refreshSit(msisdn64));
    }

    public ConnMngrResult retrieveDeviceConfig() {
        return call(service -> service.retrieveDeviceConfig());
    }

    public ConnMngrResult registerPushToken(long msisdn64) {
        return call(service -> service.registerPushToken(msisdn64));
    }

    public ConnMngrResult setDeviceName(String deviceName) {
        return call(service -> service.setDeviceName(deviceName));
    }

    private interface ServiceCall<T> {
        T call(IConnMngrService service) throws RemoteException;
    }

    // Null when the service is not bound or the call fails
    private <T> T call(ServiceCall<T> serviceCall) {
        IConnMngrService service = mService;
        if (service == null) {
            Logger.E("Connection manager is not bound");
            return null;
        }

        try {
            return serviceCall.call(service);
        } catch (RemoteException e) {
            Logger.E(e);
            return null;
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.V("onServiceConnected (%s)", name);
            IConnMngrService service = IConnMngrService.Stub.asInterface(binder);
            // Registered before any request can be sent, since the service reports each result
            // before its call returns.
            try {
                service.registerCallback(mCallback);
            } catch (RemoteException e) {
                Logger.E(e);
            }
            mService = service;

            if (mConnectionListener != null) {
                mConnectionListener.onConnectionChanged(true, name.getPackageName());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.V("onServiceDisconnected (%s)", name);
            mService = null;

            if (mConnectionListener != null) {
                mConnectionListener.onConnectionChanged(false, name.getPackageName());
            }
        }
    };

    private class ClientCallback extends IConnMngrServiceCallback.Stub {
        @Override
        public void onProgressLogin(int progress, int error) {
            // login is not offered by this client
        }

        @Override
        public void onUpdateE911AddressForLogin(String serverUrl, String serverData) {
            // login is not offered by this client
        }

        @Override
        public void onProgressLogout(int progress, int error) {
            ConnMngrClientListener.LogoutProgressListener l = mLogoutListener;
            mLogoutListener = null;
            if (l != null) {
                l.onProgress(progress, error);
            }
        }

        @Override
        public void onProgressActivateLine(int progress, int error) {
            ConnMngrClientListener.ActivateLineProgressListener l = mActivateLineListener;
            mActivateLineListener = null;
            if (l != null) {
                l.onProgress(progress, error);
            }
        }

        @Override
        public void onUpdateE911AddressForActivateLine(String serverUrl, String serverData) {
            ConnMngrClientListener.ActivateLineProgressListener l = mActivateLineListener;
            mActivateLineListener = null;
            if (l != null) {
                l.onUpdateE911Address(serverUrl, serverData);
            }
        }

        @Override
        public void onProgressDeactivateLine(int progress, int error) {
            ConnMngrClientListener.DeactivateLineProgressListener l = mDeactivateLineListener;
            mDeactivateLineListener = null;
            if (l != null) {
                l.onProgress(progress, error);
            }
        }
    }
}
