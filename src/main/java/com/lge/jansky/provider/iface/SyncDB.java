/*
 * Common part of the two sync tables, call_history_sync and rcs_message_sync: one row per object of
 * the message store, keyed by its object id, with its flags, line and status (1 current, 2
 * deleted). query() returns rows in object_id order, which the cursor joiner of the syncs needs.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

abstract class SyncDB extends AbstractDB {

	SyncDB(Context context, String table) {
		super(context, table);
	}

	@Override
	public Cursor query(String[] projection, String selection, String[] args) {
		return mResolver.query(mUri, projection, selection, args, "object_id ASC");
	}

	/**
	 * The stored status of the object, 0 when it is not stored.
	 */
	public int getStatus(String objectId) {
		Integer status = queryFirst("object_id=?", new String[] {objectId}, c -> getInt(c, "status"));
		return status != null ? status : 0;
	}

	public void setFlags(String objectId, int flags) {
		set(objectId, "flags", flags);
	}

	public void setStatus(String objectId, int status) {
		set(objectId, "status", status);
	}

	protected void deleteByLineId(long lineId) {
		delete("line_id=?", new String[] {Long.toString(lineId)});
	}

	private void set(String objectId, String column, int value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		update(values, "object_id=?", new String[] {objectId});
	}
}
