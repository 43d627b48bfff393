package com.lge.jansky.msgsync.client;

/**
 * Error codes reported to MsgSyncClientListener.OnErrorListener. The codes shared with
 * NMSException keep its values, since NMS errors are reported through the same listener.
 */
public enum MsgSyncClientError {
	ERROR_INTERNAL_ERROR(2),
	ERROR_NETWORK_FAILURE(3),
	ERROR_TOKEN_EXPIRED(7),
	ERROR_NOT_ACTIVE_LINE(8);

	private final int mValue;

	MsgSyncClientError(int value) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}
}
