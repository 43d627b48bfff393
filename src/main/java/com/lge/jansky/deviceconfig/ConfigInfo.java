/*
 * The configInfo table: the version of the stored device config and when and on which events it
 * is fetched again.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.jansky.deviceconfig.internal.DcParser;

public class ConfigInfo extends DcInterface {
    public static final Uri MY_URI = DcDBInfo.getTableUri("configInfo");

    public ConfigInfo(Context context) {
        super(context, MY_URI);
    }

    /** In seconds; 0 when not set. */
    public long getRefreshTime() {
        return getLong("configRefreshTime");
    }

    /** Dotted numbers such as "1.2.0". */
    public String getVersion() {
        return getString("version");
    }

    public String getVersionLessThanForOverwritten() {
        return getString("versionLessThanForOverwritten");
    }

    /** True once a device config holding a version has been stored; reset empties it again. */
    public boolean isDeviceConfigProvisioned() {
        return !TextUtils.isEmpty(getVersion());
    }

    public boolean isRefreshSIMSwap() {
        return getBoolean("refreshSIMSwap");
    }

    public boolean isRefreshOnPowerUp() {
        return getBoolean("refreshOnPowerUp");
    }

    public static class MyParser extends DcParser {
        public MyParser(Context context) {
            super(context, "configInfo");
        }
    }
}
