package com.lge.jansky.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;

import com.lge.jansky.IntentUtil;
import com.lge.jansky.authapi.AuthApiService;
import com.lge.jansky.authapi.iface.IAuthApiService;
import com.lge.jansky.connmngr.ConnMngrService;
import com.lge.jansky.connmngr.iface.IConnMngrService;
import com.lge.jansky.deviceconfig.ConfigInfo;
import com.lge.jansky.host.AppHost;
import com.lge.jansky.phoneinfo.DeviceProfile;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.PendingMsisdnDB;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.lib.util.PrefUtil;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubs.phone.ImsStack;
import stubs.phone.UsimCard;
import stubs.server.EntitlementServer;
import stubs.server.Servers;
import stubs.server.SignInServer;

/** JanskyService's jobs, from the Application's start against the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class JanskyServiceTest {
	private static final String SIM = UsimCard.LINE_NUMBER;
	private static final long SIM_ID = 15550100001L;
	private static final String WORK = "+15550100002";
	private static final long WORK_ID = 15550100002L;
	private static final String ASKED = "+15550100003";
	private static final String GONE = "+15550100004";
	private static final String EMAIL = "user@example.com";

	private final Application mApp = RuntimeEnvironment.getApplication();
	private Servers mServers;
	private SignInServer mSignIn;
	private EntitlementServer mSes;
	private AppHost mHost;

	/** The servers up with the SIM's line and a second line of the account, then the app started as on a phone. */
	@Before
	public void start() throws Exception {
		mHost = new AppHost(true, true);
		mServers = mHost.servers();
		mSignIn = mServers.signIn;
		mSes = mServers.entitlement;
		mSes.addLine(SIM, "Mine", "primary", true);
		mSes.addLine(WORK, "Work", "secondary", false);
		mHost.runStartedServices();
		waitFor("primary line activated", () -> sit(SIM_ID) != null);
	}

	@After
	public void stop() {
		mHost.stop();
	}

	/** J1/J3: the start fetches the device config, activates the SIM's line and then tells the service is available. */
	@Test
	public void startActivatesPrimaryLineAndShowsServiceAvailable() {
		assertEquals(SIM, mSes.lineOfSit(sit(SIM_ID)));
		assertTrue(new ConfigInfo(mApp).isDeviceConfigProvisioned());
		waitFor("service available dialog", () -> {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return isDialogShown(R.string.alert_jansky_config_true_title);
		});
	}

	/**
	 * J1/J3: a new IMSI (the SIM signed in before had another) drops the line info and the old SIM's lines, token
	 * and sign-in, fetches the device config afresh and, once the line of the new SIM is activated, opens the
	 * sign-in screen of a user who was logged in.
	 */
	@Test
	public void simSwapResetsLineInfoAndDeviceConfig() throws Exception {
		String token = logIn();
		String oldSit = sit(SIM_ID);
		new LineInfoDB(mApp).updateFriendlyName("+15550100009", "Old SIM's line");
		setDeviceConfig("\"1.2.0\"", "\"1.3.0\"");
		PrefUtil.set(mApp, "key_imsi", "001019999999999");
		mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "ABSENT"));
		waitFor("signed out", () -> mSignIn.account(token) == null
				&& new CredentialsNV(mApp).getString("OAUTH_ACCESS_TOKEN", null) == null);
		assertEquals(UsimCard.IMSI, PrefUtil.get(mApp, "key_imsi", null));
		assertEquals(0, count(new LineInfoDB(mApp).getContentUri(), "msisdn=?", "+15550100009"));
		assertNull(new MyLinesDB2(mApp).getMyLine(WORK_ID));
		// a fetch or an activation racing the sign-out can fail; each is retried when its back-off alarm goes off, or
		// for a fetch sent with the token just signed out (401, taken as a changed account) when the data comes back
		waitFor("config fetched again", () -> {
			retryDue("com.lge.jansky.service.action.DeviceConfigManager");
			if (ShadowToast.showedToast(mApp.getString(R.string.toast_account_changed_logout))) {
				ShadowToast.reset();
				NetworkInfo online = setActiveNetwork(null);
				mHost.run(200);
				setActiveNetwork(online);
			}
			return "1.3.0".equals(new ConfigInfo(mApp).getVersion());
		});
		waitFor("sign-in screen", () -> {
			retryDue("com.lge.jansky.service.PrimaryLineActivator");
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Intent started = shadowOf(mApp).getNextStartedActivity();
			return started != null && Settings.ACTION_ADD_ACCOUNT.equals(started.getAction());
		});
		assertNotEquals(oldSit, sit(SIM_ID));
	}

	/** Makes this the phone's data connection (null: none) and broadcasts the change; gives the one before. */
	private NetworkInfo setActiveNetwork(NetworkInfo network) {
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo before = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(network);
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		return before;
	}

	/** As two minutes passing would: fires the action's alarm if it is due by then (a back-off retry). */
	private void retryDue(String action) {
		ShadowAlarmManager.ScheduledAlarm alarm = mHost.alarm(action);
		if (alarm != null && alarm.getTriggerAtMs() < SystemClock.elapsedRealtime() + 120_000) {
			mHost.fireAlarms(action::equals);
		}
	}

	/** J1: the device config turning the service off (config-change push) logs out, disables the account and says so. */
	@Test
	public void serviceTurnedOffLogsOut() throws Exception {
		String token = logIn();
		setDeviceConfig("\"1.2.0\"", "\"1.3.0\"", "\"jansky_service\" value=\"1\"", "\"jansky_service\" value=\"0\"");
		push("{\"pns-type\":\"notify\",\"pns-subtype\":\"config-change\"}");
		waitFor("signed out", () -> mSignIn.account(token) == null);
		waitFor("unavailable dialog", () -> {
			ShadowLooper.idleMainLooper();
			return isDialogShown(R.string.alert_jansky_config_false_title);
		});
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mApp.getPackageManager().getComponentEnabledSetting(
				new ComponentName(AppHost.SETTINGS_APP, "com.lge.jansky.settings.authenticator.AuthenticatorService")));
	}

	/** J1/J3: the login is announced; an activated line joins the SIM to its hunt group, registers its push token and turns sync on. */
	@Test
	public void lineActivatedJoinsHuntGroupAndRegistersPushToken() throws Exception {
		logIn();
		waitFor("login announced", () -> sent("com.lge.jansky.linemanager.action.LOGIN"));
		connMngr().activateLine(WORK_ID, true, false, false);
		waitFor("SIM in the line's hunt group", () -> mServers.gateway.huntGroup(WORK).contains(digits(SIM)));
		waitFor("push token of the line", () -> mSes.pushToken(WORK, "vowifi") != null);
		assertEquals(0xF, new SettingsNV(mApp).getInt("SYNC_STATE", 0));
	}

	/** J2: TOKEN_EXPIRED fetches a new SIT for the line. */
	@Test
	public void tokenExpiredRefreshesSit() {
		String old = sit(SIM_ID);
		mApp.startService(IntentUtil.getSitExpiredIntent(SIM_ID));
		waitFor("new SIT", () -> !old.equals(sit(SIM_ID)));
		assertEquals(SIM, mSes.lineOfSit(sit(SIM_ID)));
	}

	/** J2: REMOVE_ACCOUNT signs out at the server and removes the account's data; the line info stays without remove_cache. */
	@Test
	public void removeAccountLogsOutAndRemovesData() throws Exception {
		String token = logIn();
		new LineInfoDB(mApp).updateFriendlyName(WORK, "Work phone");
		mApp.startService(IntentUtil.getRemoveAccountIntent(false));
		waitFor("signed out", () -> mSignIn.account(token) == null);
		waitFor("data removed", () -> new MyLinesDB2(mApp).getMyLine(WORK_ID) == null
				&& new CredentialsNV(mApp).getString("OAUTH_ACCESS_TOKEN", null) == null);
		assertEquals(1, count(new LineInfoDB(mApp).getContentUri(), "msisdn=?", WORK));
		waitFor("primary line activated again", () -> sit(SIM_ID) != null);
	}

	/** J2: with remove_cache and no data connection the logout waits for the data to come back, then removes the line info too. */
	@Test
	public void removeAccountOfflineWaitsForData() throws Exception {
		String token = logIn();
		new LineInfoDB(mApp).updateFriendlyName(WORK, "Work phone");
		NetworkInfo online = setActiveNetwork(null);
		mApp.startService(IntentUtil.getRemoveAccountIntent(true));
		mHost.run(300);
		assertNotNull(mSignIn.account(token));
		setActiveNetwork(online);
		waitFor("signed out", () -> mSignIn.account(token) == null);
		waitFor("line info removed", () -> count(new LineInfoDB(mApp).getContentUri(), "msisdn=?", WORK) == 0);
	}

	/** J2: a global-logout push through GCM logs the user out. */
	@Test
	public void globalLogoutPushLogsOut() throws Exception {
		String token = logIn();
		push("{\"pns-type\":\"iam\",\"pns-subtype\":\"global-logoutpn\"}");
		waitFor("signed out", () -> mSignIn.account(token) == null);
		assertEquals(mApp.getString(R.string.toast_global_logout), ShadowToast.getTextOfLatestToast());
	}

	/** J2: ADD_HUNT_GROUP adds the line at the gateway; after repeated 504 replies (three retries) the error dialog opens. */
	@Test
	public void addHuntGroupRetriesThenShowsErrorDialog() throws Exception {
		logIn();
		mApp.startService(IntentUtil.getAddHuntGroupIntent(WORK_ID));
		waitFor("SIM in the line's hunt group", () -> mServers.gateway.huntGroup(WORK).contains(digits(SIM)));
		mServers.gateway.failWith(504);
		mApp.startService(IntentUtil.getAddHuntGroupIntent(WORK_ID));
		waitFor("error dialog", () -> {
			ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
			return isDialogShown(R.string.alert_logout_logbackin_title);
		});
	}

	/**
	 * J4/J2: at login the lines pending at the consent server are stored, and those that left the list are
	 * notified as approved (now a registered line: the SIM's) or rejected.
	 */
	@Test
	public void loginReportsPendingLines() throws Exception {
		String token = logIn();
		IAuthApiService authApi = IAuthApiService.Stub.asInterface(mHost.service(AuthApiService.class)
				.onBind(new Intent("com.lge.jansky.authapi.action.BIND_SERVICE")));
		assertEquals(0, authApi.authorize(ASKED).getInt("result", 1));
		mApp.startService(IntentUtil.getRemoveAccountIntent(false));
		waitFor("signed out", () -> mSignIn.account(token) == null);
		waitFor("primary line activated again", () -> sit(SIM_ID) != null);
		PendingMsisdnDB pending = new PendingMsisdnDB(mApp);
		pending.addPendingMsisdn(new PendingMsisdnDB.PendingMsisdn(SIM, "t1"));
		pending.addPendingMsisdn(new PendingMsisdnDB.PendingMsisdn(GONE, "t2"));
		logIn();
		waitFor("notified", () -> notification(SIM) != null && notification(GONE) != null);
		assertEquals(mApp.getString(R.string.request_line_notification_approved), text(notification(SIM)));
		assertEquals(mApp.getString(R.string.request_line_notification_rejected), text(notification(GONE)));
		assertEquals(1, pending.getAllPendingMsisdns().size());
		assertNotNull(pending.getPendingMsisdn(ASKED));
	}

	/** J5: the IMS broadcast updates settings and line flags, is passed on, and a logged-in user is warned of an unregistered line. */
	@Test
	public void imsRegStateUpdatesLinesAndWarns() throws Exception {
		logIn();
		ImsStack.sendRegState(mApp, 1);
		waitFor("warned", () -> mApp.getString(R.string.toast_some_line_not_registered).equals(ShadowToast.getTextOfLatestToast()));
		ImsStack.sendRegState(mApp, 1, SIM);
		waitFor("line registered", () -> new MyLinesDB2(mApp).getMyLine(SIM_ID).isRegistered());
		assertEquals(1, new SettingsNV(mApp).getInt("IMS_REG_STATE", 0));
		assertTrue(sent("com.lge.jansky.linemanager.action.IMS_REG_STATE_CHANGED"));
	}

	/** J5/J3: line and IMS state broadcasts that another app sends are not taken; the IMS stack's still are. */
	@Test
	public void broadcastsOfOtherAppsAreNotTaken() throws Exception {
		SettingsNV settings = new SettingsNV(mApp);
		waitFor("SIM line's activation taken", () -> settings.getInt("SYNC_STATE", 0) == 0xF);
		settings.setInt("SYNC_STATE", 0);
		PackageInfo info = new PackageInfo();
		info.packageName = "com.example.other";
		shadowOf(mApp.getPackageManager()).installPackage(info);
		Context other = mApp.createPackageContext(info.packageName, 0);
		other.sendBroadcast(IntentUtil.getLineActivatedIntent(WORK_ID));
		ImsStack.sendRegState(other, 1, SIM);
		ImsStack.sendRegState(mApp, 0);
		waitFor("IMS state passed on", () -> !imsStatesPassedOn().isEmpty());
		assertEquals(List.of(0), imsStatesPassedOn());
		assertEquals(0, settings.getInt("SYNC_STATE", -1));
	}

	private List<Integer> imsStatesPassedOn() {
		return shadowOf(mApp).getBroadcastIntents().stream()
				.filter(i -> "com.lge.jansky.linemanager.action.IMS_REG_STATE_CHANGED".equals(i.getAction()))
				.map(i -> i.getIntExtra("state", -1)).collect(Collectors.toList());
	}

	/** J2: without the SIM's number in the credentials, adding a line to a hunt group does not fail. */
	@Test
	public void addHuntGroupWithoutSimNumber() {
		new CredentialsNV(mApp).setString("MSISDN", null);
		HuntGroupManager.getInstance().addHuntGroup(WORK_ID);
	}

	/** A job that keeps failing retries up to its limit, also once the back-off has reached its cap, and then stops. */
	@Test
	public void failingRefreshStopsAtRetryLimit() {
		String action = "com.lge.jansky.service.FailingRefresher";
		Refresher failing = new Refresher(action) {
			@Override
			protected void refresh() {
				onFail();
			}
		};
		failing.setBackoffInterval(60, 100);
		failing.setMaxRetryCount(5);
		for (int failures = 1; failures <= 6; failures++) {
			failing.onExpired();
			assertEquals("retry after failure " + failures, failures <= 5, mHost.alarm(action) != null);
			failing.stop();
		}
	}

	/** J6: a new device name reaches the server. */
	@Test
	public void deviceNameChangeReachesServer() throws Exception {
		logIn();
		Settings.System.putString(mApp.getContentResolver(), "lg_device_name", "Kitchen phone");
		waitFor("name at the server", () -> "Kitchen phone".equals(mSes.deviceName(DeviceProfile.getDeviceId(mApp))));
	}

	private String logIn() throws Exception {
		connMngr().login(mSignIn.newCode(EMAIL, SIM, WORK), true);
		waitFor("lines of the account", () -> new MyLinesDB2(mApp).getMyLine(WORK_ID) != null);
		return new CredentialsNV(mApp).getString("OAUTH_ACCESS_TOKEN", null);
	}

	private IConnMngrService connMngr() {
		return IConnMngrService.Stub.asInterface(mHost.service(ConnMngrService.class)
				.onBind(new Intent("com.lge.jansky.connmngr.action.BIND_SERVICE")));
	}

	private String sit(long lineId) {
		MyLinesDB2.MyLine line = new MyLinesDB2(mApp).getMyLine(lineId);
		String sit = line == null ? null : line.getServiceInstanceToken();
		return sit == null || sit.isEmpty() ? null : sit;
	}

	private Notification notification(String tag) {
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(tag, 1);
	}

	private boolean sent(String action) {
		return shadowOf(mApp).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
	}

	private static String text(Notification notification) {
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private boolean isDialogShown(int titleId) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && mApp.getString(titleId).equals(shadowOf(dialog).getTitle().toString());
	}

	/** A push message as GCM hands it to the app. */
	private void push(String json) {
		Bundle data = new Bundle();
		data.putString("push-message", json);
		mHost.service(JanskyGcmListenerService.class).onMessageReceived("123456789012", data);
	}

	/** The entitlement server hands out the test device config with these texts replaced (pairs of old, new). */
	private void setDeviceConfig(String... replacements) throws Exception {
		try (InputStream in = getClass().getResourceAsStream("/device_config.xml")) {
			String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			for (int i = 0; i < replacements.length; i += 2) {
				xml = xml.replace(replacements[i], replacements[i + 1]);
			}
			mServers.setDeviceConfig(xml);
		}
	}

	private int count(Uri uri, String where, String... args) {
		try (Cursor c = mApp.getContentResolver().query(uri, null, where, args, null)) {
			return c.getCount();
		}
	}

	private static String digits(String msisdn) {
		return msisdn.replaceAll("\\D", "");
	}

	private void waitFor(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			mHost.run(50);
		}
	}
}
