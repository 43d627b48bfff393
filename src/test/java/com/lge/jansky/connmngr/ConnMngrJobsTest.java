package com.lge.jansky.connmngr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.Settings;

import com.lge.jansky.IntentUtil;
import com.lge.jansky.connmngr.iface.IConnMngrService;
import com.lge.jansky.connmngr.iface.IConnMngrServiceCallback;
import com.lge.jansky.connmngr.proc.XmlParseUtil;
import com.lge.jansky.deviceconfig.ConfigInfo;
import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.msgsync.sync.PushInfoUpdate;
import com.lge.jansky.phoneinfo.DeviceProfile;
import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.RegisteredDeviceDB2;
import com.lge.jansky.provider.iface.RegisteredMsisdnDB2;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.lib.nms.msg.PushNotification;

import com.lge.jansky.connmngr.client.ConnMngrClient;
import com.lge.jansky.connmngr.client.ConnMngrClientListener;
import com.lge.jansky.host.AppHost;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.service.DeviceNameRefresher;
import com.lge.jansky.service.GcmTokenManager;
import com.lge.jansky.service.PrimaryLineActivator;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.phone.UsimCard;
import stubs.server.EntitlementServer;
import stubs.server.GatewayServer;
import stubs.server.Servers;
import stubs.server.SignInServer;

