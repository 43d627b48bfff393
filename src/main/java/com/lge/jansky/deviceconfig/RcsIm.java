/*
 * The instant messaging settings among the RcsAppConfig rows.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;

/**
 * The constructor is package-private, so other code gets this view from RcsAppConfig.getImConfig;
 * it reads the same RcsAppConfig table by parm name.
 */
public class RcsIm extends DcInterface {
    RcsIm(Context context) {
        super(context, RcsAppConfig.MY_URI);
    }

    /**
     * The row's name is maxSizeStandalone, not the getter's longer name.
     */
    public int getMaxSizeStandaloneMessage() {
        return getInt("maxSizeStandalone");
    }

    public boolean isImCapNonRCSEnabled() {
        return getBoolean("imCapNonRCS");
    }
}
