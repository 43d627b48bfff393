/*
 * Common part of SettingsNV and CredentialsNV: a two-column (name, value) table with one row per
 * name. Every value is kept as text; the number getters read it back through SQLite's numeric
 * conversion and give the default when the name has no value.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

abstract class NameValueDB extends AbstractDB {

	NameValueDB(Context context, String table) {
		super(context, table);
	}

	public String getString(String name, String defaultValue) {
		String value = queryFirst("name=?", new String[] {name}, c -> getString(c, "value"));
		return value != null ? value : defaultValue;
	}

	public int getInt(String name, int defaultValue) {
		Long value = getNumber(name);
		return value != null ? value.intValue() : defaultValue;
	}

	public long getLong(String name, long defaultValue) {
		Long value = getNumber(name);
		return value != null ? value : defaultValue;
	}

	public void setString(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		insertOrUpdate(values, "name=?", new String[] {name});
	}

	public void setInt(String name, int value) {
		setString(name, String.valueOf(value));
	}

	public void setLong(String name, long value) {
		setString(name, String.valueOf(value));
	}

	private Long getNumber(String name) {
		return queryFirst("name=? AND value IS NOT NULL", new String[] {name}, c -> getLong(c, "value"));
	}
}
