/*
 * Runs the app's message sync jobs under Robolectric against local sign-in, entitlement and
 * message-store servers, which are started once for the class and shared by every test. Most tests
 * first call activate, which gives the app a device config pointing at the store and an activated
 * primary line. They then drive work by firing the alarms the app set, by GCM pushes built with
 * event and push, or through a bound MsgSyncClient. Each waits with await until the phone's
 * providers, the app's sync tables or the store show the result; exists asks the store directly
 * over HTTP whether an object remains.
 */
package com.lge.jansky.msgsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.provider.CallLog;
import android.text.format.DateUtils;

import com.lge.jansky.connmngr.ConnMngrService;
import com.lge.jansky.connmngr.iface.IConnMngrService;
import com.lge.jansky.connmngr.proc.DeviceConfigParser;
import com.lge.jansky.host.AppHost;
import com.lge.jansky.msgsync.client.MsgSyncClient;
import com.lge.jansky.msgsync.client.MsgSyncClientError;
import com.android.providers.telephony.joyn.dto.DeletedMessageInfo;
import com.lge.jansky.msgsync.iface.IMsgSyncServiceCallback;
import com.lge.jansky.msgsync.iface.MsgFlag;
import com.lge.jansky.msgsync.sync.CustomCursorJoiner;
import com.lge.jansky.provider.iface.CallHistorySyncDB2;
import com.lge.jansky.provider.iface.DeletedMessageDB;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.RcsMessageSyncDB2;
import com.lge.jansky.service.JanskyGcmListenerService;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.jansky.provider.iface.SettingsNV;

import java.io.InputStream;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import stubs.phone.ImsStack;
import stubs.phone.PhoneProviders;
import stubs.phone.UsimCard;
import stubs.server.EntitlementServer;
import stubs.server.MessageStoreServer;
import stubs.server.SignInServer;

/** Message sync jobs (MsgSyncService) against the message-store stand-in and the phone's providers. */
@RunWith(RobolectricTestRunner.class)
public class MsgSyncTest {
	private static final String LINE = UsimCard.LINE_NUMBER;
	/**
	 * The line's MSISDN as a number, the key the service-instance rows are looked up by.
	 */
	private static final long LINE_ID = Long.parseLong(LINE);

	private static SignInServer sSignIn;
	private static EntitlementServer sSes;
	private static MessageStoreServer sStore;
	/**
	 * Device config text with the store's real port in it; tests derive variants from it with
	 * replace.
	 */
	private static String sConfig;

	private final Application mApp = RuntimeEnvironment.getApplication();
	private AppHost mHost;
	/**
	 * Collects error codes from the client's error listener; the copy-on-write list lets await
	 * read it while the listener adds to it.
	 */
	private final List<Integer> mErrors = new CopyOnWriteArrayList<>();

	@BeforeClass
	public static void startServers() throws Exception {
		// Built in dependency order: the entitlement server takes the sign-in server and the store
		// takes the entitlement server; stopServers stops them in reverse.
		sSignIn = new SignInServer();
		sSignIn.start();
		sSes = new EntitlementServer(sSignIn);
		sSes.start();
		sStore = new MessageStoreServer(sSes);
		sStore.start();
		// The primary line is registered once for the whole class, so every test's activation
		// finds it.
		sSes.addLine(UsimCard.LINE_NUMBER, "Mine", "primary", true);
		try (InputStream in = MsgSyncTest.class.getResourceAsStream("/device_config.xml")) {
			// Swaps the placeholder host:port for the store's port so that the URLs the app reads
			// from the config reach this store.
			sConfig = new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("127.0.0.1:PORT", "127.0.0.1:" + sStore.port());
		}
		sSes.setDeviceConfig(sConfig);
	}

	@AfterClass
	public static void stopServers() {
		sStore.stop();
		sSes.stop();
		sSignIn.stop();
	}

