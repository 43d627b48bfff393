/*
 * Keeps a table from device-configuration tag names to the DcParser that handles each section.
 * createBuilder fills it with one parser per known section, all sharing the given context. Callers
 * can then look a parser up by tag, or change the table with add and remove.
 */
package com.lge.jansky.connmngr.proc;

import android.content.Context;

import com.lge.jansky.deviceconfig.Andsf;
import com.lge.jansky.deviceconfig.ConfigInfo;
import com.lge.jansky.deviceconfig.DeviceInfo;
import com.lge.jansky.deviceconfig.EPdgConfig;
import com.lge.jansky.deviceconfig.FaxConfig;
import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.deviceconfig.MmsConfig;
import com.lge.jansky.deviceconfig.PassPointPolicy;
import com.lge.jansky.deviceconfig.RCSConfig;
import com.lge.jansky.deviceconfig.ServicePLMN;
import com.lge.jansky.deviceconfig.SmsConfig;
import com.lge.jansky.deviceconfig.VvmConfig;
import com.lge.jansky.deviceconfig.internal.DcParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Device Configuration을 파싱하는 Builder
 */
public class DeviceConfigBuilder {
    /**
     * Keyed by exact tag text, so lookups are case-sensitive; configInfo and ServicePLMN must be
     * matched exactly as written.
     */
    Map<String, DcParser> mConfigParsers = new HashMap<String, DcParser>();

    /**
     * Adding a tag that is already present replaces its parser, as HashMap.put does.
     */
    public void add(String tag, DcParser parser) {
        mConfigParsers.put(tag, parser);
    }

    public void remove(String tag) {
        mConfigParsers.remove(tag);
    }

    /**
     * Returns null for a tag that was never added or has been removed.
     */
    public DcParser getParser(String tag) {
        return mConfigParsers.get(tag);
    }

    /**
     * Registers twelve parsers built with the same context. The returned builder can still be
     * changed with add and remove before use.
     */
    public static DeviceConfigBuilder createBuilder(Context context) {
        DeviceConfigBuilder dcb = new DeviceConfigBuilder();
        dcb.add("configInfo", new ConfigInfo.MyParser(context));
        dcb.add("janskyConfig", new JanskyConfig.MyParser(context));
        dcb.add("deviceInfo", new DeviceInfo.MyParser(context));
        dcb.add("ServicePLMN", new ServicePLMN.MyParser(context));
        dcb.add("RCSConfig", new RCSConfig.MyParser(context));
        dcb.add("vvmConfig", new VvmConfig.MyParser(context));
        dcb.add("smsConfig", new SmsConfig.MyParser(context));
        dcb.add("mmsConfig", new MmsConfig.MyParser(context));
        dcb.add("faxConfig", new FaxConfig.MyParser(context));
        dcb.add("passPointPolicy", new PassPointPolicy.MyParser(context));
        dcb.add("ePDGConfig", new EPdgConfig.MyParser(context));
        dcb.add("ANDSF", new Andsf.MyParser(context));
        return dcb;
    }
}
