/*
 * The call_history_sync table: one row per call-history object of the message store, holding the
 * serialized CallHistoryObject in call_object.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;

public class CallHistorySyncDB2 extends SyncDB {

	public CallHistorySyncDB2(Context context) {
		super(context, "call_history_sync");
	}

	/**
	 * Inserts the object, replacing a stored row with the same object id.
	 */
	public void addCallHistory(CallHistory callHistory) {
		ContentValues values = new ContentValues();
		values.put("object_id", callHistory.mObjectId);
		values.put("line_id", callHistory.mLineId);
		values.put("call_object", callHistory.mCallObject);
		values.put("path", callHistory.mPath);
		values.put("parent_folder", callHistory.mParentFolder);
		values.put("resource_url", callHistory.mResourceUrl);
		values.put("flag_url", callHistory.mFlagUrl);
		values.put("flags", callHistory.mFlags);
		values.put("status", callHistory.mStatus);
		insert(values);
	}

	public void deleteCallHistoryByLineID(long lineId) {
		deleteByLineId(lineId);
	}

	public static class CallHistory {
		/**
		 * -1 for an object not stored yet.
		 */
		public long mId;
		public String mObjectId;
		public byte[] mCallObject;
		public String mPath;
		public String mParentFolder;
		public String mResourceUrl;
		public String mFlagUrl;
		public int mFlags;
		public int mStatus;
		public long mLineId;
	}
}