	/** The phone with the app's device config and its primary line activated at the entitlement stand-in. */
	private void activate(String deviceConfig) throws Exception {
		SettingsNV nv = new SettingsNV(mApp);
		nv.setString("SES_HOST", sSes.url());
		// A null config leaves the app with none, which syncBeforeDeviceConfigFindsNoActiveLine
		// relies on.
		if (deviceConfig != null) {
			DeviceConfigParser.parseDeviceConfig(mApp, deviceConfig);
		}
		ContentResolver.setMasterSyncAutomatically(true);
		mHost = new AppHost(true);
		// Binds ConnMngrService in process by calling its onBind directly, then wraps the returned
		// binder as the AIDL interface.
		IConnMngrService connMngr = IConnMngrService.Stub.asInterface(mHost.service(ConnMngrService.class)
				.onBind(new Intent("com.lge.jansky.connmngr.action.BIND_SERVICE")));
		connMngr.activatePrimaryLine();
		// Activation must leave exactly one activated line, or every later step works on the wrong
		// state.
		assertEquals(1, new MyLinesDB2(mApp).getActivatedLines().size());
		ImsStack.sendRegState(mApp, 1, UsimCard.LINE_NUMBER);
		mHost.runStartedServices();
		// ImsRegStateWatcher is a process singleton: it took the state and registered its receiver
		// with the first test's Application only
		nv.setInt("IMS_REG_STATE", 1);
		// Runs the host briefly so that work queued by the started services settles before the
		// test goes on.
		mHost.run(100);
	}

	/** Fires the type's sync alarm and waits until a sync of that type has run to its end. */
	private void sync(String action, int msgType) {
		// Taken before the alarm fires; the wait below needs an updated date at or after it, so a
		// date left over from an earlier sync cannot end it.
		long fired = System.currentTimeMillis();
		fireAlarm(action);
		SettingsNV nv = new SettingsNV(mApp);
		ServiceInstancesDB2 db = new ServiceInstancesDB2(mApp);
		await(() -> {
			ServiceInstancesDB2.ServiceInstance instance = db.getServiceInstance(LINE_ID);
			// msgType is the SYNC_STATE bit of the type: 1 reads the call date, 2 the RCS date,
			// anything else the VVM date; for 4 the wait ends once mVvmUpdatedDate >= fired and
			// bit 4 of SYNC_STATE is clear.
			long updated = msgType == 1 ? instance.mCallUpdatedDate
					: msgType == 2 ? instance.mRcsUpdatedDate : instance.mVvmUpdatedDate;
			return updated >= fired && (nv.getInt("SYNC_STATE", 0) & msgType) == 0;
		});
	}

	private long alarmAt(String action) {
		ShadowAlarmManager.ScheduledAlarm alarm = mHost.alarm(action);
		// -1 means no alarm is set for the action, as the stopped-alarm test expects.
		return alarm == null ? -1 : alarm.getTriggerAtMs();
	}

	private Intent lastBroadcast(String action) {
		List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
		// Walks from the newest broadcast back, so the most recent one with the action is
		// returned.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		throw new AssertionError("no broadcast " + action);
	}

