/*
 * Applies a device configuration XML document to the config stores and then copies selected values
 * into SettingsNV. The document is read twice with an XmlPullParser. Each top-level element is
 * handed to the DcParser that the builder returns for its tag, and an IParserFilter decides which
 * parsers may run in each pass. While an element is open, one DcParserState carries the current
 * tag, the tag stack, and the content and attribute settings between the start, text and end
 * handlers. Once both passes finish, updateSettingsNVFromDeviceConfig reads the stored values back
 * through the config classes and writes them into SettingsNV inside a single transaction.
 */
package com.lge.jansky.connmngr.proc;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.text.TextUtils;

import com.lge.jansky.deviceconfig.ConfigInfo;
import com.lge.jansky.deviceconfig.DcInterface;
import com.lge.jansky.deviceconfig.ImsAppConfig;
import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.deviceconfig.RCSConfig;
import com.lge.jansky.deviceconfig.RcsAppConfig;
import com.lge.jansky.deviceconfig.RcsIm;
import com.lge.jansky.deviceconfig.RcsMessageStore;
import com.lge.jansky.deviceconfig.RcsServices;
import com.lge.jansky.deviceconfig.RcsXdms;
import com.lge.jansky.deviceconfig.VvmConfig;
import com.lge.jansky.deviceconfig.internal.DcParser;
import com.lge.jansky.deviceconfig.internal.DcParserState;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.lib.util.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class DeviceConfigParser {
    public static void parseDeviceConfig(Context context, String deviceConfigXml) {
        SettingsNV nv = new SettingsNV(context);
        // Only the exact string "true" blocks the update; a missing setting reads as null and lets
        // parsing go on, and so does any other value.
        if ("true".equals(nv.getString("HIDDEN_DC_NO_UPDATE", null))) {
            Logger.I("parseDeviceConfig :: Hidden setting is set, DC is not updated");
            return;
        }
        // The raw XML is saved before parsing, so it is written even if parsing later fails.
        if ("true".equals(nv.getString("HIDDEN_DC_SAVE_XML", null))) {
            storeDeviceConfigToFile(context, deviceConfigXml);
        }

        Logger.D("parseDeviceConfig :: start");

        Logger.D("Parse ConfigInfo & RCSConfig first");

        // First pass: only the ConfigInfo, JanskyConfig and RCSConfig parsers run, so these three
        // are stored before any other parser runs. A null parser is accepted, so the walk keeps
        // moving through elements that have no parser yet.
        parseDeviceConfigInternal(context, deviceConfigXml, new IParserFilter() {
            public boolean isParsingRequired(DcParser parser) {
                return (parser == null) ||
                    (parser instanceof ConfigInfo.MyParser) ||
                    (parser instanceof JanskyConfig.MyParser) ||
                    (parser instanceof RCSConfig.MyParser);
            }
        });

        Logger.D("Parse the other configs");

        // Second pass over the same text: the three parsers above are rejected and their elements
        // are skipped, so each element is handled in exactly one pass. A null parser also passes
        // this test.
        parseDeviceConfigInternal(context, deviceConfigXml, new IParserFilter() {
            public boolean isParsingRequired(DcParser parser) {
                return !(parser instanceof ConfigInfo.MyParser) &&
                    !(parser instanceof JanskyConfig.MyParser) &&
                    !(parser instanceof RCSConfig.MyParser);
            }
        });

        Logger.D("parseDeviceConfig :: end");
        // Runs only after both passes, so the getters it calls read values written by both passes.
        updateSettingsNVFromDeviceConfig(context);
    }

    /**
     * Returns at once; the work runs on a new thread, and any failure is only logged there. Each
     * call starts its own thread, and nothing here orders or joins them.
     */
    public static void parseDeviceConfigOnThread(final Context context, final String deviceConfigXml) {
        Logger.D("parseDeviceConfigOnThread");
        executeOnThread(new Runnable() {
            public void run() {
                parseDeviceConfig(context, deviceConfigXml);
            }
        });
    }

    /**
     * Overwrites "device_config.xml" in the external storage root, encoding the text with the
     * platform default charset. A write failure is only logged, and the media scan is still
     * requested afterwards.
     */
    public static void storeDeviceConfigToFile(Context context, String deviceConfigXml) {
        File file = new File(Environment.getExternalStorageDirectory(), "device_config.xml");
        Logger.I("storeDeviceConfigToFile :: %s", file.getAbsolutePath());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(deviceConfigXml.getBytes());
        } catch (Throwable tr) {
            Logger.E(tr);
            tr.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
    }

    /**
     * Decides, for the parser picked at each start tag, whether its element is handled in the
     * current pass; null stands for "no parser active".
     */
    private interface IParserFilter {
        boolean isParsingRequired(DcParser parser);
    }

    /**
     * Walks the document as a flat stream of START_TAG, TEXT and END_TAG events, and keeps the
     * active parser in the local parser variable between events. Any exception stops the walk and
     * is only logged, so values already passed to parsers stay as they were written.
     */
    private static void parseDeviceConfigInternal(Context context, String deviceConfigXml, IParserFilter filter) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(deviceConfigXml));

            int eventType = xpp.getEventType();
            DeviceConfigBuilder dcb = null;
            // The event type at this point is normally START_DOCUMENT, so the builder is created
            // for any input that has not already reached END_DOCUMENT.
            if (eventType != XmlPullParser.END_DOCUMENT) {
                dcb = DeviceConfigBuilder.createBuilder(context);
            }
            DcParser parser = null;
            DcParserState state = new DcParserState(deviceConfigXml);
            // Attributes gathered for the element being read; they are cleared at every end tag so
            // they never carry over to the next element's text.
            Map<String, String> attrValues = new HashMap<String, String>();
            while (dcb != null && eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    parser = processOnStartElement(xpp, parser, state, dcb);
                    // skipCurrentElement reads past the element's matching end tag, so no text or
                    // end handler runs for the rejected parser, and clearing parser lets the next
                    // start tag look up a new one.
                    if (filter != null && !filter.isParsingRequired(parser)) {
                        skipCurrentElement(xpp);
                        parser = null;
                    }

                    // When the content type is "both", the element's attributes are kept here so
                    // its text can be delivered together with them.
                    if (state.isContentTypeBoth()) {
                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            attrValues.put(xpp.getAttributeName(i), xpp.getAttributeValue(i));
                        }
                    }
                } else if (eventType == XmlPullParser.TEXT) {
                    // When content comes from an attribute, it was already delivered at the start
                    // tag, so text events are ignored to avoid delivering it twice.
                    if (!state.isContentTypeAttribute()) {
                        if (parser != null) {
                            if (attrValues.isEmpty()) {
                                parser.onContentParsed(state, xpp.getText());
                            } else {
                                parser.onContentParsed(state, xpp.getText(), attrValues);
                            }
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // May return null when the parser's own top-level element closes, which ends
                    // that parser's section of the document.
                    parser = processOnEndElement(xpp, parser, state);
                    attrValues.clear();
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Logger.D("parseDeviceConfig :: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Restores the tag that the start handler chose for this element. When the parser names the
     * element through an attribute, the tag stored is the attribute value on top of the stack
     * rather than the element name. The per-element extra attribute and content-attribute name are
     * reset before onEndTag so they do not leak to the parent element.
     */
    private static DcParser processOnEndElement(XmlPullParser xpp, DcParser parser, DcParserState state) {
        String tagName = xpp.getName();
        String attrNameForTag = null;
        if (parser != null) {
            attrNameForTag = parser.getAttrNameForTag(tagName);
        }

        String nextLevelTag = null;
        if (!TextUtils.isEmpty(attrNameForTag)) {
            nextLevelTag = state.peekTag();
        }

        state.setTag(nextLevelTag != null ? nextLevelTag : tagName);

        state.setExtraAttrName("");
        state.setExtraAttrValue("");
        state.setAttrNameForContent("");

        if (parser != null) {
            parser.onEndTag(state);
            state.popTag();

            // The end of the element whose name equals the parser's name closes the parser, and
            // returning null hands later elements to a fresh lookup in the builder.
            if (tagName.equals(parser.getName())) {
                parser.close();
                parser = null;
            }
        } else {
            state.popTag();
        }
        return parser;
    }

    /**
     * With no active parser, this only looks up and opens a parser for the element; onStartTag is
     * not called for that element. Inside a parser, the state is reset and the tag is resolved,
     * the parser runs, and then any attribute that the parser asked for is read.
     */
    private static DcParser processOnStartElement(XmlPullParser xpp, DcParser parser, DcParserState state, DeviceConfigBuilder dcb) {
        String tagName = xpp.getName();
        if (parser == null) {
            parser = dcb.getParser(tagName);
            if (parser != null) {
                state.init();
                parser.open();
            }
        } else {
            state.init();

            String attrNameForTag = parser.getAttrNameForTag(tagName);
            String tag = null;
            // If the parser names this element by an attribute, the trimmed attribute value
            // becomes the tag and the element name is kept as the original tag. For example, if
            // getAttrNameForTag returns "name" for element "param" with name=" Foo ", the tag
            // becomes "Foo". A missing or blank value falls back to the element name.
            if (!TextUtils.isEmpty(attrNameForTag)) {
                tag = xpp.getAttributeValue(null, attrNameForTag);
                if (tag != null) {
                    tag = tag.trim();
                }
            }

            if (TextUtils.isEmpty(tag)) {
                state.pushTag(tagName);
                state.setTag(tagName);
            } else {
                state.pushTag(tag);
                state.setTag(tag);
                state.setOriginalTag(tagName);
            }

            parser.onStartTag(state);

            // onStartTag may ask for an extra attribute or set the content type, so these reads
            // must come after it.
            if (!TextUtils.isEmpty(state.getExtraAttrName())) {
                state.setExtraAttrValue(xpp.getAttributeValue(null, state.getExtraAttrName()));
            }

            if (state.isContentTypeAttribute()) {
                String attrNameForContent = state.getAttrNameForContent();
                if (!TextUtils.isEmpty(attrNameForContent)) {
                    parser.onContentParsed(state, xpp.getAttributeValue(null, attrNameForContent));
                }
            }
        }
        return parser;
    }

    /**
     * Must be called while positioned on a START_TAG; it returns positioned on that element's
     * matching END_TAG. For <a><b/></a> the level goes 1, 2, 1 and then 0 at a's end tag.
     */
    private static void skipCurrentElement(XmlPullParser xpp) throws IOException, XmlPullParserException {
        for (int level = 1; level > 0;) {
            int eventType = xpp.next();
            switch (eventType) {
            case XmlPullParser.START_TAG:
                level++;
                break;
            case XmlPullParser.END_TAG:
                level--;
                break;
            default:
                break;
            }
        }
    }

    private static void executeOnThread(Runnable r) {
        new Thread(r, "DeviceConfigThread").start();
    }

    private static void updateSettingsNVFromDeviceConfig(Context context) {
        SettingsNV nv = new SettingsNV(context);

        // The transaction is always ended with true in finally, even when a getter throws; the
        // exception still reaches the caller.
        nv.beginTransaction();

        try {
            RcsMessageStore messageStore = new RcsMessageStore(context);
            String sitUrl = messageStore.getSitUrl();
            String apiVersion = messageStore.getApiVersion();
            String storeName = messageStore.getStoreName();
            updateSettingsIfNotEmpty(nv, "SIT_URL", sitUrl);
            updateSettingsIfNotEmpty(nv, "API_VERSION", apiVersion);
            updateSettingsIfNotEmpty(nv, "STORE_NAME", storeName);
            if (!TextUtils.isEmpty(sitUrl)) {
                StringBuffer sb = new StringBuffer();
                sb.append(sitUrl);
                sb.append("/nms");
                if (!TextUtils.isEmpty(apiVersion)) {
                    sb.append("/");
                    sb.append(apiVersion);
                }
                if (!TextUtils.isEmpty(storeName)) {
                    sb.append("/");
                    sb.append(storeName);
                }
                updateSettingsIfNotEmpty(nv, "NMS_HOST", sb.toString());
            }
            updateSettingsLong(nv, "SYNC_TIMER", messageStore.getSyncTimer());
            updateSettingsLong(nv, "DATA_CONNECTION_SYNC_TIMER", messageStore.getDataConnectionSyncTimer());
            updateSettingsInt(nv, "MAX_BULK_DELETE", messageStore.getMaxBulkDelete());
            updateSettingsInt(nv, "MAX_SEARCH", messageStore.getMaxSearch());
            updateSettingsIfNotEmpty(nv, "FOLDER_ID_RCS", messageStore.getFolderIdRcsMessageStore());
            updateSettingsIfNotEmpty(nv, "FOLDER_ID_CAL_HISTORY", messageStore.getFolderIdCallHistory());
            updateSettingsIfNotEmpty(nv, "FOLDER_ID_VVM_GREETING", messageStore.getFolderIdVvmGreetings());
            updateSettingsIfNotEmpty(nv, "FOLDER_ID_VVM_INBOX", messageStore.getFolderIdVvmInbox());
            updateSettingsInt(nv, "SYNC_DAYS_VVM", messageStore.getSyncFromDaysVvm());
            updateSettingsInt(nv, "SYNC_DAYS_MESSAGE", messageStore.getSyncFromDaysMessage());
            updateSettingsInt(nv, "SYNC_DAYS_CALL_LOG", messageStore.getSyncFromDaysCallLog());
            updateSettingsInt(nv, "SYNC_DAYS_VVM_GREETING", messageStore.getSyncFromDaysVvmGreeting());
            updateSettingsLong(nv, "PUSH_SYNC_DELAY", messageStore.getPushSyncDelay());

            VvmConfig vvmConfig = new VvmConfig(context);
            updateSettingsBoolean(nv, "VVM_ENABLE", vvmConfig.isVvmEnabled());
            updateSettingsBoolean(nv, "VVM_IGNORE_DATA_ROAMING", vvmConfig.ignoreDataRoaming());
            updateSettingsIfNotEmpty(nv, "VVM_CONFIG_ADDRESS", vvmConfig.getConfigAddress());
            updateSettingsBoolean(nv, "VVM_CLIENT_HAS_TRASH", vvmConfig.hasClientTrash());
            updateSettingsInt(nv, "MAX_GREETING_LENGTH", vvmConfig.getMaxGreetingLength());
            updateSettingsInt(nv, "MINIMUM_PIN_LENGTH", vvmConfig.getMinimumPinLength());
            updateSettingsBoolean(nv, "USE_MWI", vvmConfig.useMWI());
            updateSettingsBoolean(nv, "USE_SSL", vvmConfig.useSSL());
            updateSettingsIfNotEmpty(nv, "PRIMARY_SIM_INTERFACE", vvmConfig.getPrimarySIMInterface());
            updateSettingsIfNotEmpty(nv, "PRIMARY_SIM_AUTHENTICATION", vvmConfig.getPrimarySIMAuthentication());
            updateSettingsIfNotEmpty(nv, "VM2_TEXT", DcInterface.getStringFromArray(vvmConfig.getVM2TextCOSs()));

            RCSConfig rcsConfig = new RCSConfig(context);
            RcsAppConfig rcsAppConfig = rcsConfig.getRcsAppConfig();
            updateSettingsLong(nv, "VERS_VALIDITY", rcsConfig.getValidity());

            RcsServices rcsServices = rcsAppConfig.getServicesConfig();
            updateSettingsInt(nv, "STANDALONE_MSG_AUTH", rcsServices.getStandaloneMsgAuth());
            updateSettingsInt(nv, "IR94_VIDEO_AUTH", rcsServices.getIR94VideoAuth());

            RcsIm rcsIm = rcsAppConfig.getImConfig();
            updateSettingsInt(nv, "MAX_SIZE_STANDALONE", rcsIm.getMaxSizeStandaloneMessage());
            updateSettingsBooleanInt(nv, "IM_CAP_NON_RCS", rcsIm.isImCapNonRCSEnabled());

            ImsAppConfig imsAppConfig = rcsConfig.getImsAppConfig();
            updateSettingsInt(nv, "TIMER_T1", imsAppConfig.getTimerT1());
            updateSettingsInt(nv, "TIMER_T2", imsAppConfig.getTimerT2());
            updateSettingsInt(nv, "TIMER_T4", imsAppConfig.getTimerT4());

            updateSettingsInt(nv, "MAX_SUBSCRIPTIONS_PRESENCE_LIST", rcsAppConfig.getPresenceConfig().getMaxNumberOfSubscriptionsInPresentList());

            RcsXdms xdms = rcsAppConfig.getXdmsConfig();
            updateSettingsBooleanInt(nv, "ENABLE_PNB_MANAGEMENT", xdms.isPnbManagementEnabled());
            updateSettingsBooleanInt(nv, "ENABLE_XDM_SUBSCRIBE", xdms.isXdmSubscribeEnabled());

            JanskyConfig janskyConfig = new JanskyConfig(context);
            updateSettingsIfNotEmpty(nv, "EAS_FQDN", janskyConfig.getEntitlementServerFqdn());
            updateSettingsIfNotEmpty(nv, "EAS_REDIRECT_URL", janskyConfig.getEntitlementServerRedirectUri());
            updateSettingsIfNotEmpty(nv, "EAS_TOKEN_HOST", janskyConfig.getEntitlementServerTokenUri());
            updateSettingsIfNotEmpty(nv, "IAM_REDIRECT_URL", janskyConfig.getIAMRedirectUrl());
            updateSettingsIfNotEmpty(nv, "IAM_REDIRECT_SIGN_URL", janskyConfig.getIAMRedirectSignUpUrl());
            updateSettingsIfNotEmpty(nv, "E911_URI", janskyConfig.getE911ServerUri());
            updateSettingsIfNotEmpty(nv, "WSG_URI", janskyConfig.getWSGUri());
            updateSettingsIfNotEmpty(nv, "MSTORE_FQDN", janskyConfig.getMStoreFQDN());
            updateSettingsIfNotEmpty(nv, "GCM_SENDER_ID", janskyConfig.getGcmSenderId());
            updateSettingsBoolean(nv, "JANSKY_SERVICE", janskyConfig.isJanskyServiceEnabled());
        } finally {
            nv.endTransaction(true);
        }
    }

    /**
     * Stores "true" or "false"; compare updateSettingsBooleanInt, which stores "1" or "0" for the
     * same kind of value.
     */
    private static void updateSettingsBoolean(SettingsNV nv, String name, boolean value) {
        nv.setString(name, String.valueOf(value));
    }

    private static void updateSettingsBooleanInt(SettingsNV nv, String name, boolean value) {
        nv.setString(name, (value ? "1" : "0"));
    }

    /**
     * Empty or null strings leave the existing setting as it was, whereas the number and boolean
     * helpers always overwrite.
     */
    private static void updateSettingsIfNotEmpty(SettingsNV nv, String name, String value) {
        if (!TextUtils.isEmpty(value)) {
            nv.setString(name, value);
        }
    }

    private static void updateSettingsInt(SettingsNV nv, String name, int value) {
        nv.setString(name, String.valueOf(value));
    }

    private static void updateSettingsLong(SettingsNV nv, String name, long value) {
        nv.setString(name, String.valueOf(value));
    }
}
