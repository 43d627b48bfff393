/*
 * The service authorisations among the RcsAppConfig rows.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;

/**
 * Reached through RcsAppConfig.getServicesConfig, since the constructor is package-private. Both
 * getters read int rows that RCSConfig's parser wrote from the RCS characteristic.
 */
public class RcsServices extends DcInterface {
    RcsServices(Context context) {
        super(context, RcsAppConfig.MY_URI);
    }

    public int getStandaloneMsgAuth() {
        return getInt("standaloneMsgAuth");
    }

    public int getIR94VideoAuth() {
        return getInt("IR94VideoAuth");
    }
}
