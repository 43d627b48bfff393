/*
 * Bound and started service that sets up the sync components when created, tears them down when
 * destroyed, and forwards sync requests to MsgSyncAgent. Requests arrive either as start commands
 * with a msgType extra or as calls on the IMsgSyncService binder. Each request is tagged with the
 * caller's id and queued on mThreadPool, so the agent work runs off the calling thread. Callbacks
 * registered through the binder go to MsgSyncCallback, keyed by the same caller id.
 */
package com.lge.jansky.msgsync;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.lge.jansky.msgsync.agent.MsgSyncAgent;
import com.lge.jansky.msgsync.iface.IMsgSyncService;
import com.lge.jansky.msgsync.iface.IMsgSyncServiceCallback;
import com.lge.jansky.msgsync.sync.CallHistorySync;
import com.lge.jansky.msgsync.sync.PushInfoUpdate;
import com.lge.jansky.msgsync.sync.RcsMessageSync;
import com.lge.jansky.msgsync.sync.VvmSync;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.ThreadPool;
import com.lge.lib.util.log.Logger;

public class MsgSyncService extends Service {

	private ThreadPool mThreadPool = null;
	private IMsgSyncService.Stub mBinder = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The pool is created before the binder and the agents, so every request posted through
		// onStartCommand or the binder finds it; onDestroy nulls it after destroying it.
		mThreadPool = ThreadPool.create("Message Sync Service", 1);
		mBinder = createServiceBinder();
		MsgSyncAgent.getInstance().initialize(this);
		CallHistorySync.getInstance().initialize(this);
		RcsMessageSync.getInstance().initialize(this);
		VvmSync.getInstance().initialize(this);
		PushInfoUpdate.getInstance().initialize(this);
		

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		RcsMessageSync.getInstance().terminate();
		CallHistorySync.getInstance().terminate();
		VvmSync.getInstance().terminate();
		MsgSyncAgent.getInstance().terminate();
		PushInfoUpdate.getInstance().terminate();		

		if (mThreadPool != null) {
			mThreadPool.destroy();
			mThreadPool = null;
		}
		mBinder = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			return START_NOT_STICKY;
		}

		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return START_NOT_STICKY;
		}

		// The caller id is read here, on the calling thread, and captured as final for the queued
		// task.
		final int clientId = AppUtil.getBinderCallerId(this);
		// Bundle.getInt returns 0 when the msgType extra is absent.
		final int msgType = bundle.getInt("msgType");
		mThreadPool.runOnWorkerThread(new Runnable() {
			@Override
			public void run() {
				MsgSyncAgent.getInstance().start(clientId, msgType);
			}
		});
		Logger.D("onStartCommand (finalMsgType=%s)", msgType);
		// START_NOT_STICKY means the system does not recreate the service to redeliver this
		// command if it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {		
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		Logger.D("onBind (action=%s)", action);
		// Only this action gets the binder; any other bind intent, or a null one, receives null
		// and no connection.
		if ("com.lge.jansky.msgsync.action.BIND_SERVICE".equals(action)) {
			return mBinder;
		}
		return null;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.D("onUnbind (%s)", intent.getAction());
		return super.onUnbind(intent);
	}

	private IMsgSyncService.Stub createServiceBinder() {
		return new IMsgSyncService.Stub() {

			private int getClientId() {
				Logger.D("Client: %s", AppUtil.getBinderCallerName(MsgSyncService.this));
				return AppUtil.getBinderCallerId(MsgSyncService.this);
			}

			@Override
			public boolean registerCallback(IMsgSyncServiceCallback callback) throws RemoteException {
				Logger.D("registerCallback");
				// Registering under the caller id lets onSyncStarted reach only this client later.
				return MsgSyncCallback.getInstance().register(callback, getClientId());
			}

			@Override
			public boolean unregisterCallback(IMsgSyncServiceCallback callback) throws RemoteException {
				Logger.D("unregisterCallback");
				return MsgSyncCallback.getInstance().unregister(callback);
			}

			@Override
			public void startSync(int msgType) throws RemoteException {
				Logger.D("startSync");
				final int finalMsgType = msgType;
				// The id is read before queuing because the task runs later on the pool's thread.
				final int clientId = getClientId();
				mThreadPool.runOnWorkerThread(new Runnable() {
					@Override
					public void run() {
						MsgSyncAgent.getInstance().start(clientId, finalMsgType);
					}
				});
			}

			@Override
			public void stopSync() throws RemoteException {
				Logger.D("stopSync");
				final int clientId = getClientId();
				mThreadPool.runOnWorkerThread(new Runnable() {
					@Override
					public void run() {
						MsgSyncAgent.getInstance().stop(clientId);
					}
				});
			}

			@Override
			public void purge(int msgType) throws RemoteException {
				Logger.D("purge");
				final int finalMsgType = msgType;
				mThreadPool.runOnWorkerThread(new Runnable() {
					@Override
					public void run() {
						MsgSyncAgent.getInstance().purge(finalMsgType);
					}
				});
			}

			@Override
			public void push(final String msg) throws RemoteException {
				Logger.D("push");
				mThreadPool.runOnWorkerThread(new Runnable() {
					@Override
					public void run() {
						MsgSyncAgent.getInstance().push(msg);
					}
				});
			}
		};
	}

}
