/*
 * Relays connection-manager events to remote clients: login, logout and line activation progress,
 * plus E911 address updates. Only callbacks registered in a RemoteCallbackList with one client id
 * as their cookie receive them. Each public method first takes a snapshot array from getCallback,
 * which opens and closes the broadcast, and then invokes the same event on every callback in it.
 * The list is held through a SoftReference; once that is cleared, no callbacks are found and
 * events go nowhere.
 */
package com.lge.jansky.connmngr;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lge.jansky.connmngr.iface.IConnMngrServiceCallback;
import com.lge.lib.util.log.Logger;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class ConnMngrCallback {
    private SoftReference<RemoteCallbackList> mReferCallbacks;
    /**
     * Compared against each callback's registration cookie to pick which remote clients receive
     * events.
     */
    private int clientId = 0;

    public ConnMngrCallback(RemoteCallbackList p_callbacks, int clientId) {
        this.mReferCallbacks = new SoftReference<RemoteCallbackList>(p_callbacks);
        this.clientId = clientId;
    }

    public void onProgressLogin(int progress, int error) {
        Logger.V("progress(%d) error(%d)", progress, error);

        try {
            // A RemoteException from one callback ends the loop, so later callbacks miss this
            // event. The exception is logged and not rethrown, and every event method behaves the
            // same way.
            for (IConnMngrServiceCallback callback : getCallback(clientId)) {
                callback.onProgressLogin(progress, error);
            }
        } catch (RemoteException e) {
            Logger.E(e);
        }
    }

    public void onProgressLogout(int progress, int error) {
        Logger.V("progress(%d) error(%d)", progress, error);

        try {
            for (IConnMngrServiceCallback callback : getCallback(clientId)) {
                callback.onProgressLogout(progress, error);
            }
        } catch (RemoteException e) {
            Logger.E(e);
        }
    }

    public void onProgressActivateLine(int progress, int error) {
        Logger.V("progress(%d) error(%d)", progress, error);

        try {
            for (IConnMngrServiceCallback callback : getCallback(clientId)) {
                callback.onProgressActivateLine(progress, error);
            }
        } catch (RemoteException e) {
            Logger.E(e);
        }
    }

    public void onProgressDeactivateLine(int progress, int error) {
        Logger.V("progress(%d) error(%d)", progress, error);

        try {
            for (IConnMngrServiceCallback callback : getCallback(clientId)) {
                callback.onProgressDeactivateLine(progress, error);
            }
        } catch (RemoteException e) {
            Logger.E(e);
        }
    }

    public void onUpdateE911AddressForLogin(String serverUrl, String serverData) {
        Logger.D("serverUrl(%s) serverData(%s)", serverUrl, serverData);

        try {
            for (IConnMngrServiceCallback callback : getCallback(clientId)) {
                callback.onUpdateE911AddressForLogin(serverUrl, serverData);
            }
        } catch (RemoteException e) {
            Logger.E(e);
        }
    }

    public void onUpdateE911AddressForActivateLine(String serverUrl, String serverData) {
        Logger.D("serverUrl(%s) serverData(%s)", serverUrl, serverData);

        try {
            for (IConnMngrServiceCallback callback : getCallback(clientId)) {
                callback.onUpdateE911AddressForActivateLine(serverUrl, serverData);
            }
        } catch (RemoteException e) {
            Logger.E(e);
        }
    }

    // Collects the registered callbacks whose cookie matches the given client id
    private IConnMngrServiceCallback[] getCallback(int cookie) {
        // Null when the soft reference has been cleared. callbackSize then stays 0, the loop is
        // skipped, and an empty array is returned.
        RemoteCallbackList<IConnMngrServiceCallback> callbacks = mReferCallbacks.get();
        int callbackSize = 0;

        if (callbacks != null) {
            // Every beginBroadcast must be matched by finishBroadcast before another broadcast can
            // begin. The finally block guarantees that even if the loop throws.
            callbackSize = callbacks.beginBroadcast();
        }

        try {
            List<IConnMngrServiceCallback> validBroadcastItems =
                    new ArrayList<IConnMngrServiceCallback>();
            for (int i = 0; i < callbackSize; i++) {
                // For example, with cookies 1, 2 and 1 at indices 0 to 2 and clientId 1, the items
                // at indices 0 and 2 are returned.
                if (cookie == (Integer) callbacks.getBroadcastCookie(i)
                        && callbacks.getBroadcastItem(i) != null) {
                    validBroadcastItems.add(callbacks.getBroadcastItem(i));
                }
            }

            // The array is built while the broadcast is open, but the callers invoke the callbacks
            // only after finishBroadcast has run. The list is therefore released before any remote
            // call is made.
            return validBroadcastItems.toArray(new IConnMngrServiceCallback[0]);
        } finally {
            if (callbacks != null) {
                callbacks.finishBroadcast();
            }
        }
    }
}