/** Line and account jobs of the connection manager, from where the app starts them, against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConnMngrJobsTest {
	/**
	 * Broadcast actions the tests wait for; broadcast() returns the latest intent sent with each
	 * action.
	 */
	private static final String ACTIVATED = "com.lge.jansky.linemanager.action.LINE_ACTIVATED";
	private static final String DEACTIVATED = "com.lge.jansky.linemanager.action.LINE_DEACTIVATED";
	private static final String REMOVED = "com.lge.jansky.linemanager.action.LINE_REMOVED";
	private static final String REFRESHED = "com.lge.jansky.linemanager.action.LINE_REFRESHED";
	/**
	 * The work line, added to the server with "virtual" and false, where the SIM's line has
	 * "primary" and true.
	 */
	private static final String SECOND = "+15550100002";

	private AppHost mHost;
	private Application mApp;
	private SignInServer mSignIn;
	private EntitlementServer mSes;
	private GatewayServer mWsg;
	private CredentialsNV mCredentials;
	private MyLinesDB2 mMyLines;
	private Servers mServers;
	private ConnMngrClient mClient;
	/**
	 * Blocking queue because callbacks can arrive off the test thread; next() waits up to 20 s for
	 * each entry.
	 */
	private final LinkedBlockingQueue<String> mEvents = new LinkedBlockingQueue<>();
	/**
	 * One recorder serves both the registered binder callback and client listeners, so every route
	 * feeds mEvents in the same "progress error" form.
	 */
	private final Progress mProgress = new Progress();

	@Before
	public void setUp() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		mHost = new AppHost(true, true);
		mServers = mHost.servers();
		mSignIn = mServers.signIn;
		mSes = mServers.entitlement;
		mWsg = mServers.gateway;
		// Both lines exist before any job runs; tests that need a line missing remove it
		// afterwards.
		mSes.addLine(UsimCard.LINE_NUMBER, "Me", "primary", true);
		mSes.addLine(SECOND, "Work", "virtual", false);
		mCredentials = new CredentialsNV(mApp);
		mMyLines = new MyLinesDB2(mApp);
	}

	@After
	public void tearDown() {
		// Each test gets a fresh host from setUp and stops it here.
		mHost.stop();
	}

	@Test
	public void primaryLineActivatorActivatesThePrimaryLine() {
		PrimaryLineActivator.getInstance().start();
		// Waits for the ACTIVATED broadcast and takes its line_id.
		long lineId = activated();

		MyLinesDB2.MyLine line = mMyLines.getPrimaryLine();
		assertEquals(line.getId(), lineId);
		assertEquals(UsimCard.LINE_NUMBER, line.getMsisdn());
		// The stored service instance token must map back to the SIM's number at the server, and
		// the stored AKA token must be one the server issued.
		assertEquals(UsimCard.LINE_NUMBER, mSes.lineOfSit(line.getServiceInstanceToken()));
		assertTrue(mSes.isAkaToken(mCredentials.getString("AKA_TOKEN_VALUE", null)));
	}

	@Test
	public void akaTokenIsKeptWhileValidAndRenewedFromTheUsimWhenRejected() {
		activated();
		String token = mCredentials.getString("AKA_TOKEN_VALUE", null);
		assertTrue(client().registerPushToken(-1).isSuccessful());
		// A valid token is reused: the successful call leaves the stored value unchanged.
		assertEquals(token, mCredentials.getString("AKA_TOKEN_VALUE", null));

		mCredentials.setString("AKA_TOKEN_VALUE", "revoked");
		// The stored token is one the server never issued, yet the call still succeeds and leaves
		// a token the server recognizes.
		assertTrue(client().registerPushToken(-1).isSuccessful());
		assertTrue(mSes.isAkaToken(mCredentials.getString("AKA_TOKEN_VALUE", null)));
	}

	@Test
	public void withoutAPrimaryLineActivationFailsAndBacksOffAndLoginIsRefused() throws Exception {
		mSes.removeLine(UsimCard.LINE_NUMBER);
		// With the primary line gone, the background activation fails and leaves a retry alarm;
		// alarmIn rounds to seconds, and the delay must be a multiple of 30, such as 30 or 60.
		await(() -> alarmIn(PrimaryLineActivator.class.getName()) > 0);
		assertEquals(0, alarmIn(PrimaryLineActivator.class.getName()) % 30);

		client().activatePrimaryLine(mProgress);
		// The explicit activation reports progress 5 with error 1060 through onProgress.
		assertEquals("5 1060", next());
		service().login(mSignIn.newCode("me@example.com", UsimCard.LINE_NUMBER), true);
		// Sign-in is refused without an activated primary line: progress 0, error 1.
		assertEquals("login 0 1", next());
	}

	@Test
	public void loginAsksForTheE911AddressThenSignsInAndLoadsTheLines() throws Exception {
		activated();
		service().login(mSignIn.newCode("me@example.com", UsimCard.LINE_NUMBER, SECOND), false);
		// With no E911 address on the server, the login callback gets the server's /e911 URL; only
		// the prefix is checked because the data after it varies.
		assertTrue(next().startsWith("login-e911 " + mSes.url() + "/e911 "));

		// A refused code is a generic failure, not a network failure (3)
		service().login("unknown code", true);
		assertEquals("login 2 1", next());

		mSes.setE911Address(UsimCard.LINE_NUMBER, "1 Main St");
		// Once the address exists, the same sign-in completes as "login 1 0".
		login();
		assertEquals("me@example.com", mSignIn.account(mCredentials.getString("OAUTH_ACCESS_TOKEN", null)).email);
		assertEquals("me@example.com", mCredentials.getString("USER_EMAIL", null));
		// The expiry is stored in epoch milliseconds; 3000 * 1000 ms means at least 50 minutes
		// ahead.
		assertTrue(mCredentials.getLong("OAUTH_EXPIRE_DATE", 0) > System.currentTimeMillis() + 3000 * 1000);
		assertNotNull(mMyLines.getMyLine(SECOND));
		assertEquals("Me", new RegisteredMsisdnDB2(mApp).getMsisdn(UsimCard.LINE_NUMBER).mLineName);
	}

	@Test
	public void activateAndDeactivateALine() throws Exception {
		activated();
		login();
		long id = mMyLines.getMyLine(SECOND).getId();
		service().activateLine(id, false, true, false);
		// "activate-e911 " is 14 characters and "/e911" is 5, so the substring keeps only the
		// prefix and the URL and ignores the server data.
		assertEquals("activate-e911 " + mSes.url() + "/e911", next().substring(0, 14 + mSes.url().length() + 5));

		service().activateLine(id, true, false, true);
		assertEquals("1 0", next());
		// Testing ims_reg rather than non-null waits for this line's broadcast, since the primary
		// line's ACTIVATED broadcast is already in the list.
		await(() -> broadcast(ACTIVATED).getBooleanExtra("ims_reg", false));
		assertEquals(SECOND, mSes.lineOfSit(mMyLines.getMyLine(id).getServiceInstanceToken()));
		// Activation also adds the SIM's number to the work line's hunt group on the gateway.
		await(() -> mWsg.huntGroup(SECOND).contains(UsimCard.LINE_NUMBER));

		// Deactivation goes through the client listener, because the binder's deactivate callback
		// records nothing.
		client().deactivateLine(id, false, mProgress::onProgress);
		assertEquals("1 0", next());
		await(() -> broadcast(DEACTIVATED) != null);
		assertEquals(id, broadcast(DEACTIVATED).getLongExtra("line_id", -1));
		assertTrue(mWsg.huntGroup(SECOND).isEmpty());
		// Deactivation clears the hunt group and the line's local service instance token.
		assertNull(mMyLines.getMyLine(id).getServiceInstanceToken());
	}

	@Test
	public void provisionPushRefreshesTheLinesAndReportsRemovedOnes() throws Exception {
		activated();
		login();
		long id = mMyLines.getMyLine(SECOND).getId();
		mSes.removeLine(SECOND);
		// Once the server no longer has the line, this push subtype triggers a refresh of the
		// lines, which reports the dropped one in REMOVED.
		PushInfoUpdate.getInstance().setPushInfo(push("conn_mgr", "unlink-msisdnpn"));
		await(() -> broadcast(REMOVED) != null);

		// line_ids holds the removed ids; only the work line was dropped, so the first entry is
		// its id.
		assertEquals(id, broadcast(REMOVED).getLongArrayExtra("line_ids")[0]);
		assertNull(mMyLines.getMyLine(SECOND));
		assertNotNull(mMyLines.getPrimaryLine());
	}

	@Test
	public void expiredTokenIsRefreshedAndAnInstanceTheServerForgotIsProvisionedAgain() {
		long id = activated();
		login();
		String sit = mMyLines.getMyLine(id).getServiceInstanceToken();
		// The expiry intent makes the service fetch a new token; REFRESHED marks the end.
		mApp.startService(IntentUtil.getSitExpiredIntent(id));
		await(() -> broadcast(REFRESHED) != null);
		String refreshed = mMyLines.getMyLine(id).getServiceInstanceToken();
		assertTrue(!refreshed.equals(sit) && mSes.lineOfSit(refreshed) != null);

		ServiceInstancesDB2 instances = new ServiceInstancesDB2(mApp);
		ServiceInstancesDB2.ServiceInstance instance = instances.getServiceInstance(id);
		// The local instance id is replaced with one the server does not know, so the refresh must
		// provision the instance again.
		instance.mServiceInstanceId = "forgotten";
		instances.insertOrUpdate(instance);
		assertTrue(client().refreshSit(id).isSuccessful());
		assertEquals(UsimCard.LINE_NUMBER, mSes.lineOfSit(mMyLines.getMyLine(id).getServiceInstanceToken()));

		// One that the server still rejects after it was provisioned again fails, and is not recovered over and over.
		mSes.rejectInstanceTokens(2);
		// After the rejections the refresh returns progress 16 rather than success.
		assertEquals(16, client().refreshSit(id).getProgress());
	}

	@Test
	public void configChangePushFetchesTheDeviceConfigAndAServerErrorIsReported() throws Exception {
		activated();
		String config = new String(Files.readAllBytes(Paths.get("src/test/resources/device_config.xml")), StandardCharsets.UTF_8);
		// Version 1.2.0 becomes 1.3.0 and /wsg becomes /wsg2, so both waits below prove that the
		// new config was fetched and stored.
		mServers.setDeviceConfig(config.replace("\"1.2.0\"", "\"1.3.0\"").replace("/wsg", "/wsg2"));
		PushInfoUpdate.getInstance().setPushInfo(push("notify", "config-change"));
		await(() -> "1.3.0".equals(new ConfigInfo(mApp).getVersion()));
		await(() -> new JanskyConfig(mApp).getWSGUri().endsWith("/wsg2"));

		mSes.setDeviceConfig(null);
		// With no config at the entitlement server, the fetch reports progress 8.
		assertEquals(8, client().retrieveDeviceConfig().getProgress());
	}

	@Test
	public void indentedConnectivityDataIsFlattenedWithOneCommaPerValue() {
		String xml = "<a>\n  <node id=\"x\">\n    <v>1</v>\n    <v>2</v>\n  </node>\n</a>";
		// Expected form: the node's attribute as "nodeid=x:", then each v as "vid=null:" plus its
		// text and one comma; the indentation text between elements adds no entries.
		assertEquals("nodeid=x:vid=null:1,vid=null:2,", XmlParseUtil.parseDevicConfigByTagAndAttribute(xml, "a", "v"));
	}

	@Test
	public void pushTokenIsRegisteredForTheDeviceAndEachLineAndReRegisteredOnTime() throws Exception {
		activated();
		String token = new SettingsNV(mApp).getString("GCM_TOKEN", null);
		// The settings token must reach the server for the primary line under "vowifi".
		await(() -> token.equals(mSes.pushToken(UsimCard.LINE_NUMBER, "vowifi")));

		String device = "GcmTokenRegistration." + GcmTokenManager.KEY_CONNMGR_TOKEN;
		String line = "GcmTokenRegistration." + mMyLines.getPrimaryLine().getId();
		// Re-registration alarms are named by GcmTokenManager's class name,
		// "$GcmTokenRegistration.", and either the device key or the line id; both must be set.
		await(() -> alarmIn(GcmTokenManager.class.getName() + "$" + device) > 0 && alarmIn(GcmTokenManager.class.getName() + "$" + line) > 0);
		new SettingsNV(mApp).setString("GCM_TOKEN", "renewed");
		// Only the registration alarms fire; each must send the renewed token for the "vowifi" and
		// "conn-mgr" entries.
		mHost.fireAlarms(action -> action.contains("GcmTokenRegistration"));
		await(() -> "renewed".equals(mSes.pushToken(UsimCard.LINE_NUMBER, "vowifi"))
				&& "renewed".equals(mSes.pushToken(UsimCard.LINE_NUMBER, "conn-mgr")));
	}

	@Test
	public void deviceNameAndFriendlyNameReachTheServer() throws Exception {
		long id = activated();
		login();
		Settings.System.putString(mApp.getContentResolver(), "lg_device_name", "Kitchen");
		DeviceNameRefresher.getInstance().start();
		String deviceId = DeviceProfile.getDeviceId(mApp);
		RegisteredDeviceDB2 devices = new RegisteredDeviceDB2(mApp);
		// Each pass runs a provisioning refresh and re-reads the device row until it carries the
		// name from system settings.
		await(() -> client().refreshServiceProvision().isSuccessful() && "Kitchen".equals(devices.getDevice(deviceId).mDeviceName));

		assertTrue(service().setFriendlyName(id, "Work").isSuccessful());
		// The local friendly name is cleared so that only the refresh can restore "Work" from the
		// server.
		new LineInfoDB(mApp).updateFriendlyName(UsimCard.LINE_NUMBER, null);
		assertTrue(client().refreshServiceProvision().isSuccessful());
		assertEquals("Work", column("line_info", "friendly_name", UsimCard.LINE_NUMBER));
	}

	@Test
	public void logoutRemovesTheLinesAndTheDeviceAndSignsOut() throws Exception {
		long id = activated();
		login();
		String sit = mMyLines.getMyLine(id).getServiceInstanceToken();
		String access = mCredentials.getString("OAUTH_ACCESS_TOKEN", null);
		await(() -> mSes.pushToken(UsimCard.LINE_NUMBER, "vowifi") != null);

		mApp.startService(IntentUtil.getRemoveAccountIntent(false));
		// The cleared access token marks the end of logout; the server must then have dropped the
		// push token, the line's instance token and the sign-in account.
		await(() -> mCredentials.getString("OAUTH_ACCESS_TOKEN", null) == null);
		assertNull(mSes.pushToken(UsimCard.LINE_NUMBER, "vowifi"));
		assertNull(mSes.lineOfSit(sit));
		assertNull(mSignIn.account(access));
	}

	@Test
	public void deviceConfigFetchThatFailedAtStartIsRetriedWhenItsAlarmGoesOff() throws Exception {
		String action = "com.lge.jansky.service.action.DeviceConfigManager";
		mSes.setDeviceConfig(null);
		// The fetch at start fails with no config, leaves this alarm set and stores no version.
		await(() -> alarmIn(action) > 0);
		assertNull(new ConfigInfo(mApp).getVersion());

		mServers.setDeviceConfig(new String(Files.readAllBytes(Paths.get("src/test/resources/device_config.xml")), StandardCharsets.UTF_8));
		// Only this alarm fires; the refetch stores the resource file's version, 1.2.0.
		mHost.fireAlarms(action::equals);
		await(() -> "1.2.0".equals(new ConfigInfo(mApp).getVersion()));
	}

	@Test
	public void sitRefreshTimerRenewsALineTokenWhenItExpires() {
		// The first activation gets a 2 s token; the long lifetime after it keeps the renewed
		// token from expiring again during the wait.
		mSes.setSitLifetime(2000);
		long id = activated();
		String sit = mMyLines.getMyLine(id).getServiceInstanceToken();
		mSes.setSitLifetime(24 * 3600 * 1000L);
		await(() -> !sit.equals(mMyLines.getMyLine(id).getServiceInstanceToken()));
		assertEquals(UsimCard.LINE_NUMBER, mSes.lineOfSit(mMyLines.getMyLine(id).getServiceInstanceToken()));
	}

	private static PushNotification push(String type, String subtype) throws Exception {
		// Builds a push that has only pns-type and pns-subtype.
		return new PushNotification(new com.lge.lib.http.client.net.response.JSONObject(
				"{\"pns-type\":\"" + type + "\",\"pns-subtype\":\"" + subtype + "\"}"));
	}

	private long activated() {
		await(() -> broadcast(ACTIVATED) != null);
		// The latest ACTIVATED broadcast's line id, or -1 when it has none.
		return broadcast(ACTIVATED).getLongExtra("line_id", -1);
	}

	private void login() {
		try {
			// A code for both lines with true; "login 1 0" is the expected success.
			service().login(mSignIn.newCode("me@example.com", UsimCard.LINE_NUMBER, SECOND), true);
			assertEquals("login 1 0", next());
		} catch (Exception e) {
			// Rethrown unchecked so that tests and lambdas need no throws clause.
			throw new AssertionError(e);
		}
	}

	private ConnMngrClient client() {
		// One client per test, made on first use; running the host 50 ms lets the bind complete
		// before the first call.
		if (mClient == null) {
			mClient = new ConnMngrClient(mApp);
			mClient.initialize(null);
			mHost.run(50);
		}
		return mClient;
	}

	/** The binder as the settings app holds it, with its callback registered. */
	private IConnMngrService service() throws RemoteException {
		// A new binder from the host's service instance each time, with mProgress registered on
		// it.
		IConnMngrService service = IConnMngrService.Stub.asInterface(
				mHost.service(ConnMngrService.class).onBind(new Intent("com.lge.jansky.connmngr.action.BIND_SERVICE")));
		service.registerCallback(mProgress);
		return service;
	}

	private String next() throws InterruptedException {
		String event = mEvents.poll(20, TimeUnit.SECONDS);
		// A missing result fails with "no result" after the 20 s wait.
		assertNotNull("no result", event);
		return event;
	}

	/** Seconds until the alarm for this action goes off, 0 if none is set. */
	private long alarmIn(String action) {
		ShadowAlarmManager.ScheduledAlarm alarm = mHost.alarm(action);
		// For example, a trigger 30400 ms ahead gives 30.4, which rounds to 30.
		return alarm == null ? 0 : Math.round((alarm.triggerAtTime - SystemClock.elapsedRealtime()) / 1000.0);
	}

	private String column(String table, String column, String msisdn) {
		try (Cursor c = mApp.getContentResolver().query(Uri.parse("content://com.lge.jansky.provider/" + table),
				new String[] { column }, "msisdn=?", new String[] { msisdn }, null)) {
			// The first matching row's value, or null when no row matches; try-with-resources
			// closes the cursor.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Records what the service reports, as the settings app's callback and a client listener would get it. */
	private class Progress extends IConnMngrServiceCallback.Stub implements ConnMngrClientListener.ActivateLineProgressListener {
		public void onProgressLogin(int progress, int error) {
			mEvents.add("login " + progress + " " + error);
		}

		/**
		 * Logout progress is not recorded; the logout test checks server state instead.
		 */
		public void onProgressLogout(int progress, int error) {
		}

		public void onProgressActivateLine(int progress, int error) {
			// Binder activation progress takes the same route as a client listener, so both give
			// "progress error".
			onProgress(progress, error);
		}

		public void onProgressDeactivateLine(int progress, int error) {
		}

		public void onUpdateE911AddressForLogin(String serverUrl, String serverData) {
			mEvents.add("login-e911 " + serverUrl + " " + serverData);
		}

		public void onUpdateE911AddressForActivateLine(String serverUrl, String serverData) {
			onUpdateE911Address(serverUrl, serverData);
		}

		public void onProgress(int progress, int error) {
			mEvents.add(progress + " " + error);
		}

		public void onUpdateE911Address(String serverUrl, String serverData) {
			mEvents.add("activate-e911 " + serverUrl + " " + serverData);
		}
	}

	private Intent broadcast(String action) {
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		// Scans from the end, so the newest broadcast with the action wins.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	private void await(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		// The condition is checked before each 50 ms run, so one already met returns at once; the
		// deadline is 30 s.
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			mHost.run(50);
		}
	}
}
