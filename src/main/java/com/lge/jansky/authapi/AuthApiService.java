/*
 * Bound service that exposes IAuthApiService only to clients binding with the action
 * "com.lge.jansky.authapi.action.BIND_SERVICE". Each binder method wraps the matching CNSClient
 * singleton call in a Callable and submits it to a single-thread executor. It then blocks until
 * the call finishes, so calls arriving on several binder threads run one at a time in submission
 * order. Any failure reaches the client as a null Bundle.
 */
package com.lge.jansky.authapi;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.lge.jansky.authapi.iface.IAuthApiService;
import com.lge.lib.cns.CNSClient;
import com.lge.lib.util.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class AuthApiService extends Service {

    private IAuthApiService.Stub mBinder;
    private ExecutorService mExecutor;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.V("");

        mBinder = new AuthApiBinder();
        // One thread means CNSClient initiate, authorize, query and cancel never overlap. A cancel
        // therefore waits behind any call already queued.
        mExecutor = Executors.newFixedThreadPool(1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.V("");

        mBinder = null;
        // shutdown lets queued tasks finish but refuses new submissions.
        mExecutor.shutdown();
    }

    @Override
    public IBinder onBind(Intent intent) {
        String action = null;

        if (intent != null) {
            action = intent.getAction();
        }

        Logger.D("onBind (action=%s)", action);

        // Any other action, or a null intent, returns null, so that bind yields no interface.
        if ("com.lge.jansky.authapi.action.BIND_SERVICE".equals(action)) {
            return mBinder;
        } else {
            return null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.D("onUnbind (%s)", intent.getAction());
        return super.onUnbind(intent);
    }

    private class AuthApiBinder extends IAuthApiService.Stub {

        @Override
        public Bundle initiate() {
            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    return CNSClient.getInstance().initiate();
                }
            };

            return submitCallable(apiCallable);
        }

        @Override
        public Bundle authorize(final String osToken) {
            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    return CNSClient.getInstance().authorize(osToken);
                }
            };

            return submitCallable(apiCallable);
        }

        @Override
        public Bundle query(final String osToken) {
            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    return CNSClient.getInstance().query(osToken);
                }
            };

            return submitCallable(apiCallable);
        }

        @Override
        public Bundle cancel(final String osToken) {
            Callable<Bundle> apiCallable = new Callable<Bundle>() {
                @Override
                public Bundle call() {
                    return CNSClient.getInstance().cancel(osToken);
                }
            };

            return submitCallable(apiCallable);
        }

        /**
         * Blocks the calling binder thread until the task completes. An exception from get is
         * logged and null is returned, so a null result stands for either a failed call or a null
         * Bundle from CNSClient.
         */
        private Bundle submitCallable(Callable apiCallable) {
            Future<Bundle> executorFuture = mExecutor.submit(apiCallable);
            Bundle ret = null;

            try {
                ret = executorFuture.get();
            } catch (Exception e) {
                Logger.E(e);
            }

            return ret;
        }
    }
}
