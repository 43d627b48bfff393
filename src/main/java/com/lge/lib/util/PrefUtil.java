/*
 * Reads and writes single values in the app's default SharedPreferences.
 */
package com.lge.lib.util;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PrefUtil {
	private PrefUtil() {
	}

	/**
	 * Returns defaultValue when the key is absent; a key stored as another type makes getString
	 * throw ClassCastException.
	 */
	public static String get(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static void set(Context context, String key, String value) {
		// apply() updates the in-memory map at once and writes to disk in the background, so a get
		// right after sees the new value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static void set(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
	}
}
