package com.lge.jansky.msgsync.objects;

import java.io.Serializable;

/**
 * One RCS message from the message store, as stored serialized in the sync table.
 */
public class RcsMessageObject implements Serializable {
	private static final long serialVersionUID = 1L;

	public long mDate;
	public String mAssertedService;
	public String mFrom;
	public String mTo;
	public String mConversationId;
	public String mContributionId;
	public String mDirection;
	public String mMessageId;
	public String mCharset;
	public String mContentTransferEncoding;
	public String mTextContent;
	public String mContentType;
	public String mSubject;
	public int mFlags;

	public String mObjectId;
	public int mObjectFlags;
	public long mLineId;
	public boolean mIsPush;
}
