/*
 * Stores the passPointPolicy section of the device config in the passPointPolicy table, which
 * only the hidden settings' table viewer shows.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;

import com.lge.jansky.deviceconfig.internal.DcParser;

public class PassPointPolicy {
    public static class MyParser extends DcParser {
        public MyParser(Context context) {
            super(context, "passPointPolicy");
        }
    }
}
