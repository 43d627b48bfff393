/*
 * Binds to MsgSyncService with its BIND_SERVICE action and wraps IMsgSyncService. The service
 * only queues each request and returns, and reports sync progress and errors through the callback
 * this client registers once connected, which passes them on to the listeners set here.
 */
package com.lge.jansky.msgsync.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.lge.jansky.msgsync.iface.IMsgSyncService;
import com.lge.jansky.msgsync.iface.IMsgSyncServiceCallback;
import com.lge.lib.util.log.Logger;

public class MsgSyncClient {
	private static final String ACTION_BIND_SERVICE = "com.lge.jansky.msgsync.action.BIND_SERVICE";

	/**
	 * mBinding is true only after bindService returns true. terminate uses it so that it unbinds
	 * just once, and never unbinds a connection that was not bound.
	 */
	private Context mContext;
	private boolean mBinding = false;
	/**
	 * Volatile because the ServiceConnection callbacks set it while other threads may call push,
	 * purge or isBounded. Each of those copies it to a local before use, so it cannot turn null
	 * between the check and the call.
	 */
	private volatile IMsgSyncService mService = null;

	private MsgSyncClientListener.OnConnectionChangedListener mConnectionListener = null;
	private MsgSyncClientListener.OnSyncStatusListener mSyncStatusListener = null;
	private MsgSyncClientListener.OnErrorListener mErrorListener = null;

	public MsgSyncClient(Context context) {
		mContext = context;
	}

	public void setOnConnectionChangedListener(MsgSyncClientListener.OnConnectionChangedListener l) {
		mConnectionListener = l;
	}

	public void setOnSyncStatusListener(MsgSyncClientListener.OnSyncStatusListener l) {
		mSyncStatusListener = l;
	}

	public void setOnErrorListener(MsgSyncClientListener.OnErrorListener l) {
		mErrorListener = l;
	}

	/**
	 * bindService returning true only means the bind was accepted. mService stays null until
	 * onServiceConnected runs later, so a push made right after initialize is logged and dropped.
	 * setPackage makes the intent explicit to com.lge.jansky.service.
	 */
	public void initialize() {
		Intent intent = new Intent(ACTION_BIND_SERVICE);
		intent.setPackage("com.lge.jansky.service");
		mBinding = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
		if (!mBinding) {
			Logger.E("Cannot bind to message sync service");
		}
	}

	/**
	 * Clears mService first, so concurrent push or purge calls fall into the not-bound branch. It
	 * then unregisters the same mCallback instance before unbinding. The connection listener is
	 * not told, because Android does not call onServiceDisconnected on unbindService.
	 */
	public void terminate() {
		IMsgSyncService service = mService;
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
	}

	public boolean isBounded() {
		return mService != null;
	}

	/**
	 * Returns once the service has queued msg. Progress and failures arrive later through
	 * mCallback. A RemoteException is logged, not rethrown, so the caller cannot tell that the
	 * message was lost.
	 */
	public void push(String msg) {
		IMsgSyncService service = mService;
		if (service == null) {
			Logger.E("Message sync service is not bound");
			return;
		}
		try {
			service.push(msg);
		} catch (RemoteException e) {
			Logger.E(e);
		}
	}

	/**
	 * Behaves like push: a null service or a RemoteException drops the request after logging.
	 */
	public void purge(int msgType) {
		IMsgSyncService service = mService;
		if (service == null) {
			Logger.E("Message sync service is not bound");
			return;
		}
		try {
			service.purge(msgType);
		} catch (RemoteException e) {
			Logger.E(e);
		}
	}

	private final ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Logger.V("onServiceConnected (%s)", name);
			// Registers the callback before publishing mService. If registration throws, mService
			// is still set, so requests go through but no sync progress or error events reach the
			// listeners.
			IMsgSyncService service = IMsgSyncService.Stub.asInterface(binder);
			try {
				service.registerCallback(mCallback);
			} catch (RemoteException e) {
				Logger.E(e);
			}
			// Set before the listener runs, since it may check isBounded
			mService = service;

			if (mConnectionListener != null) {
				// The second argument is the service component's package name, not a reason.
				mConnectionListener.onConnectionChanged(true, name.getPackageName());
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.V("onServiceDisconnected (%s)", name);
			// The binding stays in place after the service dies. Android calls onServiceConnected
			// again when the service restarts, and that re-registers mCallback and sets mService.
			mService = null;

			if (mConnectionListener != null) {
				mConnectionListener.onConnectionChanged(false, name.getPackageName());
			}
		}
	};

	/**
	 * One instance is kept so that unregisterCallback in terminate passes the same binder
	 * registered in onServiceConnected. Each method passes its event on unchanged, and drops it
	 * when no listener is set.
	 */
	private final IMsgSyncServiceCallback.Stub mCallback = new IMsgSyncServiceCallback.Stub() {
		@Override
		public void onSyncStarted() {
			if (mSyncStatusListener != null) {
				mSyncStatusListener.onSyncStarted();
			}
		}

		@Override
		public void onSyncUpdated(int type, int count) {
			if (mSyncStatusListener != null) {
				mSyncStatusListener.onSyncUpdated(type, count);
			}
		}

		@Override
		public void onSyncCompleted() {
			if (mSyncStatusListener != null) {
				mSyncStatusListener.onSyncCompleted();
			}
		}

		@Override
		public void onError(int errorCode, String msg) {
			// errorCode is forwarded as a plain int. MsgSyncClientError lists values that may
			// arrive here.
			if (mErrorListener != null) {
				mErrorListener.onError(errorCode, msg);
			}
		}
	};
}
