/*
 * The deleted_message table: RCS messages the user deleted on the phone, kept so that a push about
 * the same message does not bring it back. line_address is the line's MSISDN, which equals the
 * line id as text (see RegisteredMsisdnDB2).
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;

public class DeletedMessageDB extends AbstractDB {

	public DeletedMessageDB(Context context) {
		super(context, "deleted_message");
	}

	public void addDeletedMessage(DeletedMessage message) {
		ContentValues values = new ContentValues();
		values.put("message_id", message.mMessageId);
		values.put("date", message.mDate);
		values.put("line_address", message.mLineAddress);
		insert(values);
	}

	public boolean isExistDeletedMessage(String messageId, String lineAddress) {
		return queryFirst("message_id=? AND line_address=?", new String[] {messageId, lineAddress}, c -> true) != null;
	}

	public void removeDeletedMessageByMessageId(String messageId) {
		delete("message_id=?", new String[] {messageId});
	}

	public static class DeletedMessage {
		public String mMessageId;
		public long mDate;
		public String mLineAddress;

		public DeletedMessage(String messageId, long date, String lineAddress) {
			mMessageId = messageId;
			mDate = date;
			mLineAddress = lineAddress;
		}
	}
}