	private void await(BooleanSupplier done) {
		// Polls at most 100 rounds of mHost.run(100); the assertion checks once more, so a
		// condition met in the last round still passes.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			mHost.run(100);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Fires the alarm the app set for this action, as the alarm manager would. */
	private void fireAlarm(String action) {
		// Fails at once when the app has set no alarm for the action, instead of letting a later
		// await time out.
		assertTrue("no alarm " + action, mHost.fireAlarms(action::equals) > 0);
	}

	private int count(Uri uri, String selection) {
		try (Cursor c = mApp.getContentResolver().query(uri, null, selection, null, null)) {
			return c.getCount();
		}
	}

	/** Attributes of a stored object from another number, dated some hours ago. */
	private static Map<String, String> attributes(int hoursAgo, String from) {
		// The store's DATE attribute is UTC text; a negative hoursAgo gives a future date, for
		// example -1 gives one hour ahead.
		SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		Map<String, String> attributes = new HashMap<>();
		attributes.put("DATE", utc.format(System.currentTimeMillis() - hoursAgo * 3600_000L));
		attributes.put("FROM", "tel:+" + from);
		attributes.put("TO", "tel:+" + LINE);
		attributes.put("DIRECTION", "In");
		return attributes;
	}

	private static Map<String, String> call(int hoursAgo, String from) {
		Map<String, String> attributes = attributes(hoursAgo, from);
		attributes.put("CALL-DURATION", "12");
		return attributes;
	}

	@Test
	public void alarmsSyncEachTypeOfTheLine() throws Exception {
		// maxSearch is cut from 50 to 1, and both stored calls must still land in the call log.
		activate(sConfig.replace("\"maxSearch\" value=\"50\"", "\"maxSearch\" value=\"1\""));
		// Selects exactly the two call-log rows carrying the ids the store returned.
		String calls = "jansky_object_id IN ('" + sStore.addObject(LINE, "folder-calls", call(2, "15550109999")) + "','"
				+ sStore.addObject(LINE, "folder-calls", call(1, "15550108888")) + "')";
		String rcs = sStore.addObject(LINE, "folder-rcs", chat("imdn-1", "hello"));
		sStore.addPayloadPart(rcs, "text/plain", "hello.txt", "hello".getBytes(StandardCharsets.UTF_8));
		sStore.addObject(LINE, "folder-vvm", attributes(1, "15550109999"));
		// VVM status 1 is set on the line before its sync is fired.
		new ServiceInstancesDB2(mApp).updateVvmStatus(LINE_ID, 1);
		SyncAlarm.syncAllLineOn(mApp, true);

		long before = System.currentTimeMillis();
		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG, 1);
		assertEquals(2, count(CallLog.Calls.CONTENT_URI, calls));
		assertTrue(new ServiceInstancesDB2(mApp).getServiceInstance(LINE_ID).mCallUpdatedDate >= before);
		// After the call-log sync the next call-log alarm lies at least 14 days ahead.
		assertTrue(alarmAt(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG) >= before + 14 * DateUtils.DAY_IN_MILLIS);

		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_RCS, 2);
		Uri messages = Uri.parse("content://" + PhoneProviders.RCS_MESSAGE);
		assertEquals(1, count(messages, "message_id='imdn-1' AND thread_id>0 AND body='hello'"));
		assertEquals(1, count(Uri.withAppendedPath(messages, "file_info"), "message_id='imdn-1'"));

		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_VVM, 4);
		Intent vvm = lastBroadcast("com.lge.ivvm.JANSKY_SYNC_RECEIVED");
		assertEquals("inbox", vvm.getStringExtra("folder"));
		// The VVM sync reaches the client only as a broadcast, so the inbox folder and the object
		// list are read from its extras.
		assertTrue(vvm.getStringExtra("object_list").contains("objectList"));

		// after a reboot the next call-log sync comes syncFromDaysCallLog days after the last one
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(AppHost.PACKAGE));
		ShadowLooper.idleMainLooper();
		assertEquals(new ServiceInstancesDB2(mApp).getServiceInstance(LINE_ID).mCallUpdatedDate + 14 * DateUtils.DAY_IN_MILLIS,
				alarmAt(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG));
	}

	@Test
	public void gcmPushesReachTheirJobs() throws Exception {
		activate(sConfig);
		JanskyGcmListenerService gcm = Robolectric.buildService(JanskyGcmListenerService.class).create().get();
		// The line's base URL on the store: NMS_HOST, then the percent-encoded tel:+ prefix and
		// the MSISDN; the pushes' resourceURL and folderURL are built on it.
		String calls = new SettingsNV(mApp).getString("NMS_HOST", null) + "/tel%3a%2b"
				+ new ServiceInstancesDB2(mApp).getServiceInstance(LINE_ID).mMsisdn;

		JSONObject vm = new JSONObject().put("pns-type", "vm").put("pns-subtype", "new");
		push(gcm, vm);
		await(() -> shadowOf(mApp).getBroadcastIntents().stream()
				.anyMatch(i -> "com.lge.ivvm.JANSKY_PUSH_RECEIVED".equals(i.getAction())));
		// The VM push must reach the broadcast unchanged, as the same JSON text.
		assertEquals(vm.toString(), lastBroadcast("com.lge.ivvm.JANSKY_PUSH_RECEIVED").getStringExtra("object"));

		// The object is stored before its changedObject push is sent, so the push names an id the
		// store holds.
		String id = sStore.addObject(LINE, "folder-calls", call(1, "15550109999"));
		JSONObject message = new JSONObject().put("sender", "tel:+15550109999").put("direction", "In")
				.put("recipients", new JSONArray().put(new JSONObject().put("uri", "tel:+" + LINE)))
				.put("call-timestamp", "2026-01-02T03:04:05Z").put("call-duration", "12");
		push(gcm, event("call", "changedObject", new JSONObject().put("resourceURL", calls + "/objects/" + id)
				.put("flags", new JSONObject().put("flag", new JSONArray())).put("message", message)));
		await(() -> count(CallLog.Calls.CONTENT_URI, "jansky_object_id='" + id + "'") == 1);

		// A non-zero date is planted so the fullsync push has something to reset to 0.
		new ServiceInstancesDB2(mApp).setCallUpdatedDate(LINE_ID, 1000);
		push(gcm, event("notify", "notifyObject", new JSONObject().put("message",
				new JSONObject().put("folderURL", calls + "/folders/folder-calls"))).put("pns-subtype", "fullsync"));
		// the retry alarm is set on the push's thread after the date is reset
		await(() -> new ServiceInstancesDB2(mApp).getServiceInstance(LINE_ID).mCallUpdatedDate == 0
				&& alarmAt(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG) > 0);

		// other types go to the listeners registered for them, here the line-info refresher's
		String msisdn = new ServiceInstancesDB2(mApp).getServiceInstance(LINE_ID).mMsisdn;
		push(gcm, new JSONObject().put("pns-type", "vowifi").put("pns-subtype", "msisdn-name-update")
				.put("message", new JSONObject().put("msisdn", msisdn).put("friendly-name", "Work")));
		await(() -> count(Uri.parse("content://com.lge.jansky.provider/line_info"), "friendly_name='Work'") == 1);
	}

	/**
	 * A later sync pairs the stored objects with the phone's by id, ordered as text (call10 before
	 * call2): new ones land once, the others stay as they are; a call deleted by push stays deleted.
	 */
	@Test
	public void laterSyncsAddNewObjectsAndKeepDeletedOnesAway() throws Exception {
		activate(sConfig);
		sStore.addObject("call2", LINE, "folder-calls", call(2, "15550104444"));
		sStore.addObject("rcs2", LINE, "folder-rcs", chat("imdn-rcs2", "first"));
		SyncAlarm.syncAllLineOn(mApp, true);
		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG, 1);
		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_RCS, 2);
		// The row's _id is kept to show the second sync leaves the existing row in place instead
		// of inserting it again.
		long call2 = rowId(CallLog.Calls.CONTENT_URI, "jansky_object_id='call2'");

		// dated an hour ahead, so after the last sync's date whatever the clock's seconds
		sStore.addObject("call10", LINE, "folder-calls", call(-1, "15550103333"));
		Map<String, String> chat = chat("imdn-rcs10", "second");
		chat.putAll(attributes(-1, "15550109999"));
		sStore.addObject("rcs10", LINE, "folder-rcs", chat);
		// Both second syncs must add call10 and rcs10 once, next to the rows from the first syncs.
		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG, 1);
		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_RCS, 2);
		assertEquals(call2, rowId(CallLog.Calls.CONTENT_URI, "jansky_object_id='call2'"));
		assertEquals(1, count(CallLog.Calls.CONTENT_URI, "jansky_object_id='call10'"));
		Uri messages = Uri.parse("content://" + PhoneProviders.RCS_MESSAGE);
		assertEquals(1, count(messages, "message_id='imdn-rcs2' AND sync_id='rcs2'"));
		assertEquals(1, count(messages, "message_id='imdn-rcs10' AND sync_id='rcs10'"));

		String calls = new SettingsNV(mApp).getString("NMS_HOST", null) + "/tel%3a%2b"
				+ new ServiceInstancesDB2(mApp).getServiceInstance(LINE_ID).mMsisdn;
		// A deletedObject push for call2 removes its call-log row.
		push(Robolectric.buildService(JanskyGcmListenerService.class).create().get(),
				event("call", "deletedObject", new JSONObject().put("resourceURL", calls + "/objects/call2")));
		await(() -> count(CallLog.Calls.CONTENT_URI, "jansky_object_id='call2'") == 0);
		// A later sync must not bring call2 back from the store.
		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG, 1);
		assertEquals(0, count(CallLog.Calls.CONTENT_URI, "jansky_object_id='call2'"));
		assertEquals(1, count(CallLog.Calls.CONTENT_URI, "jansky_object_id='call10'"));
	}

	/** Flags changed on the store after a call landed reach the call log at the next sync; stopping a type's alarm cancels it. */
	@Test
	public void laterSyncCopiesChangedFlagsAndStoppedAlarmsStayOff() throws Exception {
		activate(sConfig);
		String id = sStore.addObject(LINE, "folder-calls", call(2, "15550102222"));
		SyncAlarm.syncAllLineOn(mApp, true);
		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG, 1);
		// The sync table's flags for the object are set to SEEN between the two syncs; the second
		// sync must carry them into the call-log row's jansky_object_flags.
		new CallHistorySyncDB2(mApp).setFlags(id, MsgFlag.SEEN.mCode);
		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG, 1);
		assertEquals(1, count(CallLog.Calls.CONTENT_URI, "jansky_object_id='" + id + "' AND jansky_object_flags=" + MsgFlag.SEEN.mCode));

		// Stopping type 1 removes the call-log alarm, so alarmAt finds none.
		SyncAlarm.stopAlarm(mApp, 1);
		assertEquals(-1, alarmAt(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG));
	}

	/** A second walk over a joiner starts both cursors before their first rows again. */
	@Test
	public void joinerCanBeWalkedTwice() {
		MatrixCursor left = new MatrixCursor(new String[] {"id"});
		left.addRow(new Object[] {"a"});
		left.addRow(new Object[] {"b"});
		MatrixCursor right = new MatrixCursor(new String[] {"id"});
		right.addRow(new Object[] {"b"});
		// The left cursor has a, b and the right has b, so one walk yields LEFT on a and then BOTH
		// on b.
		CustomCursorJoiner joiner = new CustomCursorJoiner(left, new String[] {"id"}, right, new String[] {"id"});
		for (int pass = 0; pass < 2; pass++) {
			StringBuilder walk = new StringBuilder();
			for (CursorJoiner.Result result : joiner) {
				// The left cursor's current row is read after each result, so a pass that did not
				// rewind would read wrong values or run past the end.
				walk.append(result).append(left.getString(0));
			}
			assertEquals("LEFTaBOTHb", walk.toString());
		}
	}

	/** The _id of the one row the selection finds. */
	private long rowId(Uri uri, String selection) {
		try (Cursor c = mApp.getContentResolver().query(uri, null, selection, null, null)) {
			// Exactly one row must match, so the _id read is not taken from an arbitrary row.
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return c.getLong(c.getColumnIndexOrThrow("_id"));
		}
	}

	/** An expired line token starts TOKEN_EXPIRED, which fetches a new one, and the client hears error 7. */
	@Test
	public void expiredTokenIsRefreshedAndReportedToTheClient() throws Exception {
		activate(sConfig);
		ServiceInstancesDB2 db = new ServiceInstancesDB2(mApp);
		ServiceInstancesDB2.ServiceInstance instance = db.getServiceInstance(LINE_ID);
		// An expiration date in the past makes the line's token count as expired at the next sync.
		instance.setInstanceTokenExpirationDate("2020-01-01T00:00:00Z");
		db.insertOrUpdate(instance);
		// The client is bound before the alarm fires, so the error report has a listener to reach.
		client();

		SyncAlarm.syncAllLineOn(mApp, true);
		fireAlarm(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG);
		// The error alone is not enough: the stored expiration must also now lie in the future,
		// showing a new token was fetched.
		await(() -> mErrors.contains(MsgSyncClientError.ERROR_TOKEN_EXPIRED.getValue())
				&& db.getServiceInstance(LINE_ID).getInstanceTokenExpirationDate().getTime() > System.currentTimeMillis());
	}

	/** Before any device config the service counts as not installed, the app logs out, and the sync finds no line. */
	@Test
	public void syncBeforeDeviceConfigFindsNoActiveLine() throws Exception {
		// The server is shared by the class, so its config is restored in finally for the tests
		// that follow.
		sSes.setDeviceConfig(null);
		try {
			activate(null);
			client();

			SyncAlarm.syncAllLineOn(mApp, true);
			fireAlarm(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG);
			await(() -> mErrors.contains(MsgSyncClientError.ERROR_NOT_ACTIVE_LINE.getValue()));
			// A null selection counts every call-log row: nothing at all may have been synced.
			assertEquals(0, count(CallLog.Calls.CONTENT_URI, null));
		} finally {
			sSes.setDeviceConfig(sConfig);
		}
	}

	/** A client bound to the service, as the app's own are; its listener's errors go to mErrors. */
	private MsgSyncClient client() {
		MsgSyncClient client = new MsgSyncClient(mApp);
		client.setOnErrorListener((error, description) -> mErrors.add(error));
		client.initialize();
		// Returns only once the client reports itself bound to the service.
		await(client::isBounded);
		return client;
	}

	/** Local changes to synced calls go to the store: a flag as a flag update, a deletion as a delete. */
	@Test
	public void purgeSendsLocalChangesToTheStore() throws Exception {
		activate(sConfig);
		String seen = sStore.addObject(LINE, "folder-calls", call(2, "15550107777"));
		String gone = sStore.addObject(LINE, "folder-calls", call(1, "15550106666"));
		String chat = sStore.addObject(LINE, "folder-rcs", chat("imdn-purge", "bye"));
		SyncAlarm.syncAllLineOn(mApp, true);
		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG, 1);
		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_RCS, 2);

		// the user deletes the chat message: the conversations observer asks for an RCS purge
		mApp.getContentResolver().delete(Uri.parse("content://mms-sms-rcs/rcs-conversations"), "message_id=?",
				new String[] {"imdn-purge"});
		RcsMessageSyncDB2 rcs = new RcsMessageSyncDB2(mApp);
		// Status 2 in the RCS sync table marks the purge as done for the object.
		await(() -> rcs.getStatus(chat) == 2);
		assertFalse(exists(chat));

		ContentValues flags = new ContentValues();
		flags.put("jansky_object_flags", MsgFlag.SEEN.mCode);
		// The call-log row gets a SEEN flag and a second row is deleted, both local changes for
		// purge(1) to send.
		mApp.getContentResolver().update(CallLog.Calls.CONTENT_URI, flags, "jansky_object_id=?", new String[] {seen});
		mApp.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "jansky_object_id=?", new String[] {gone});
		client().purge(1);
		CallHistorySyncDB2 db = new CallHistorySyncDB2(mApp);
		// The deleted call must reach status 2 and the flagged call's sync row must show flags=2.
		await(() -> db.getStatus(gone) == 2 && count(Uri.withAppendedPath(CallHistorySyncDB2.CONTENT_URI, "call_history_sync"), "object_id='" + seen + "' AND flags=2") == 1);
		assertFalse(exists(gone));
		// No error may have reached the client during either purge.
		assertTrue(mErrors.isEmpty());
	}

	/** More than ten deletions go as bulk deletes; a bulk size of 0 sends them in one (it looped for ever). */
	@Test
	public void manyDeletionsGoAsOneBulkDelete() throws Exception {
		// maxBulkDelete is set to 0 instead of 20, the case the purge must still finish with.
		activate(sConfig.replace("\"maxBulkDelete\" value=\"20\"", "\"maxBulkDelete\" value=\"0\""));
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < 11; i++) {
			// Eleven calls, one more than ten, so the deletions go as a bulk delete.
			ids.add(sStore.addObject(LINE, "folder-calls", call(1, "1555010500" + i)));
		}
		SyncAlarm.syncAllLineOn(mApp, true);
		sync(SyncAlarmReceiver.ACTION_SYNC_VALUE_CALL_LOG, 1);
		// Deletes every call-log row of the line at once, so all eleven objects become local
		// deletions.
		mApp.getContentResolver().delete(CallLog.Calls.CONTENT_URI, "jansky_line_id=?", new String[] {LINE});

		client().purge(1);
		CallHistorySyncDB2 db = new CallHistorySyncDB2(mApp);
		// Every one of the eleven sync rows must reach status 2.
		await(() -> ids.stream().allMatch(id -> db.getStatus(id) == 2));
		assertFalse(exists(ids.get(10)));
		// After the purge the line's mAllowCallSync is expected to be false.
		assertFalse(new ServiceInstancesDB2(mApp).getServiceInstance(LINE_ID).mAllowCallSync);
	}

	/** Whether the store still holds the object, asked as the app asks, with the line's token. */
	private boolean exists(String id) throws Exception {
		ServiceInstancesDB2.ServiceInstance instance = new ServiceInstancesDB2(mApp).getServiceInstance(LINE_ID);
		HttpURLConnection get = (HttpURLConnection) new URL(new SettingsNV(mApp).getString("NMS_HOST", null)
				+ "/tel%3a%2b" + instance.mMsisdn + "/objects/" + id).openConnection();
		// Authorizes with the line's service instance token, as the app's own requests do.
		get.setRequestProperty("Authorization", "SIT " + instance.mServiceInstanceToken);
		try {
			// Any response other than 200 counts as the object being gone.
			return get.getResponseCode() == 200;
		} finally {
			get.disconnect();
		}
	}

	private static Map<String, String> chat(String imdn, String text) {
		Map<String, String> chat = attributes(1, "15550109999");
		chat.put("IMDN-MESSAGE-ID", imdn);
		chat.put("CONTENT-TYPE", "text/plain");
		chat.put("TEXTCONTENT", text);
		return chat;
	}

	/**
	 * Recent entries of the provider's deleted-message broadcast are kept, stale ones skipped; an RCS
	 * push for a kept message deletes it from the store.
	 */
	@Test
	public void deletedMessageInfoMakesTheRcsPushDeleteTheMessage() throws Exception {
		activate(sConfig);
		// Sets the default SMS package before the deleted-message broadcast is sent.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
		String id = sStore.addObject(LINE, "folder-rcs", chat("imdn-new", "hi"));
		ArrayList<DeletedMessageInfo> infos = new ArrayList<>();
		infos.add(new DeletedMessageInfo("imdn-new", System.currentTimeMillis(), Long.toString(LINE_ID)));
		// The second entry is dated a minute back and must be skipped as stale, while the current
		// one is stored.
		infos.add(new DeletedMessageInfo("imdn-old", System.currentTimeMillis() - 60_000, Long.toString(LINE_ID)));
		mApp.sendBroadcast(new Intent("action_delete_rcs_message_without_sync_data").setPackage(AppHost.PACKAGE)
				.putParcelableArrayListExtra("info", infos));
		// Delivers the broadcast to the app's receiver before its table is read.
		ShadowLooper.idleMainLooper();

		DeletedMessageDB db = new DeletedMessageDB(mApp);
		assertTrue(db.isExistDeletedMessage("imdn-new", Long.toString(LINE_ID)));
		assertFalse(db.isExistDeletedMessage("imdn-old", Long.toString(LINE_ID)));

		String url = new SettingsNV(mApp).getString("NMS_HOST", null) + "/tel%3a%2b"
				+ new ServiceInstancesDB2(mApp).getServiceInstance(LINE_ID).mMsisdn + "/objects/" + id;
		JSONObject message = new JSONObject().put("imdn-message-id", "imdn-new").put("sender", "tel:+15550109999")
				.put("recipients", new JSONArray().put(new JSONObject().put("uri", "tel:+" + LINE)))
				.put("direction", "In").put("message-time", "2026-01-02T03:04:05+0000").put("content", new JSONArray()
						.put(new JSONObject().put("content-type", "text/plain").put("content", "hi").put("rcs-data", new JSONObject())));
		push(Robolectric.buildService(JanskyGcmListenerService.class).create().get(), event("rcspage", "changedObject",
				new JSONObject().put("resourceURL", url).put("flags", new JSONObject().put("flag", new JSONArray()))
						.put("message", message)).put("pns-subtype", "chat"));
		// The push must both clear the kept deleted-message entry and mark the RCS sync row done
		// with status 2.
		await(() -> !db.isExistDeletedMessage("imdn-new", Long.toString(LINE_ID)) && new RcsMessageSyncDB2(mApp).getStatus(id) == 2);
		await(() -> {
			try {
				return !exists(id);
			} catch (Exception e) {
				// The lambda cannot throw exists' checked exceptions, so they are rethrown
				// unchecked and fail the test.
				throw new IllegalStateException(e);
			}
		});
	}

	/**
	 * Two syncs reaching the shared callbacks at once: the second waits for the first's broadcast on the callback
	 * list instead of opening its own in the middle of it (which Android refuses).
	 */
	@Test
	public void syncsReachingTheCallbacksAtOnceTakeTurns() throws Exception {
		MsgSyncCallback callbacks = MsgSyncCallback.getInstance();
		// The private callback list is swapped through reflection for one that controls when the
		// sync's broadcast returns; finally puts the original back.
		Field field = MsgSyncCallback.class.getDeclaredField("mCallbacks");
		field.setAccessible(true);
		Object list = field.get(callbacks);
		Thread test = Thread.currentThread();
		CountDownLatch inBroadcast = new CountDownLatch(1);
		CountDownLatch otherTried = new CountDownLatch(1);
		// A FutureTask, so sync.get() below rethrows any failure from the sync thread on the test
		// thread.
		FutureTask<Void> sync = new FutureTask<>(() -> callbacks.onSyncUpdated(1, 1), null);
		Thread syncThread = new Thread(sync);
		// the sync stays in its broadcast until the test thread waits for the callbacks' lock or has tried its own
		field.set(callbacks, new RemoteCallbackList<IMsgSyncServiceCallback>() {
			@Override
			public int beginBroadcast() {
				// Any other thread, here the test thread inside getClientCount, signals otherTried
				// once its own beginBroadcast has returned or thrown.
				if (Thread.currentThread() != syncThread) {
					try {
						return super.beginBroadcast();
					} finally {
						otherTried.countDown();
					}
				}
				int count = super.beginBroadcast();
				// Tells the test thread the sync is now inside its broadcast.
				inBroadcast.countDown();
				// Holds the broadcast open until the test thread has either tried its own
				// beginBroadcast or is blocked waiting for the callbacks object's monitor.
				while (otherTried.getCount() > 0 && !waitsFor(test, callbacks)) {
					Thread.onSpinWait();
				}
				return count;
			}
		});
		try {
			syncThread.start();
			inBroadcast.await();
			// Called while the sync is in its broadcast; it must wait its turn instead of
			// beginning a second broadcast on the list.
			callbacks.getClientCount();
			sync.get();
		} finally {
			field.set(callbacks, list);
		}
	}

	private static boolean waitsFor(Thread thread, Object lock) {
		// Reads which lock the thread is blocked or waiting on and matches it to the object by
		// identity hash code.
		LockInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(thread.getId()).getLockInfo();
		return info != null && info.getIdentityHashCode() == System.identityHashCode(lock);
	}

	private void push(JanskyGcmListenerService gcm, JSONObject message) {
		Bundle data = new Bundle();
		data.putString("push-message", message.toString());
		// Hands the JSON to the listener service as the push-message extra of a GCM message, then
		// runs the host briefly.
		gcm.onMessageReceived("gcm", data);
		mHost.run(50);
	}

	private static JSONObject event(String type, String kind, JSONObject object) throws Exception {
		// Wraps one event as pns-type plus nmsEventList.nmsEvent[0].kind, for example
		// event("call", "deletedObject", o) gives
		// {"pns-type":"call","nmsEventList":{"nmsEvent":[{"deletedObject":o}]}}.
		return new JSONObject().put("pns-type", type).put("nmsEventList",
				new JSONObject().put("nmsEvent", new JSONArray().put(new JSONObject().put(kind, object))));
	}
}
