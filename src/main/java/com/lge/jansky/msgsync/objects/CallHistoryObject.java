package com.lge.jansky.msgsync.objects;

import java.io.Serializable;

/**
 * One call-history entry from the message store, as stored serialized in the sync table and sent
 * in lists to the call-log provider.
 */
public class CallHistoryObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public String mDate;
	public String mMessageContext;
	public String mFrom;
	public String mTo;
	public String mDirection;
	public String mCallDuration;
	public String mCallTimestamp;
	public String mParticipatingDevice;
	public String mCallType;
	public int mFlags;

	public String mObjectId;
	public int mObjectFlags;
	public long mLineId;
}
