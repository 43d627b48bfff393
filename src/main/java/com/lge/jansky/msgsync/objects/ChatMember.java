/*
 * Holds one membership of a person in a chat thread as plain fields with getters and setters. The
 * uri is copied from the Person at construction and kept in its own field.
 */
package com.lge.jansky.msgsync.objects;

/**
 * A row of the RCS member table: one person in one chat thread.
 */
public class ChatMember {
	private long mChatId;
	private String mRemoteUserUri;
	private Person mMember;
	private int mJoinStatus;
	private long mMemberUpdatedOn;
	private int mIsDeleted;
	private int mAvailable;

	/**
	 * Leaves every field zero or null.
	 */
	public ChatMember() {
	}

	// chatId is the thread id as text; the member's uri is taken from the person
	public ChatMember(String chatId, Person person, long updatedTime) {
		// parseLong throws NumberFormatException on null or non-numeric text. Leading zeros are
		// lost: "007" becomes 7, and getChatIdStr then returns "7".
		mChatId = Long.parseLong(chatId);
		mMember = person;
		// A null person leaves the uri null, not an error.
		mRemoteUserUri = (person != null) ? person.getRemoteUserUri() : null;
		mMemberUpdatedOn = updatedTime;
	}

	public long getChatId() {
		return mChatId;
	}

	public void setChatId(long chatId) {
		mChatId = chatId;
	}

	public String getChatIdStr() {
		return String.valueOf(mChatId);
	}

	public String getRemoteUserUri() {
		return mRemoteUserUri;
	}

	public void setRemoteUserUri(String remoteUserUri) {
		mRemoteUserUri = remoteUserUri;
	}

	public Person getMember() {
		return mMember;
	}

	/**
	 * Does not change mRemoteUserUri; set that separately when the member's uri changes.
	 */
	public void setMember(Person member) {
		mMember = member;
	}

	public int getJoinStatus() {
		return mJoinStatus;
	}

	public void setJoinStatus(int joinStatus) {
		mJoinStatus = joinStatus;
	}

	public long getMemberUpdatedOn() {
		return mMemberUpdatedOn;
	}

	public void setMemberUpdatedOn(long memberUpdatedOn) {
		mMemberUpdatedOn = memberUpdatedOn;
	}

	public int getIsDeleted() {
		return mIsDeleted;
	}

	public void setIsDeleted(int isDeleted) {
		mIsDeleted = isDeleted;
	}

	public int getAvailable() {
		return mAvailable;
	}

	public void setAvailable(int available) {
		mAvailable = available;
	}
}
