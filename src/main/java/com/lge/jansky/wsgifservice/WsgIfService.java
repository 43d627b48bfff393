/*
 * Bound Android service that exposes WSGClient operations through the IWsgIfService binder. Each
 * binder method wraps its WSGClient call in a Callable and passes it to submitCallable.
 * submitCallable runs the call on a single-thread executor and blocks the calling binder thread
 * until the Bundle is ready, so requests from all clients run one at a time in submission order.
 * onCreate creates the binder and executor, and onDestroy releases them.
 */
package com.lge.jansky.wsgifservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.lge.jansky.wsgifservice.iface.IWsgIfService;
import com.lge.lib.util.log.Logger;
import com.lge.lib.wsg.WSGClient;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class WsgIfService extends Service {

    private IWsgIfService.Stub mBinder;
    /**
     * The pool has exactly one thread, so WSGClient calls submitted here never overlap, and a slow
     * call delays every request queued behind it.
     */
    private ExecutorService mExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.D("onCreate");

        mBinder = new WsgIfServiceBinder(WsgIfService.this);

        mExecutor = Executors.newFixedThreadPool(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.D("onDestroy");

        mBinder = null;

        // shutdown lets requests already queued finish but refuses new ones; a submit after this
        // throws from mExecutor.submit, which sits outside submitCallable's try block.
        mExecutor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = (intent != null) ? intent.getAction() : null;
        Logger.D("onBind (action=%s)", action);

        // The binder is returned only for an intent with exactly this action; a null intent or any
        // other action returns null, so that bind gives the client no interface.
        return "com.lge.jansky.wsgifservice.action.BIND_SERVICE".equals(action) ? mBinder : null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.D("onUnbind (%s)", intent.getAction());
        return super.onUnbind(intent);
    }

    /**
     * A non-static inner class, so submitCallable can reach the enclosing service's mExecutor; the
     * context passed in is the service itself.
     */
    private class WsgIfServiceBinder extends IWsgIfService.Stub {
        private Context mContext;

        public WsgIfServiceBinder(Context context) {
            mContext = context;
        }

        @Override
        public Bundle getTrn(final String msisdn, final String telephonyPayload, final String pidfLo, final long timeout)
                throws RemoteException {
            Logger.D("getTrn");

            // The parameters are final so the anonymous Callable can capture them; call runs later
            // on the executor thread, not on the binder thread.
            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    return WSGClient.getInstance().getTrn(msisdn, telephonyPayload, pidfLo, timeout);
                }
            };
            // Blocks until WSGClient returns; timeout is only handed to WSGClient, and
            // submitCallable itself waits without any limit.
            return submitCallable(apiCallable);
        }

        @Override
        public Bundle addHuntGroup(final String assertedMsisdn, final String simMsisdn, final String oldSimMsisdn,
                final String code) throws RemoteException {
            Logger.D("addHuntGroup");

            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    return WSGClient.getInstance().addHuntGroup(assertedMsisdn, simMsisdn, oldSimMsisdn, code);
                }
            };
            return submitCallable(apiCallable);
        }

        @Override
        public Bundle addHuntGroups(final String[] assertedMsisdns, final String simMsisdn, final String oldSimMsisdn,
                final String pin) throws RemoteException {
            Logger.D("addHuntGroups");

            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    // The array reference is captured as received and read later on the executor
                    // thread.
                    return WSGClient.getInstance().addHuntGroups(assertedMsisdns, simMsisdn, oldSimMsisdn, pin);
                }
            };
            return submitCallable(apiCallable);
        }

        @Override
        public Bundle remHuntGroup(final String assertedMsisdn, final String simMsisdn) throws RemoteException {
            Logger.D("remHuntGroup");

            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    return WSGClient.getInstance().remHuntGroup(assertedMsisdn, simMsisdn);
                }
            };
            return submitCallable(apiCallable);
        }

        @Override
        public Bundle remSimFromAllHuntGroups(final String simMsisdn) throws RemoteException {
            Logger.D("remSimFromAllHuntGroups");

            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    return WSGClient.getInstance().remSimFromAllHuntGroups(simMsisdn);
                }
            };
            return submitCallable(apiCallable);
        }

        @Override
        public Bundle getE911Address(final String msisdn) {
            Logger.D("getE911Address");

            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    return WSGClient.getInstance().getE911Address(msisdn);
                }
            };
            return submitCallable(apiCallable);
        }

        @Override
        public Bundle getArchivedMessage(final String msisdn, final String objectId) throws RemoteException {
            Logger.D("getArchivedMessage");

            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    return WSGClient.getInstance().getArchivedMessage(msisdn, objectId);
                }
            };
            return submitCallable(apiCallable);
        }

        @Override
        public Bundle getBansAndLines(final String tmoId) throws RemoteException {
            Logger.D("getBansAndLines");

            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    return WSGClient.getInstance().getBansAndLines(tmoId);
                }
            };
            return submitCallable(apiCallable);
        }

        /**
         * Takes a raw Callable, hence the unchecked assignment to Future<Bundle>. future.get waits
         * with no timeout. An exception thrown by the WSGClient call arrives wrapped from get, is
         * logged, and becomes a null return, so a caller cannot tell a failure from a null Bundle.
         */
        private Bundle submitCallable(Callable apiCallable) {
            @SuppressWarnings("unchecked")
            Future<Bundle> future = mExecutor.submit(apiCallable);

            try {
                return future.get();
            } catch (Exception e) {
                Logger.E(e);
            }
            return null;
        }
    }
}
