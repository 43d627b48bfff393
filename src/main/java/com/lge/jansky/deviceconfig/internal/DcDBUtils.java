/*
 * Writes name/value rows into the device config tables through DeviceConfigProvider's
 * insertOrUpdate call, which upserts each row by name and notifies the table's URI once.
 */
package com.lge.jansky.deviceconfig.internal;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import com.lge.lib.util.log.Logger;

import java.util.LinkedHashMap;

public final class DcDBUtils {
    private DcDBUtils() {
    }

    /**
     * The provider casts the content to LinkedHashMap and needs the map object itself, so it must
     * run in the caller's process. Returns true when at least one row was written.
     */
    static boolean insertOrUpdate(ContentResolver cr, Uri uri, LinkedHashMap<String, String> content) {
        Bundle extras = new Bundle();
        extras.putParcelable("uri", uri);
        extras.putSerializable("content", content);
        boolean result = cr.call(DcDBInfo.CONTENT_URI, "insertOrUpdate", null, extras) != null;
        Logger.D("insertOrUpdate :: %s, %d rows, result=%s", uri, content.size(), result);
        return result;
    }

    public static boolean putString(ContentResolver cr, Uri uri, String name, String value) {
        LinkedHashMap<String, String> content = new LinkedHashMap<String, String>();
        content.put(name, value);
        return insertOrUpdate(cr, uri, content);
    }

    public static boolean putInt(ContentResolver cr, Uri uri, String name, int value) {
        return putString(cr, uri, name, String.valueOf(value));
    }
}
