/*
 * The RCSConfig table (version and validity of the RCS provisioning) and the entry to the IMS and
 * RCS application settings, which its parser stores in ImsAppConfig and RcsAppConfig.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;
import android.net.Uri;

import com.lge.jansky.connmngr.proc.XmlParseUtil;
import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.jansky.deviceconfig.internal.DcParser;
import com.lge.jansky.deviceconfig.internal.DcParserState;

import java.util.Map;

public class RCSConfig extends DcInterface {
    public static final Uri MY_URI = DcDBInfo.getTableUri("RCSConfig");

    public RCSConfig(Context context) {
        super(context, MY_URI);
    }

    /** In seconds. */
    public long getValidity() {
        return getLong("validity");
    }

    public RcsAppConfig getRcsAppConfig() {
        return new RcsAppConfig(mContext);
    }

    public ImsAppConfig getImsAppConfig() {
        return new ImsAppConfig(mContext);
    }

    /**
     * Reads the parms of the characteristics VERS (into RCSConfig), IMS (ImsAppConfig) and RCS
     * (RcsAppConfig) with XmlParseUtil when the section ends, rather than element by element.
     */
    public static class MyParser extends DcParser {
        private String mXml;

        public MyParser(Context context) {
            super(context, "RCSConfig");
        }

        @Override
        protected void onValue(String name, String value) {
        }

        @Override
        public void onEndTag(DcParserState state) {
            mXml = state.getDeviceConfigXml();
        }

        @Override
        public void close() {
            putAll(MY_URI, XmlParseUtil.parseDevicConfigByAttribute(mXml, "characteristic", "VERS"));
            putAll(ImsAppConfig.MY_URI, XmlParseUtil.parseDevicConfigByAttribute(mXml, "characteristic", "IMS"));
            putAll(RcsAppConfig.MY_URI, XmlParseUtil.parseDevicConfigByAttribute(mXml, "characteristic", "RCS"));
            super.close();
        }

        private void putAll(Uri uri, Map<String, String> parms) {
            for (Map.Entry<String, String> parm : parms.entrySet()) {
                put(uri, parm.getKey(), parm.getValue());
            }
        }
    }
}
