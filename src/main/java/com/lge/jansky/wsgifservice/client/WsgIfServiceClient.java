/*
 * Binds to WsgIfService with its BIND_SERVICE action and wraps IWsgIfService. The service blocks
 * each call until the server answers, so requests are sent from this client's own worker thread
 * and their result is handed to the listener given with the request. Requests made before the
 * service is connected wait and are sent once it is.
 */
package com.lge.jansky.wsgifservice.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.lge.jansky.wsgifservice.iface.IWsgIfService;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class WsgIfServiceClient {
    /**
     * The intent also gets setPackage, since bindService requires an explicit intent.
     */
    private static final String ACTION_BIND_SERVICE = "com.lge.jansky.wsgifservice.action.BIND_SERVICE";

    private Context mContext;
    /**
     * Guarded by this object's monitor. It is null before onServiceConnected and after
     * onServiceDisconnected, and send uses it to decide between queuing and dispatching.
     */
    private IWsgIfService mService = null;
    private final List<Request> mPendingRequests = new ArrayList<>();
    /**
     * There is one worker thread, so requests run one at a time in submission order, and a
     * blocking call delays the ones after it.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public WsgIfServiceClient(Context context) {
        mContext = context;
    }

    public void initialize() {
        Intent intent = new Intent(ACTION_BIND_SERVICE);
        intent.setPackage("com.lge.jansky.service");
        // On false no connection callback follows, so requests keep waiting in mPendingRequests.
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            Logger.E("Cannot bind to WSG interface service");
        }
    }

    public void addHuntGroup(final String assertedMsisdn, final String simMsisdn, final String oldSimMsisdn,
            final String code, final WsgIfServiceClientListener.AddHuntGroupListener l) {
        // The lambda runs on the worker thread, so the listener is called there.
        send(service -> {
            Bundle result = null;
            try {
                // A RemoteException, including a dead binder after a disconnect, leaves result
                // null, which is reported as no response.
                result = service.addHuntGroup(assertedMsisdn, simMsisdn, oldSimMsisdn, code);
            } catch (RemoteException e) {
                Logger.E(e);
            }

            if (l == null) {
                return;
            }
            // No bundle means the request got no response
            if (result == null) {
                l.onFinish(1, -1, assertedMsisdn);
            } else {
                // Bundle.getInt gives 0 for a missing key, so a bundle without "result" reads as
                // done.
                l.onFinish(result.getInt("result"), result.getInt("statuscode", -1), assertedMsisdn);
            }
        });
    }

    private interface Request {
        void send(IWsgIfService service);
    }

    /**
     * Synchronized with the connection callbacks so that no request is queued after the pending
     * list is flushed; the local copy makes the task use the binder present at submission.
     */
    private synchronized void send(Request request) {
        if (mService == null) {
            mPendingRequests.add(request);
        } else {
            final IWsgIfService service = mService;
            mExecutor.execute(() -> request.send(service));
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Logger.V("onServiceConnected (%s)", name);
            synchronized (WsgIfServiceClient.this) {
                mService = IWsgIfService.Stub.asInterface(binder);
                // This reentrant send runs under the same lock with mService now set, so the
                // queued requests reach the executor in their original order before the list is
                // cleared.
                for (Request request : mPendingRequests) {
                    send(request);
                }
                mPendingRequests.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.V("onServiceDisconnected (%s)", name);
            synchronized (WsgIfServiceClient.this) {
                // Requests from now on queue until the binding reconnects.
                mService = null;
            }
        }
    };
}
