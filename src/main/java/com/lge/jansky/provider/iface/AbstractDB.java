/*
 * Base of the line database wrappers. Each wrapper is a ContentResolver client of LineProvider for
 * one table URI, content://com.lge.jansky.provider/<table>. Transactions go through the provider's
 * call("beginTransaction") and call("endTransaction") methods and are bound to the calling thread,
 * so begin, the writes and end must run on one thread. The static getters read a column of a
 * cursor, moving an unpositioned cursor to its first row, and give null or 0 when there is no row
 * or no such column.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.function.Function;

public abstract class AbstractDB {
	/**
	 * The provider's root URI. LineProvider notifies it for tables it does not notify one by one,
	 * and observers of a table URI hear it as an ancestor change.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.lge.jansky.provider");

	protected final ContentResolver mResolver;
	protected final Uri mUri;

	protected AbstractDB(Context context, String table) {
		mResolver = context.getContentResolver();
		mUri = Uri.withAppendedPath(CONTENT_URI, table);
	}

	public Uri getContentUri() {
		return mUri;
	}

	public void beginTransaction() {
		mResolver.call(mUri, "beginTransaction", null, null);
	}

	/**
	 * Commits when successful, otherwise rolls back; on commit the provider notifies this table.
	 */
	public void endTransaction(boolean successful) {
		Bundle extras = new Bundle();
		extras.putBoolean("successful", successful);
		extras.putParcelable("uri", mUri);
		mResolver.call(mUri, "endTransaction", null, extras);
	}

	public Cursor query(String[] projection, String selection, String[] args) {
		return mResolver.query(mUri, projection, selection, args, null);
	}

	public int delete(String selection, String[] args) {
		return mResolver.delete(mUri, selection, args);
	}

	/**
	 * Deletes every row of the table.
	 */
	public void reset() {
		delete(null, null);
	}

	protected Uri insert(ContentValues values) {
		return mResolver.insert(mUri, values);
	}

	protected int update(ContentValues values, String selection, String[] args) {
		return mResolver.update(mUri, values, selection, args);
	}

	/**
	 * Updates the rows matching the selection and inserts the values when none matched.
	 */
	protected void insertOrUpdate(ContentValues values, String selection, String[] args) {
		if (update(values, selection, args) <= 0) {
			insert(values);
		}
	}

	/**
	 * Reads every matching row with the reader, in table order; an empty list when the query fails.
	 */
	protected <T> ArrayList<T> queryList(String selection, String[] args, Function<Cursor, T> reader) {
		ArrayList<T> list = new ArrayList<T>();
		Cursor cursor = mResolver.query(mUri, null, selection, args, null);
		if (cursor == null) {
			return list;
		}
		try {
			while (cursor.moveToNext()) {
				list.add(reader.apply(cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * The first matching row read with the reader, or null when none matches.
	 */
	protected <T> T queryFirst(String selection, String[] args, Function<Cursor, T> reader) {
		ArrayList<T> list = queryList(selection, args, reader);
		return list.isEmpty() ? null : list.get(0);
	}

	public static String getString(Cursor cursor, String column) {
		int index = getColumnIndex(cursor, column);
		return (index < 0 || cursor.isNull(index)) ? null : cursor.getString(index);
	}

	public static int getInt(Cursor cursor, String column) {
		int index = getColumnIndex(cursor, column);
		return index < 0 ? 0 : cursor.getInt(index);
	}

	public static long getLong(Cursor cursor, String column) {
		int index = getColumnIndex(cursor, column);
		return index < 0 ? 0 : cursor.getLong(index);
	}

	public static byte[] getBlob(Cursor cursor, String column) {
		int index = getColumnIndex(cursor, column);
		return (index < 0 || cursor.isNull(index)) ? null : cursor.getBlob(index);
	}

	private static int getColumnIndex(Cursor cursor, String column) {
		if (cursor == null || (cursor.isBeforeFirst() && !cursor.moveToFirst()) || cursor.isAfterLast()) {
			return -1;
		}
		return cursor.getColumnIndex(column);
	}
}
