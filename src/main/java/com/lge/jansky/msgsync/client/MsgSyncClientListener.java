/*
 * Listener interfaces that MsgSyncClient calls: connection changes from its ServiceConnection, and
 * sync progress and errors relayed from the service callback.
 */
package com.lge.jansky.msgsync.client;

public class MsgSyncClientListener {

	public interface OnConnectionChangedListener {
		/**
		 * MsgSyncClient passes the service's package name as reason.
		 */
		void onConnectionChanged(boolean connected, String reason);
	}

	public interface OnSyncStatusListener {
		void onSyncStarted();

		void onSyncUpdated(int msgType, int msgCount);

		void onSyncCompleted();
	}

	public interface OnErrorListener {
		void onError(int err, String description);
	}
}
