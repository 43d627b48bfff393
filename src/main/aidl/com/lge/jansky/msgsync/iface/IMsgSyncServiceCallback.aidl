package com.lge.jansky.msgsync.iface;

interface IMsgSyncServiceCallback {
	void onSyncStarted();
	void onSyncUpdated(int type, int count);
	void onSyncCompleted();
	void onError(int errorCode, String msg);
}
