/*
 * The ePDGConfig table. The SIP methods that carry a PIDF-LO location are kept per service
 * (mmtel, rcs, smsip, ims) as comma-separated rows named pidfLoInSipMethod_<service>.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;
import android.net.Uri;

import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.jansky.deviceconfig.internal.DcParser;

public class EPdgConfig extends DcInterface {
    public static final Uri MY_URI = DcDBInfo.getTableUri("ePDGConfig");

    public EPdgConfig(Context context) {
        super(context, MY_URI);
    }

    public String[] getPidfLoInSipMethod(String service) {
        return getStringArray("pidfLoInSipMethod_" + service);
    }

    public static class MyParser extends DcParser {
        public MyParser(Context context) {
            super(context, "ePDGConfig");
        }
    }
}
