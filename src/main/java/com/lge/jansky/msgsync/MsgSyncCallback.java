/*
 * Process-wide registry of remote IMsgSyncServiceCallback clients, each registered with its client
 * id as the cookie. A notification first copies the live callbacks into a list inside one
 * beginBroadcast/finishBroadcast pair and then calls them outside it. Sync start goes only to the
 * matching client, while updates, completion and errors go to every client. A RemoteException from
 * one client is logged and the loop moves on to the rest.
 */
package com.lge.jansky.msgsync;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import com.lge.jansky.msgsync.iface.IMsgSyncServiceCallback;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;

public class MsgSyncCallback {

	private RemoteCallbackList<IMsgSyncServiceCallback> mCallbacks = null;
	private static MsgSyncCallback sMsgSyncCallback = null;

	private MsgSyncCallback() {
		mCallbacks = new RemoteCallbackList<IMsgSyncServiceCallback>();
	}

	public static synchronized MsgSyncCallback getInstance() {
		if (sMsgSyncCallback == null) {
			sMsgSyncCallback = new MsgSyncCallback();
		}
		return sMsgSyncCallback;
	}

	public boolean register(IMsgSyncServiceCallback callback, int clientId) {
		if (callback != null) {
			// The client id is stored as the cookie and later matched in getCallbacks; a null
			// callback is refused with false.
			return mCallbacks.register(callback, clientId);
		}
		return false;
	}

	public boolean unregister(IMsgSyncServiceCallback callback) {
		if (callback != null) {
			return mCallbacks.unregister(callback);
		}
		return false;
	}

	public synchronized int getClientCount() {
		// beginBroadcast must always be paired with finishBroadcast, and synchronized keeps this
		// from overlapping the broadcast in getCallbacks, since RemoteCallbackList does not allow
		// two at once.
		int count = mCallbacks.beginBroadcast();
		mCallbacks.finishBroadcast();
		return count;
	}

	public void onSyncStarted(int clientId) {
		ArrayList<IMsgSyncServiceCallback> callbacks = getCallbacks(clientId);
		for (IMsgSyncServiceCallback callback : callbacks) {
			try {
				callback.onSyncStarted();
			} catch (RemoteException e) {
				Logger.E(e);
			}
		}
	}

	public void onSyncUpdated(int type, int count) {
		ArrayList<IMsgSyncServiceCallback> callbacks = getCallbacks(0);
		for (IMsgSyncServiceCallback callback : callbacks) {
			try {
				callback.onSyncUpdated(type, count);
			} catch (RemoteException e) {
				Logger.E(e);
			}
		}
	}

	public void onSyncCompleted() {
		ArrayList<IMsgSyncServiceCallback> callbacks = getCallbacks(0);
		for (IMsgSyncServiceCallback callback : callbacks) {
			try {
				callback.onSyncCompleted();
			} catch (RemoteException e) {
				Logger.E(e);
			}
		}
	}

	public void onError(int errorCode, String msg) {
		ArrayList<IMsgSyncServiceCallback> callbacks = getCallbacks(0);
		for (IMsgSyncServiceCallback callback : callbacks) {
			try {
				callback.onError(errorCode, msg);
			} catch (RemoteException e) {
				Logger.E(e);
			}
		}
	}

	private synchronized ArrayList<IMsgSyncServiceCallback> getCallbacks(int clientId) {
		ArrayList<IMsgSyncServiceCallback> set = null;
		try {
			set = new ArrayList<IMsgSyncServiceCallback>();

			int count = mCallbacks.beginBroadcast();
			// A positive id keeps only callbacks whose cookie equals it, so id 1003 keeps just the
			// entries registered by that caller; zero or a negative id returns all of them.
			if (clientId > 0) {
				for (int i = 0; i < count; i++) {
					if (clientId == (Integer) mCallbacks.getBroadcastCookie(i)) {
						set.add(mCallbacks.getBroadcastItem(i));
					}
				}
			} else {
				for (int i = 0; i < count; i++) {
					set.add(mCallbacks.getBroadcastItem(i));
				}
			}
		} finally {
			if (mCallbacks != null) {
				mCallbacks.finishBroadcast();
			}
		}
		return set;
	}

}
