package com.lge.jansky.wsgifservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;

import com.lge.jansky.connmngr.iface.IConnMngrService;
import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.host.AppHost;
import com.lge.jansky.wsgifservice.iface.IWsgIfService;
import com.lge.lib.wsg.param.GetTrnBody;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.phone.UsimCard;
import stubs.server.Servers;

/** WsgIfService's binder, called as another app would, against the gateway stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WsgIfServiceTest {
	private static final String SIM = UsimCard.LINE_NUMBER;
	private static final String WORK_LINE = "+15550100002";
	private static final String OTHER_SIM = "+15550100009";
	private static final String PAYLOAD = "<telephony><addressUri>sip:+15550100005@example.net</addressUri></telephony>";

	private final Application mApp = RuntimeEnvironment.getApplication();
	private AppHost mHost;
	private Servers mServers;
	private IWsgIfService mWsg;

	/** The SIM's line activated and the user signed in, as the app leaves them; then bound as another app. */
	@Before
	public void setUp() throws Exception {
		mHost = new AppHost(true, true);
		mServers = mHost.servers();
		mServers.entitlement.addLine(SIM, "Me", "primary", true);
		mServers.entitlement.addLine(WORK_LINE, "Work", "virtual", false);
		IConnMngrService connMngr = IConnMngrService.Stub.asInterface(mHost.bind("com.lge.jansky.connmngr.action.BIND_SERVICE"));
		assertTrue(connMngr.retrieveDeviceConfig().isSuccessful());
		connMngr.activatePrimaryLine();
		connMngr.login(mServers.signIn.newCode("me@example.com", SIM, WORK_LINE), true);
		mWsg = IWsgIfService.Stub.asInterface(mHost.bind("com.lge.jansky.wsgifservice.action.BIND_SERVICE"));
	}

	@After
	public void tearDown() {
		mHost.stop();
	}

	@Test
	public void eachCallReturnsTheGatewaysAnswer() throws Exception {
		Bundle trn = mWsg.getTrn(SIM, PAYLOAD, null, 0);
		assertResult(0, 201, trn);
		assertTrue(trn.getString("location").startsWith(mServers.gateway.url() + "/phone20/thirdpartycall/v1/imrn/"));
		// With a PIDF-LO part the body goes as multipart/mixed
		assertResult(0, 201, mWsg.getTrn(SIM, PAYLOAD, "<presence entity=\"pres:+15550100001@example.net\"/>", 8000));

		// The SIM joins the work line's hunt group (OAuth and AKA tokens), and another SIM the SIM line's (its SIT)
		Bundle added = mWsg.addHuntGroup(WORK_LINE, SIM, null, null);
		assertResult(0, 201, added);
		assertTrue(added.getString("location").endsWith("/lines/" + WORK_LINE + "/huntgroup/" + SIM));
		Bundle addedAll = mWsg.addHuntGroups(new String[] {SIM}, OTHER_SIM, null, "1234");
		assertResult(0, 200, addedAll);
		assertEquals("added", new JSONObject(addedAll.getString("content")).getJSONArray("results").getJSONObject(0).getString("status"));
		assertResult(0, 200, mWsg.remHuntGroup(SIM, OTHER_SIM));
		assertResult(0, 200, mWsg.remSimFromAllHuntGroups(SIM));
		// Both removals took effect: the SIM joins the work line's group anew, and nothing is left to remove
		assertResult(0, 201, mWsg.addHuntGroup(WORK_LINE, SIM, null, null));
		assertResult(4, 404, mWsg.remHuntGroup(SIM, OTHER_SIM));

		mServers.entitlement.setE911Address(SIM, "1 Main St, Springfield");
		Bundle address = mWsg.getE911Address(SIM);
		assertResult(0, 200, address);
		assertEquals("1 Main St, Springfield", new JSONObject(address.getString("content")).getString("address"));

		String id = mServers.messageStore.addObject(SIM, "folder-rcs", Map.of("SUBJECT", "hello"));
		Bundle message = mWsg.getArchivedMessage(SIM, id);
		assertResult(0, 200, message);
		assertTrue(message.getString("content").contains("hello"));

		Bundle bans = mWsg.getBansAndLines(mServers.signIn.accountOfLine(SIM).tmoId);
		assertResult(0, 200, bans);
		assertTrue(bans.getString("content").contains(WORK_LINE));
	}

	@Test
	public void failuresAreTellingResultCodes() throws Exception {
		// A number with no line of the app has no SIT to send; the gateway refuses it
		assertResult(4, 401, mWsg.getE911Address("+15550100007"));
		// A missing argument fails before any request
		Bundle empty = mWsg.getTrn(SIM, "", null, 0);
		assertEquals(1, empty.getInt("result"));
		assertFalse(empty.containsKey("statuscode"));

		// A gateway that takes the request but never answers: the caller's timeout ends the call
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
			ContentValues values = new ContentValues();
			values.put("value", "http://127.0.0.1:" + silent.getLocalPort() + "/wsg");
			mApp.getContentResolver().update(JanskyConfig.MY_URI, values, "name=?", new String[] {"WSGUri"});
			long start = System.currentTimeMillis();
			Bundle timedOut = mWsg.getTrn(SIM, PAYLOAD, null, 300);
			assertEquals(2, timedOut.getInt("result"));
			assertTrue(System.currentTimeMillis() - start < 4000);
		}
	}

	/** Each part's Content-Length is its size in bytes, also for text beyond ASCII. */
	@Test
	public void multipartLengthsCountBytes() throws Exception {
		String pidf = "<presence><note>Caf\u00e9 Z\u00fcrich</note></presence>";
		String body = GetTrnBody.format(PAYLOAD, pidf, "b_1");
		assertTrue(body.contains("Content-Length: " + pidf.getBytes(StandardCharsets.UTF_8).length + "\r\n"));
	}

	private static void assertResult(int result, int statusCode, Bundle bundle) {
		assertEquals(result + "/" + statusCode, bundle.getInt("result") + "/" + bundle.getInt("statuscode"));
	}
}
