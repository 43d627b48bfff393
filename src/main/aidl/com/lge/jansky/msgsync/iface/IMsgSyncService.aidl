package com.lge.jansky.msgsync.iface;

import com.lge.jansky.msgsync.iface.IMsgSyncServiceCallback;

interface IMsgSyncService {
	boolean registerCallback(IMsgSyncServiceCallback callback);
	boolean unregisterCallback(IMsgSyncServiceCallback callback);
	void startSync(int msgType);
	void stopSync();
	void purge(int msgType);
	void push(String msg);
}
