/*
 * Base of the device config readers: each reads the name/value rows of one table of
 * DeviceConfigProvider. A missing row or a value that does not parse gives 0, false or null.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public abstract class DcInterface {
    protected final Context mContext;
    private final Uri mUri;

    /** The context may be null here; it is used only when a value is read. */
    protected DcInterface(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
    }

    /** Lists are stored as one comma-separated value. Returns null for a null or empty array. */
    public static String getStringFromArray(String[] array) {
        if (array == null || array.length == 0) {
            return null;
        }
        return TextUtils.join(",", array);
    }

    /** The caller closes the cursor. */
    public Cursor getCursor() {
        return mContext.getContentResolver().query(mUri, new String[] {"name", "value"}, null, null, null);
    }

    /**
     * The provider notifies the whole table on any change, so the observer is registered on the
     * table and fires for every row, not only for the named one.
     */
    public void registerContentObserver(String name, ContentObserver observer) {
        mContext.getContentResolver().registerContentObserver(mUri, true, observer);
    }

    public void unregisterContentObserver(ContentObserver observer) {
        mContext.getContentResolver().unregisterContentObserver(observer);
    }

    protected String getString(String name) {
        Cursor c = mContext.getContentResolver().query(mUri, new String[] {"value"}, "name=?", new String[] {name}, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    protected long getLong(String name) {
        String value = getString(name);
        if (value == null) {
            return 0;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    protected int getInt(String name) {
        return (int) getLong(name);
    }

    /** "1" and "true" (any case) read as true. */
    protected boolean getBoolean(String name) {
        String value = getString(name);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    protected String[] getStringArray(String name) {
        String value = getString(name);
        return TextUtils.isEmpty(value) ? null : value.split("\\s*,\\s*");
    }
}
