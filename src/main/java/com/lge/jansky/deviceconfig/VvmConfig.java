/*
 * The vvmConfig table: the visual voicemail settings, and native_vvm_enabled, which the service
 * itself keeps up to date.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;
import android.net.Uri;

import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.jansky.deviceconfig.internal.DcParser;

/**
 * Reader and parser share one table. MyParser passes "vvmConfig" to DcParser, which builds
 * DcDBInfo.getTableUri("vvmConfig"), the same URI as MY_URI, so the rows the parser writes when
 * the section closes are the rows these getters read.
 */
public class VvmConfig extends DcInterface {
    public static final Uri MY_URI = DcDBInfo.getTableUri("vvmConfig");

    public VvmConfig(Context context) {
        super(context, MY_URI);
    }

    /**
     * VVMEnabled and native_vvm_enabled are separate rows, and each getter reads just its own.
     */
    public boolean isVvmEnabled() {
        return getBoolean("VVMEnabled");
    }

    public boolean isNativeVvmEnabled() {
        return getBoolean("native_vvm_enabled");
    }

    public boolean ignoreDataRoaming() {
        return getBoolean("ignoreDataRoaming");
    }

    public String getConfigAddress() {
        return getString("configAddress");
    }

    /**
     * The row is named clientHasTrash.
     */
    public boolean hasClientTrash() {
        return getBoolean("clientHasTrash");
    }

    public int getMaxGreetingLength() {
        return getInt("maxGreetingLength");
    }

    public int getMinimumPinLength() {
        return getInt("minimumPinLength");
    }

    public boolean useMWI() {
        return getBoolean("useMWI");
    }

    public boolean useSSL() {
        return getBoolean("useSSL");
    }

    public String getPrimarySIMInterface() {
        return getString("primarySIMInterface");
    }

    public String getPrimarySIMAuthentication() {
        return getString("primarySIMAuthentication");
    }

    /**
     * Under the device config document form, a list is stored as one comma-separated value in the
     * VM2TextCOS row.
     */
    public String[] getVM2TextCOSs() {
        return getStringArray("VM2TextCOS");
    }

    /**
     * Overrides nothing, so each <parm name="N" value="V"/> or <N>V</N> inside vvmConfig becomes a
     * row N=V. A repeated name keeps its last value, since put replaces the map entry. The rows
     * are written in one insertOrUpdate call at close.
     */
    public static class MyParser extends DcParser {
        public MyParser(Context context) {
            super(context, "vvmConfig");
        }
    }
}
