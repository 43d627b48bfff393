/*
 * Stores the deviceInfo section of the device config in the deviceInfo table, which
 * only the hidden settings' table viewer shows.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;

import com.lge.jansky.deviceconfig.internal.DcParser;

public class DeviceInfo {
    public static class MyParser extends DcParser {
        public MyParser(Context context) {
            super(context, "deviceInfo");
        }
    }
}
