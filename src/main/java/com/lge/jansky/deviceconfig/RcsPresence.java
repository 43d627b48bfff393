/*
 * The presence settings among the RcsAppConfig rows.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;

/**
 * The constructor is package-private; RcsAppConfig.getPresenceConfig builds it over the same
 * RcsAppConfig table.
 */
public class RcsPresence extends DcInterface {
    RcsPresence(Context context) {
        super(context, RcsAppConfig.MY_URI);
    }

    public int getMaxNumberOfSubscriptionsInPresentList() {
        // The row is named maxNumberOfSubscriptionsInPresenceList.
        return getInt("maxNumberOfSubscriptionsInPresenceList");
    }
}
