/*
 * The faxConfig table.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;
import android.net.Uri;

import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.jansky.deviceconfig.internal.DcParser;

/**
 * Reads the fax settings from the faxConfig table through DcInterface; MyParser is built with the
 * same table name.
 */
public class FaxConfig extends DcInterface {
    public static final Uri MY_URI = DcDBInfo.getTableUri("faxConfig");

    public FaxConfig(Context context) {
        super(context, MY_URI);
    }

    /** For example {"pdf", "tif"}, stored as "pdf,tif". */
    public String[] getValidFileTypes() {
        // Splits on commas and drops whitespace around them; null when the row is missing or
        // empty.
        return getStringArray("validFileTypes");
    }

    public static class MyParser extends DcParser {
        public MyParser(Context context) {
            super(context, "faxConfig");
        }
    }
}
