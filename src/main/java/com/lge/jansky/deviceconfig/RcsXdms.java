/*
 * The XDM server settings among the RcsAppConfig rows.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;

/**
 * Built by RcsAppConfig.getXdmsConfig over the RcsAppConfig table. Its two flags are boolean rows.
 */
public class RcsXdms extends DcInterface {
    RcsXdms(Context context) {
        super(context, RcsAppConfig.MY_URI);
    }

    public boolean isPnbManagementEnabled() {
        // The row name is enablePNBManagement, spelled differently from the getter.
        return getBoolean("enablePNBManagement");
    }

    public boolean isXdmSubscribeEnabled() {
        return getBoolean("enableXDMSubscribe");
    }
}
