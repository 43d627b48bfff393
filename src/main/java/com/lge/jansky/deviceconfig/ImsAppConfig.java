/*
 * The ImsAppConfig table, filled by RCSConfig's parser: the SIP timers in milliseconds.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;
import android.net.Uri;

import com.lge.jansky.deviceconfig.internal.DcDBInfo;

/**
 * Reads SIP timers T1, T2 and T4 from the ImsAppConfig table; there is no parser here.
 */
public class ImsAppConfig extends DcInterface {
    public static final Uri MY_URI = DcDBInfo.getTableUri("ImsAppConfig");

    public ImsAppConfig(Context context) {
        super(context, MY_URI);
    }

    public int getTimerT1() {
        // getInt casts the parsed long, so a missing or unparsable row gives 0.
        return getInt("Timer_T1");
    }

    public int getTimerT2() {
        return getInt("Timer_T2");
    }

    public int getTimerT4() {
        return getInt("Timer_T4");
    }
}
