/*
 * Produces the HTTP user-agent string from device settings and build data. A settings flag gates
 * everything: unless it is exactly "true" the result is empty, and a non-empty override value is
 * returned verbatim. Otherwise seven space-separated tokens are assembled: carrier name, client
 * type, software version, today's date, "Android", OS release and device name.
 */
package com.lge.lib.useragent;

import android.os.Build;
import android.os.SystemProperties;
import android.text.TextUtils;

import com.android.ims.ImsFeatureProvider;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.util.AppContext;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TMOHttpUserAgent {
    /**
     * Get T-Mobile user agent, or an empty string when the hidden user agent is disabled.
     */
    public static String getUserAgent() {
        // A new settings reader is built on every call, so changes to the flag or override take
        // effect on the next call without caching.
        SettingsNV settingsNV = new SettingsNV(AppContext.get());
        // Only the exact lowercase string "true" enables the header; an unset key reads as "" and
        // yields an empty user agent.
        if(!"true".equals(settingsNV.getString("HIDDEN_USER_AGENT_ENABLED",""))) return "";
        String hiddenUserAgent = settingsNV.getString("HIDDEN_USER_AGENT_VALUE", "");
        if(!TextUtils.isEmpty(hiddenUserAgent)) return hiddenUserAgent; 
        StringBuilder sb = new StringBuilder();
        // carrier name
        sb.append("T-Mobile");
        sb.append(" ");
        // client type
        if (ImsFeatureProvider.hasJansky(AppContext.get())) {
            // The client-type token depends on the ImsFeatureProvider check, so the same device
            // may report either token depending on installed features.
            sb.append("P20");
        }else {
            sb.append("CCO");
        }
        sb.append(" ");
        // sw version
        sb.append(SystemProperties.get("ro.vendor.lge.swversion", "unknown"));
        sb.append(" ");

        // current date
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        // Formats in the default time zone and locale, so the date token follows the device clock
        // rather than UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = sdf.format(date);
        sb.append(currentDate);
        sb.append(" ");
        // android platform
        sb.append("Android");
        sb.append(" ");
        sb.append(Build.VERSION.RELEASE);
        sb.append(" ");
        String deviceName = Build.DEVICE;
        // An empty device name would leave a trailing space, so "unknown" keeps the last token
        // present.
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = "unknown";
        }
        sb.append(deviceName);
        return sb.toString();
    }
}
