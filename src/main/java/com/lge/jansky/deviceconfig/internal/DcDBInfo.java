/*
 * Schema of device_config.db: the tables DeviceConfigProvider creates and their columns. Every
 * table holds name/value rows; the PLMN tables also keep the mcc and plmn each row belongs to.
 */
package com.lge.jansky.deviceconfig.internal;

import android.net.Uri;

public final class DcDBInfo {
    public static final Uri CONTENT_URI = Uri.parse("content://com.lge.jansky.device_config");

    // Spelled as DeviceConfigProvider's UriMatcher expects; the section tags of the device
    // config document are the same names.
    private static final String[] TABLES = {
        "configInfo", "janskyConfig", "deviceInfo", "VoLTEConfig", "ServicePLMN", "mmsConfig",
        "smsConfig", "passPointPolicy", "vvmConfig", "faxConfig", "RCSConfig", "ImsAppConfig",
        "RcsAppConfig", "ePDGConfig", "ANDSF", "PLMNPreference", "PLMNAndsf", "PLMNWifiCalls",
        "PLMNApnInfo", "PLMNServiceMapping", "PLMNIms", "PLMNVoLTE", "PLMNCdpn", "PLMNRcs",
        "PLMNViLTE"
    };

    private static final String[][] COLUMNS = {
        {"_id", "INTEGER PRIMARY KEY AUTOINCREMENT"}, {"name", "TEXT"}, {"value", "TEXT"}
    };

    private static final String[][] PLMN_COLUMNS = {
        {"_id", "INTEGER PRIMARY KEY AUTOINCREMENT"}, {"mcc", "TEXT"}, {"plmn", "TEXT"},
        {"name", "TEXT"}, {"value", "TEXT"}
    };

    private DcDBInfo() {
    }

    public static String[] getTables() {
        return TABLES;
    }

    public static String[][] getTableColumns(String table) {
        return table.startsWith("PLMN") ? PLMN_COLUMNS : COLUMNS;
    }

    public static Uri getTableUri(String table) {
        return Uri.withAppendedPath(CONTENT_URI, table);
    }
}
