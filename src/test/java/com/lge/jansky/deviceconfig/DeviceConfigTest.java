/*
 * Checks under Robolectric that device config XML given to the parser is stored in the config
 * provider's tables, is read back through the config wrapper classes, and is copied into
 * SettingsNV keys. The first test parses a whole resource document. The second feeds small
 * fragments through parse, inspects table rows with rows and count, watches a content observer
 * fire, and calls the provider's reset method.
 */
package com.lge.jansky.deviceconfig;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.lge.jansky.connmngr.proc.DeviceConfigParser;
import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.jansky.deviceconfig.internal.DcDBUtils;
import com.lge.jansky.provider.iface.SettingsNV;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigTest {
    /**
     * The Robolectric application; its content resolver reaches both the config provider and
     * SettingsNV.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void parsedDocumentIsReadBackAndCopiedToSettings() throws Exception {
        String xml;
        // The resource is read whole as UTF-8 text because parseDeviceConfig takes the document as
        // a String; if the resource were missing, in would be null and readAllBytes would throw a
        // NullPointerException.
        try (InputStream in = getClass().getResourceAsStream("/device_config.xml")) {
            xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        DeviceConfigParser.parseDeviceConfig(mApp, xml);

        ConfigInfo configInfo = new ConfigInfo(mApp);
        assertTrue(configInfo.isDeviceConfigProvisioned());
        assertEquals(86400, configInfo.getRefreshTime());
        assertTrue(configInfo.isRefreshSIMSwap());
        JanskyConfig janskyConfig = new JanskyConfig(mApp);
        assertTrue(janskyConfig.isJanskyServiceEnabled());
        assertEquals("http://127.0.0.1:PORT/wsg", janskyConfig.getWSGUri());
        assertEquals("123456789012", janskyConfig.getGcmSenderId());
        RCSConfig rcsConfig = new RCSConfig(mApp);
        assertEquals(86400, rcsConfig.getValidity());
        assertEquals(500, rcsConfig.getImsAppConfig().getTimerT1());
        assertEquals(100, rcsConfig.getRcsAppConfig().getPresenceConfig().getMaxNumberOfSubscriptionsInPresentList());
        assertEquals("http://127.0.0.1:PORT", new RcsAppConfig(mApp).getMessageStoreConfig().getSitUrl());
        assertArrayEquals(new String[] {"cos1", "cos2"}, new VvmConfig(mApp).getVM2TextCOSs());
        assertArrayEquals(new String[] {"INVITE", "REGISTER"}, new EPdgConfig(mApp).getPidfLoInSipMethod("mmtel"));

        // The same parse writes chosen values into SettingsNV as strings: the COS list is joined
        // with commas (cos1,cos2), and the boolean becomes true.
        SettingsNV nv = new SettingsNV(mApp);
        assertEquals("http://127.0.0.1:PORT/nms/v1/store", nv.getString("NMS_HOST", null));
        assertEquals("50", nv.getString("MAX_SEARCH", null));
        assertEquals("cos1,cos2", nv.getString("VM2_TEXT", null));
        assertEquals("1", nv.getString("IM_CAP_NON_RCS", null));
        assertEquals("true", nv.getString("JANSKY_SERVICE", null));
        assertEquals("http://127.0.0.1:PORT/iam/token", nv.getString("EAS_TOKEN_HOST", null));
    }

    /** Rows are upserted by name (and by mcc and plmn in the PLMN tables), and reset re-seeds. */
    @Test
    public void upsertKeepsOneRowPerKeyAndResetEmptiesTheTables() {
        // Two plmn entries under mcc 310 each get a pcscf parm, so the next parse can update one
        // of them and leave the other alone.
        parse("<ServicePLMN><mcc id=\"310\"><plmn id=\"260\"><Ims><parm name=\"pcscf\" value=\"a\"/></Ims></plmn>"
                + "<plmn id=\"120\"><Ims><parm name=\"pcscf\" value=\"b\"/></Ims></plmn></mcc></ServicePLMN>");
        // Parsing plmn 260 again with value c must update its existing row rather than add one;
        // the janskyConfig section adds a parm to the jansky table.
        parse("<ServicePLMN><mcc id=\"310\"><plmn id=\"260\"><Ims><parm name=\"pcscf\" value=\"c\"/></Ims></plmn></mcc></ServicePLMN>"
                + "<janskyConfig><parm name=\"jansky_service\" value=\"true\"/></janskyConfig>");
        // rows filters on mcc 310 and orders by _id, giving 260/pcscf=c,120/pcscf=b: 260 keeps its
        // first-inserted position with the new value c, and 120 keeps b.
        assertEquals("260/pcscf=c,120/pcscf=b", rows(DcDBInfo.getTableUri("PLMNIms")));
        // jansky_service adds one row beside the one already in the table, so a duplicate insert
        // would push the count above 2.
        assertEquals(2, count(JanskyConfig.MY_URI));
        assertTrue(new JanskyConfig(mApp).isJanskyServiceEnabled());

        ConfigInfo configInfo = new ConfigInfo(mApp);
        // A one-element array lets the anonymous observer report back, since the locals it
        // captures must be effectively final.
        final boolean[] changed = {false};
        // The observer's Handler is on the main looper, so onChange runs only once that looper is
        // idled.
        configInfo.registerContentObserver("configRefreshTime", new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                changed[0] = true;
            }
        });
        DcDBUtils.putString(mApp.getContentResolver(), ConfigInfo.MY_URI, "configRefreshTime", "300");
        // Runs the queued onChange; without this step changed[0] would still be false.
        ShadowLooper.idleMainLooper();
        assertTrue(changed[0]);
        assertEquals(300, configInfo.getRefreshTime());

        // After the provider's reset call the PLMN table is empty and the values fall back:
        // refresh time 0, service off, and the default sender id back in the jansky table.
        mApp.getContentResolver().call(DcDBInfo.CONTENT_URI, "reset", null, null);
        assertEquals(0, count(DcDBInfo.getTableUri("PLMNIms")));
        assertEquals(0, configInfo.getRefreshTime());
        assertFalse(new JanskyConfig(mApp).isJanskyServiceEnabled());
        assertEquals("YOUR_GCM_SENDER_ID", new JanskyConfig(mApp).getGcmSenderId());
    }

    /**
     * Wraps the sections in a deviceConfig root element so each fragment parses as a whole
     * document.
     */
    private void parse(String sections) {
        DeviceConfigParser.parseDeviceConfig(mApp, "<deviceConfig>" + sections + "</deviceConfig>");
    }

    private String rows(Uri uri) {
        StringBuilder sb = new StringBuilder();
        // Selects plmn, name and value for mcc 310 in _id order, so the joined string shows
        // insertion order and would show any duplicate row.
        try (Cursor c = mApp.getContentResolver().query(uri, new String[] {"plmn", "name", "value"}, "mcc=?", new String[] {"310"}, "_id")) {
            while (c.moveToNext()) {
                // Joins rows as plmn/name=value; a comma is added only before the second and later
                // rows.
                sb.append(sb.length() > 0 ? "," : "").append(c.getString(0)).append('/').append(c.getString(1)).append('=').append(c.getString(2));
            }
        }
        return sb.toString();
    }

    private int count(Uri uri) {
        // Counts every row of the table at uri, with no projection or filter.
        try (Cursor c = mApp.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }
}
