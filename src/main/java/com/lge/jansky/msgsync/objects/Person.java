/*
 * Mutable holder for one row of the RCS person table, filled through its setters and read back
 * through its getters. The flag-like fields keep the table's int values rather than booleans, so
 * callers compare them to numbers themselves.
 */
package com.lge.jansky.msgsync.objects;

/**
 * A row of the RCS person table.
 */
public class Person {
	private String mRemoteUserUri;
	private String mAliasName;
	/**
	 * Kept as the raw int from the table, so any value other than the one a caller tests for is
	 * not interpreted here.
	 */
	private int mIsBlocked;
	private int mIsMimUser;
	private int mPresenceId;
	private long mBlockedTimeStamp;
	private String mPhoneContext;
	private String mDisplayName;

	public String getRemoteUserUri() {
		return mRemoteUserUri;
	}

	public void setRemoteUserUri(String remoteUserUri) {
		mRemoteUserUri = remoteUserUri;
	}

	public String getAliasName() {
		return mAliasName;
	}

	public void setAliasName(String aliasName) {
		mAliasName = aliasName;
	}

	public int getIsBlocked() {
		return mIsBlocked;
	}

	public void setIsBlocked(int isBlocked) {
		mIsBlocked = isBlocked;
	}

	public int getIsMimUser() {
		return mIsMimUser;
	}

	public void setIsMimUser(int isMimUser) {
		mIsMimUser = isMimUser;
	}

	public int getPresenceId() {
		return mPresenceId;
	}

	public void setPresenceId(int presenceId) {
		mPresenceId = presenceId;
	}

	public long getBlockedTimeStamp() {
		return mBlockedTimeStamp;
	}

	public void setBlockedTimeStamp(long blockedTimeStamp) {
		mBlockedTimeStamp = blockedTimeStamp;
	}

	public String getPhoneContext() {
		return mPhoneContext;
	}

	public void setPhoneContext(String phoneContext) {
		mPhoneContext = phoneContext;
	}

	public void setDisplayName(String displayName) {
		mDisplayName = displayName;
	}
}
