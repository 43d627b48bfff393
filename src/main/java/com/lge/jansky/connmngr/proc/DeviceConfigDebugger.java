/*
 * Builds debug text for the device configuration tables and writes it to the debug log. Each table
 * getter asks its config class for a Cursor, turns it into one string with configToString(Cursor),
 * and closes the cursor before returning. configToString(Cursor) expects rows with "name" and
 * "value" columns and prints one name=value pair per line, inside "[ " and " ]". The String[]
 * overload formats array-valued settings on one line, separated by commas. displayAllConfigs and
 * displayArrayConfigs only chain these helpers; they hold no state between calls.
 */
package com.lge.jansky.connmngr.proc;

import android.content.Context;
import android.database.Cursor;

import com.lge.jansky.deviceconfig.ConfigInfo;
import com.lge.jansky.deviceconfig.EPdgConfig;
import com.lge.jansky.deviceconfig.FaxConfig;
import com.lge.jansky.deviceconfig.ImsAppConfig;
import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.deviceconfig.RCSConfig;
import com.lge.jansky.deviceconfig.RcsAppConfig;
import com.lge.jansky.deviceconfig.VvmConfig;
import com.lge.lib.util.log.Logger;

public class DeviceConfigDebugger {
    /**
     * Logs every table in a fixed order, one log entry per table; each getter opens and closes its
     * own cursor, so no cursor stays open across entries.
     */
    public static void displayAllConfigs(Context context) {
        Logger.D("DeviceConfigDebugger :: displayAllConfigs");
        Logger.D(getConfigInfo(context));
        Logger.D(getJanskyConfig(context));
        Logger.D(getRCSConfig(context));
        Logger.D(getImsAppConfig(context));
        Logger.D(getRcsAppConfig(context));
        Logger.D(getVvmConfig(context));
        Logger.D(getEPdgConfig(context));
    }

    /**
     * Logs only the array-valued settings through the String[] overload; a null or empty array
     * logs just the label, for example "vvmConfig=".
     */
    public static void displayArrayConfigs(Context context) {
        VvmConfig vvmConfig = new VvmConfig(context);
        Logger.D("vvmConfig=" + configToString(vvmConfig.getVM2TextCOSs()));

        FaxConfig faxConfig = new FaxConfig(context);
        Logger.D("faxConfig=" + configToString(faxConfig.getValidFileTypes()));

        EPdgConfig ePdgConfig = new EPdgConfig(context);
        // The same getter is queried once for each of the four service keys, so each result is
        // logged under its own label.
        Logger.D("ePdgConfig :: mmtel=" + configToString(ePdgConfig.getPidfLoInSipMethod("mmtel")));
        Logger.D("ePdgConfig :: rcs=" + configToString(ePdgConfig.getPidfLoInSipMethod("rcs")));
        Logger.D("ePdgConfig :: smsip=" + configToString(ePdgConfig.getPidfLoInSipMethod("smsip")));
        Logger.D("ePdgConfig :: ims=" + configToString(ePdgConfig.getPidfLoInSipMethod("ims")));
    }

    /**
     * The same pattern is repeated by every table getter below: the string is built inside try so
     * finally closes the cursor after it is read; a null cursor skips that block, and the last
     * return then yields "configInfo=[  ]".
     */
    public static String getConfigInfo(Context context) {
        ConfigInfo configInfo = new ConfigInfo(context);
        Cursor cursor = configInfo.getCursor();
        if (cursor != null) {
            try {
                return "configInfo=" + configToString(cursor);
            } finally {
                cursor.close();
            }
        }
        return "configInfo=" + configToString(cursor);
    }

    public static String getEPdgConfig(Context context) {
        EPdgConfig ePdgConfig = new EPdgConfig(context);
        Cursor cursor = ePdgConfig.getCursor();
        if (cursor != null) {
            try {
                return "EPdgConfig=" + configToString(cursor);
            } finally {
                cursor.close();
            }
        }
        return "EPdgConfig=" + configToString(cursor);
    }

