package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Bundle;

import com.lge.jansky.connmngr.error.ConnMngrException;
import com.lge.jansky.connmngr.proc.DeviceActivation;
import com.lge.jansky.connmngr.proc.EAPAuthentication;
import com.lge.jansky.connmngr.proc.OpenAuthentication;
import com.lge.jansky.connmngr.proc.ServiceActivation;
import com.lge.jansky.msgsync.iface.MsgFlag;
import com.lge.jansky.phoneinfo.DeviceProfile;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.RegisteredDeviceDB2;
import com.lge.jansky.provider.iface.RegisteredMsisdnDB2;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.lib.cns.CNSClient;
import com.lge.lib.iam.IAMClient;
import com.lge.lib.iam.IAMException;
import com.lge.lib.iam.param.GetTokenRequest;
import com.lge.lib.nms.NMSClient;
import com.lge.lib.nms.NMSClientListener;
import com.lge.lib.nms.msg.FileInfo;
import com.lge.lib.nms.msg.MsgObject;
import com.lge.lib.wsg.WSGClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import stubs.phone.ShadowUsimTelephonyManager;
import stubs.phone.UsimCard;

/** One whole exchange per server stand-in, driven through the app's own clients. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsimTelephonyManager.class)
public class ServerExchangesTest {
	private static final String SIM = UsimCard.LINE_NUMBER;
	private static final String WORK = "+15550100002";
	private static final String EMAIL = "user@example.com";

	private static Servers sServers;

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final CredentialsNV mCredentials = new CredentialsNV(mApp);

	@BeforeClass
	public static void startServers() throws Exception {
		sServers = Servers.start();
		sServers.entitlement.addLine(SIM, "Mine", "primary", true);
		sServers.entitlement.addLine(WORK, "Work", "virtual", false);
	}

	@AfterClass
	public static void stopServers() {
		sServers.stop();
	}

	/** A phone pointed at the servers, holding an AKA token and the device config the entitlement server handed out. */
	@Before
	public void setUp() throws Exception {
		ShadowUsimTelephonyManager.install(mApp);
		sServers.pointAppAt(mApp);
		// Dropped before initialize, so each getInstance below builds its singleton with this
		// test's context and the server URLs just set.
		dropSingletons();
		EAPAuthentication.getInstance().initialize(mApp);
		EAPAuthentication.getInstance().updateIfNecessary();
		DeviceActivation.getInstance().manageConnectivity3(aka(), null);
	}

	/** The app's singletons keep the context and host of the test that built them. */
	@After
	public void dropSingletons() {
		for (Class<?> singleton : new Class<?>[] {DeviceActivation.class, ServiceActivation.class, OpenAuthentication.class,
				WSGClient.class, CNSClient.class}) {
			ReflectionHelpers.setStaticField(singleton, "sInstance", null);
		}
	}

	/**
	 * Read fresh on each call, so a token renewed during a test is the one later calls send.
	 */
	private String aka() {
		return mCredentials.getString("AKA_TOKEN_VALUE", null);
	}

	/**
	 * The order matters: getMsisdn and manageConnectivity0 must come first so that MyLinesDB2 has
	 * a primary line whose id can be read. manageService0 and manageService5 then run on that id.
	 * The returned id keys the service-instance and message-store lookups.
	 */
	private long activatePrimaryLine() throws Exception {
		DeviceActivation.getInstance().getMsisdn(aka());
		DeviceActivation.getInstance().manageConnectivity0(aka(), null);
		long line = new MyLinesDB2(mApp).getPrimaryLine().getId();
		ServiceActivation.getInstance().manageService0(line, aka(), null);
		ServiceActivation.getInstance().manageService5(line, aka(), null);
		return line;
	}

	/**
	 * The sign-in code ties EMAIL to both SIM and WORK. retrieveToken stores OAUTH_ACCESS_TOKEN,
	 * which is read back and passed to the profile, connectivity and provisioning calls.
	 */
	private void login() throws Exception {
		OpenAuthentication.getInstance().retrieveToken(sServers.signIn.newCode(EMAIL, SIM, WORK));
		String token = mCredentials.getString("OAUTH_ACCESS_TOKEN", null);
		OpenAuthentication.getInstance().retrieveUserProfile(token);
		DeviceActivation.getInstance().manageConnectivity4(aka(), token);
		DeviceActivation.getInstance().refreshServiceProvision(aka(), token);
	}

	@Test
	public void entitlementRenewsAkaTokenActivatesLineAndListsLinesAndDevices() throws Exception {
		String issued = aka();
		// Checking that the new value differs from both the issued token and "stale" shows that a
		// fresh token was stored, not the old one kept or the bad one left in place.
		mCredentials.setString("AKA_TOKEN_VALUE", "stale");
		EAPAuthentication.getInstance().updateIfNecessary();
		assertNotEquals(issued, aka());
		assertNotEquals("stale", aka());
		assertEquals(sServers.messageStore.url() + "/nms/v1/store", new SettingsNV(mApp).getString("NMS_HOST", null));

		// The line id from activatePrimaryLine keys the service-instance row whose token and
		// expiry are checked.
		ServiceInstancesDB2.ServiceInstance instance = new ServiceInstancesDB2(mApp).getServiceInstance(activatePrimaryLine());
		assertNotNull(instance.mServiceInstanceToken);
		assertTrue(instance.getInstanceTokenExpirationDate().getTime() > System.currentTimeMillis());

		login();
		assertEquals("virtual", new RegisteredMsisdnDB2(mApp).getMsisdn(WORK).mLineType);
		assertEquals(DeviceProfile.getDeviceName(mApp),
				new RegisteredDeviceDB2(mApp).getDevice(DeviceProfile.getDeviceId(mApp)).mDeviceName);
	}

	@Test
	public void signInIssuesTokenAndProfileAndSignsOut() throws Exception {
		OpenAuthentication iam = OpenAuthentication.getInstance();
		iam.retrieveToken(sServers.signIn.newCode(EMAIL, SIM, WORK));
		String token = mCredentials.getString("OAUTH_ACCESS_TOKEN", null);
		iam.retrieveUserProfile(token);
		assertEquals(EMAIL, mCredentials.getString("USER_EMAIL", null));
		assertNotNull(mCredentials.getString("OAUTH_TMOBILE_ID", null));

		// Once revoked, the same token must be refused by the server.
		iam.revokeToken(token);
		try {
			iam.retrieveUserProfile(token);
			fail("signed-out token still accepted");
		} catch (ConnMngrException expected) {
			// The server's refusal, not a network failure (3)
			assertEquals(1, expected.getErrorCode());
		}
	}

	/** cancel stops a sign-in request that the server holds unanswered. */
	@Test
	public void cancelStopsARunningSignInRequest() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			IAMClient client = new IAMClient("http://127.0.0.1:" + silent.getLocalPort() + "/iam/token");
			client.setTimeout(3000);
			GetTokenRequest request = new GetTokenRequest();
			request.mCode = request.mClientId = request.mRedirectUri = "x";
			// Yields -1 if getToken returns normally, otherwise the IAMException's mError, so the
			// assertion can compare the error code.
			FutureTask<Integer> call = new FutureTask<>(() -> {
				try {
					client.getToken(request);
					return -1;
				} catch (IAMException e) {
					return e.mError;
				}
			});
			new Thread(call).start();
			// Reading one byte confirms the request has reached the socket, so cancel hits a
			// request already in flight and not one still being sent.
			try (Socket held = silent.accept()) {
				held.getInputStream().read();
				client.cancel();
				// Stopped at once, not left to run into the timeout
				assertEquals(IAMException.ERROR_NETWORK_FAILURE, (int) call.get());
			}
		}
	}

	@Test
	public void messageStoreSearchesPagesFlagsAndDeletes() throws Exception {
		long line = activatePrimaryLine();
		String msisdn = SIM;
		// Four objects go in, but only two are expected back: the 2020 one is dated before
		// minDate, and the rcs one is outside the call-history folder set below. Of the two that
		// match, found's first entry is expected to be the one dated 2024-01-01.
		sServers.messageStore.addObject(msisdn, "folder-calls", attributes("2020-01-01T00:00:00Z"));
		sServers.messageStore.addObject(msisdn, "folder-rcs", attributes("2024-01-03T00:00:00Z"));
		sServers.messageStore.addObject(msisdn, "folder-calls", attributes("2024-01-02T00:00:00Z"));
		sServers.messageStore.addObject(msisdn, "folder-calls", attributes("2024-01-01T00:00:00Z"));
		NMSClient nms = new NMSClient(mApp);
		nms.setBaseUrl(new SettingsNV(mApp).getString("NMS_HOST", null));
		nms.setInstanceToken(new MyLinesDB2(mApp).getMyLine(line).getServiceInstanceToken());
		nms.setCallHistoryFolderId("folder-calls");
		Listener listener = new Listener();
		long minDate = 1704067200000L; // 2024-01-01T00:00:00Z

		// With 1 here, the two matches are expected to arrive in two onSearchCompleted calls.
		nms.search(line, msisdn, minDate, 1, 1, listener);
		assertEquals(2, listener.pages);
		assertEquals(2, listener.found.size());
		assertEquals("2024-01-01T00:00:00Z", listener.found.get(0).mAttributes.get("DATE"));
		MsgObject first = listener.found.get(0), second = listener.found.get(1);

		// One match is marked SEEN and the other deleted. The next search should find one object,
		// whose flags sum to SEEN's code.
		nms.upload(line, 1, first.mFlagURL, MsgFlag.SEEN.mCode, listener);
		nms.delete(line, 1, second.mResourceURL, listener);
		listener.found.clear();
		nms.search(line, msisdn, minDate, 10, 1, listener);
		assertEquals(1, listener.found.size());
		assertEquals(MsgFlag.SEEN.mCode, MsgFlag.getSumOfCode(listener.found.get(0).mFlags));

		ArrayList<String> rest = new ArrayList<>();
		rest.add(first.mResourceURL);
		nms.bulkDelete(line, 1, msisdn, rest, listener);
		listener.found.clear();
		nms.search(line, msisdn, minDate, 10, 1, listener);
		assertEquals(0, listener.found.size());
		// One upload, one delete and one bulkDelete give three completions, and no call reached
		// onError.
		assertEquals(3, listener.done);
		assertEquals(0, listener.errors);
	}

	@Test
	public void gatewayKeepsHuntGroupsAndAnswersWithLineData() throws Exception {
		activatePrimaryLine();
		login();
		WSGClient wsg = WSGClient.getInstance();
		// The first add answers 201 with a location. Adding the same number again answers 200, and
		// after remSimFromAllHuntGroups the add answers 201 once more.
		Bundle added = wsg.addHuntGroup(WORK, SIM, null, null);
		assertEquals(201, added.getInt("statuscode"));
		assertNotNull(added.getString("location"));
		assertEquals(200, wsg.addHuntGroup(WORK, SIM, null, null).getInt("statuscode"));
		assertEquals(0, wsg.remSimFromAllHuntGroups(SIM).getInt("result"));
		assertEquals(201, wsg.addHuntGroup(WORK, SIM, null, null).getInt("statuscode"));

		assertEquals(404, wsg.getE911Address(SIM).getInt("statuscode"));
		sServers.entitlement.setE911Address(SIM, "1 Main St");
		assertTrue(wsg.getE911Address(SIM).getString("content").contains("1 Main St"));
		assertNotNull(wsg.getTrn(SIM, "<telephony/>", null, 0).getString("location"));
		assertTrue(wsg.getBansAndLines(mCredentials.getString("OAUTH_TMOBILE_ID", null)).getString("content").contains(WORK));
	}

	@Test
	public void consentServerInitiatesAuthorizesQueriesAndCancels() throws Exception {
		// No line is activated here; only the MSISDN and the OAuth token are fetched. initiate
		// returns the email and work number given in the sign-in code.
		DeviceActivation.getInstance().getMsisdn(aka());
		OpenAuthentication.getInstance().retrieveToken(sServers.signIn.newCode(EMAIL, SIM, WORK));
		CNSClient cns = CNSClient.getInstance();
		Bundle initiated = cns.initiate();
		assertEquals(0, initiated.getInt("result"));
		assertEquals(EMAIL, initiated.getString("email_id"));
		assertEquals(WORK, initiated.getString("atn2"));

		String other = "+15550100003";
		assertEquals(0, cns.authorize(other).getInt("result"));
		// query returns its status as a Serializable map keyed by number. After cancel, no pending
		// entry remains.
		assertEquals("pending", ((Map<?, ?>) cns.query("pending").getSerializable("status")).get(other));
		assertEquals(0, cns.cancel(other).getInt("result"));
		assertTrue(((Map<?, ?>) cns.query("pending").getSerializable("status")).isEmpty());
	}

	private static Map<String, String> attributes(String date) {
		Map<String, String> attributes = new HashMap<>();
		attributes.put("DATE", date);
		attributes.put("FROM", "tel:+15550109999");
		return attributes;
	}

	/**
	 * Counts callbacks. found accumulates across searches, so the test clears it before each
	 * re-search. The object and payload callbacks are not exercised, so they do nothing.
	 */
	private static class Listener implements NMSClientListener.OnSearchCompletedListener {
		final List<MsgObject> found = new ArrayList<>();
		int pages, done, errors;

		@Override
		public void onSearchCompleted(int msgType, String content, ArrayList<MsgObject> objects, boolean hasNext) {
			pages++;
			found.addAll(objects);
		}

		@Override
		public void onUploadCompleted(boolean success, int msgType, String href, int flags) {
			done++;
		}

		@Override
		public void onDeleteCompleted(boolean success, int msgType, ArrayList<String> deleted) {
			done++;
		}

		@Override
		public void onObjectRquestCompleted(long lineId, MsgObject object) {
		}

		@Override
		public void onPayLoadRequestCompleted(ArrayList<FileInfo> files, boolean result) {
		}

		@Override
		public void onError(int code, String message) {
			errors++;
		}
	}
}
