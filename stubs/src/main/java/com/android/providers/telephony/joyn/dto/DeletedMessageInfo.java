/*
 * Stand-in for the phone's RCS message provider class (not served by any registry): one RCS message
 * the user deleted on the phone, sent in a list under "info" with the broadcast
 * action_delete_rcs_message_without_sync_data. Parcel layout: message id, date, line address.
 */
package com.android.providers.telephony.joyn.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class DeletedMessageInfo implements Parcelable {
	private final String mMessageId;
	private final long mDate;
	private final String mLineAddress;

	public DeletedMessageInfo(String messageId, long date, String lineAddress) {
		mMessageId = messageId;
		mDate = date;
		mLineAddress = lineAddress;
	}

	private DeletedMessageInfo(Parcel in) {
		this(in.readString(), in.readLong(), in.readString());
	}

	public String getMessageId() {
		return mMessageId;
	}

	/** When it was deleted, in milliseconds since the epoch. */
	public long getDate() {
		return mDate;
	}

	public String getLineAddress() {
		return mLineAddress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mMessageId);
		dest.writeLong(mDate);
		dest.writeString(mLineAddress);
	}

	public static final Creator<DeletedMessageInfo> CREATOR = new Creator<DeletedMessageInfo>() {
		@Override
		public DeletedMessageInfo createFromParcel(Parcel in) {
			return new DeletedMessageInfo(in);
		}

		@Override
		public DeletedMessageInfo[] newArray(int size) {
			return new DeletedMessageInfo[size];
		}
	};
}