    public static String getImsAppConfig(Context context) {
        ImsAppConfig imsAppConfig = new ImsAppConfig(context);
        Cursor cursor = imsAppConfig.getCursor();
        if (cursor != null) {
            try {
                return "ImsAppConfig=" + configToString(cursor);
            } finally {
                cursor.close();
            }
        }
        return "ImsAppConfig=" + configToString(cursor);
    }

    public static String getJanskyConfig(Context context) {
        JanskyConfig janskyConfig = new JanskyConfig(context);
        Cursor cursor = janskyConfig.getCursor();
        if (cursor != null) {
            try {
                return "JanskyConfig=" + configToString(cursor);
            } finally {
                cursor.close();
            }
        }
        return "JanskyConfig=" + configToString(cursor);
    }

    public static String getRcsAppConfig(Context context) {
        RcsAppConfig rcsAppConfig = new RcsAppConfig(context);
        Cursor cursor = rcsAppConfig.getCursor();
        if (cursor != null) {
            try {
                return "RcsAppConfig=" + configToString(cursor);
            } finally {
                cursor.close();
            }
        }
        return "RcsAppConfig=" + configToString(cursor);
    }

    public static String getRCSConfig(Context context) {
        RCSConfig rcsConfig = new RCSConfig(context);
        Cursor cursor = rcsConfig.getCursor();
        if (cursor != null) {
            try {
                return "RCSConfig=" + configToString(cursor);
            } finally {
                cursor.close();
            }
        }
        return "RCSConfig=" + configToString(cursor);
    }

    public static String getVvmConfig(Context context) {
        VvmConfig vvmConfig = new VvmConfig(context);
        Cursor cursor = vvmConfig.getCursor();
        if (cursor != null) {
            try {
                return "VvmConfig=" + configToString(cursor);
            } finally {
                cursor.close();
            }
        }
        return "VvmConfig=" + configToString(cursor);
    }

    /**
     * The caller owns the cursor and must close it, since this method only moves it. The "name"
     * and "value" column indexes are looked up once and reused for every row. For two rows (a,1)
     * and (b,2) the result is "[ a=1\nb=2 ]". A null or empty cursor gives "[  ]".
     */
    public static String configToString(Cursor cursor) {
        StringBuffer sb = new StringBuffer();
        sb.append("[ ");
        if (cursor != null) {
            try {
                // The first row is appended without a separator, so the newline goes only between
                // rows and never before the first pair.
                if (cursor.moveToFirst()) {
                    int columnIndexName = cursor.getColumnIndex("name");
                    int columnIndexValue = cursor.getColumnIndex("value");
                    String name = cursor.getString(columnIndexName);
                    String value = cursor.getString(columnIndexValue);
                    sb.append(name);
                    sb.append("=");
                    sb.append(value);
                    if (cursor.moveToNext()) {
                        // Each pass reads the current row, then advances; isAfterLast ends the
                        // loop after the last row.
                        while (!cursor.isAfterLast()) {
                            name = cursor.getString(columnIndexName);
                            value = cursor.getString(columnIndexValue);
                            sb.append("\n");
                            sb.append(name);
                            sb.append("=");
                            sb.append(value);
                            cursor.moveToNext();
                        }
                    }
                }
            } catch (Throwable tr) {
                sb.append(", exception=" + tr.toString());
            }
        }
        sb.append(" ]");
        return sb.toString();
    }

    /**
     * Returns an empty string for a null or empty array, with no brackets, so a caller's label is
     * followed by nothing. {"pdf","tif"} gives "[ pdf, tif ]".
     */
    public static String configToString(String[] values) {
        StringBuffer sb = new StringBuffer();

        if (values == null) {
            return sb.toString();
        }

        if (values.length == 0) {
            return sb.toString();
        }

        sb.append("[ ");

        int i = 0;
        // The first element is written before the loop so the ", " separator goes only between
        // elements.
        sb.append(values[i]);
        for (i = 1; i < values.length; i++) {
            sb.append(", ");
            sb.append(values[i]);
        }

        sb.append(" ]");
        return sb.toString();
    }
}
