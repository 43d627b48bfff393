/*
 * The rcs_message_sync table: one row per RCS message object of the message store, holding the
 * serialized RcsMessageObject in rcs_object and the MSISDN of its line.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;

public class RcsMessageSyncDB2 extends SyncDB {

	public RcsMessageSyncDB2(Context context) {
		super(context, "rcs_message_sync");
	}

	/**
	 * Inserts the object, replacing a stored row with the same object id.
	 */
	public void addRcsMessage(RcsMessage rcsMessage) {
		ContentValues values = new ContentValues();
		values.put("object_id", rcsMessage.mObjectId);
		values.put("line_id", rcsMessage.mLineId);
		values.put("msisdn", rcsMessage.mMsisdn);
		values.put("rcs_object", rcsMessage.mRcsObject);
		values.put("path", rcsMessage.mPath);
		values.put("parent_folder", rcsMessage.mParentFolder);
		values.put("resource_url", rcsMessage.mResourceUrl);
		values.put("flag_url", rcsMessage.mFlagUrl);
		values.put("flags", rcsMessage.mFlags);
		values.put("status", rcsMessage.mStatus);
		insert(values);
	}

	public void deleteRcsMessageByLineID(long lineId) {
		deleteByLineId(lineId);
	}

	public static class RcsMessage {
		/**
		 * -1 for an object not stored yet.
		 */
		public long mId;
		public String mObjectId;
		public byte[] mRcsObject;
		public String mPath;
		public String mParentFolder;
		public String mResourceUrl;
		public String mFlagUrl;
		public int mFlags;
		public int mStatus;
		public long mLineId;
		public String mMsisdn;
	}
}
