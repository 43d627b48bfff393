/*
 * Exercises the provider-side wrappers, each of which reads and writes through LineProvider,
 * started under its authority before every test. The line tests register a SIM and a virtual
 * number, add service instances keyed by the number as a long, and read the result back through
 * MyLinesDB2 and RegisteredMsisdnDB2. Other tests cover the name/value stores, including
 * transactions and reset, and the call-history sync rows the cursor joiner reads in object-id
 * order.
 */
package com.lge.jansky.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.lge.jansky.provider.iface.AbstractDB;
import com.lge.jansky.provider.iface.CallHistorySyncDB2;
import com.lge.jansky.provider.iface.CredentialsNV;
import com.lge.jansky.provider.iface.LineInfoDB;
import com.lge.jansky.provider.iface.MyLinesDB2;
import com.lge.jansky.provider.iface.RegisteredMsisdnDB2;
import com.lge.jansky.provider.iface.ServiceInstancesDB2;
import com.lge.jansky.provider.iface.SettingsNV;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Lines, credentials, settings and sync rows stored through the wrappers and LineProvider. */
@RunWith(RobolectricTestRunner.class)
public class LineDatabaseTest {
	/**
	 * Line ids are these numbers parsed as long, so SIM gives id 12065550100.
	 */
	private static final String SIM = "12065550100";
	private static final String VIRTUAL = "12065550111";

	private Context mContext;

	@Before
	public void setUp() {
		// Every wrapper below resolves its URIs to this provider, so it must be created before any
		// of them is used.
		Robolectric.buildContentProvider(LineProvider.class).create("com.lge.jansky.provider");
		mContext = RuntimeEnvironment.getApplication();
	}

	/** The SIM line, once it has a service instance, is an activated primary line of my_lines. */
	@Test
	public void provisionedSimLineIsActivatedPrimaryLine() {
		addLines();
		ServiceInstancesDB2.ServiceInstance instance = newInstance(SIM);
		instance.mServiceInstanceToken = "sit";
		instance.setInstanceTokenExpirationDate("2030-01-02T03:04:05Z");
		new ServiceInstancesDB2(mContext).insertOrUpdate(instance);
		// The registration state is set so that the primary line reads as registered below.
		new LineInfoDB(mContext).updateRegistrationState(SIM, true);

		MyLinesDB2 myLines = new MyLinesDB2(mContext);
		assertEquals(1, myLines.getActivatedLines().size());
		MyLinesDB2.MyLine line = myLines.getPrimaryLine();
		// The primary line's id is the SIM number parsed as long.
		assertEquals(12065550100L, line.getId());
		assertEquals(1, line.getStatus());
		assertEquals("sit", line.getServiceInstanceToken());
		assertTrue(line.isRegistered() && line.isNotificationAllowed());
		MyLinesDB2.MyLine virtual = myLines.getMyLine(VIRTUAL);
		// VIRTUAL has no service instance, so it is neither primary nor activated and
		// getActiveMyLine returns null for it.
		assertFalse(virtual.isPrimaryLine() || virtual.getStatus() == 1);
		assertNull(myLines.getActiveMyLine(VIRTUAL));
		// The expiration string is read back as UTC, giving this millisecond value.
		assertEquals(1893553445000L, new ServiceInstancesDB2(mContext).getServiceInstance(line.getId())
				.getInstanceTokenExpirationDate().getTime());
	}

	/** A refresh of the registered lines keeps a re-listed line's id, so its service instance stays. */
	@Test
	public void relistedLineKeepsIdAndServiceInstance() {
		addLines();
		ServiceInstancesDB2 instances = new ServiceInstancesDB2(mContext);
		instances.insertOrUpdate(newInstance(VIRTUAL));
		RegisteredMsisdnDB2 registered = new RegisteredMsisdnDB2(mContext);

		// Removing the virtual lines and listing VIRTUAL again within one transaction is the
		// refresh under test.
		registered.beginTransaction();
		registered.removeVirtualLines();
		registered.addMsisdn(new RegisteredMsisdnDB2.RegisteredMsisdn(VIRTUAL, "Work", "virtual", false, true, "vowifi", "fp"));
		registered.endTransaction(true);
		// Drops service instances whose line is no longer registered; VIRTUAL's instance survives
		// only if its row kept its _id.
		instances.delete("_msisdn_id NOT IN (SELECT _id FROM registered_msisdn)", null);

		assertEquals(2, registered.getAllMsisdns().size());
		assertEquals(12065550111L, new MyLinesDB2(mContext).getActiveMyLine(VIRTUAL).getId());

		// Removing the virtual lines without listing them again makes the same cleanup drop
		// VIRTUAL's instance, while the SIM line stays.
		registered.removeVirtualLines();
		instances.delete("_msisdn_id NOT IN (SELECT _id FROM registered_msisdn)", null);
		assertNull(instances.getServiceInstance(VIRTUAL));
		assertEquals(SIM, registered.getMsisdn(12065550100L).mMsisdn);
	}

	/** Name/value stores: seeded settings, numbers kept as text, credentials wiped by reset. */
	@Test
	public void settingsAndCredentialsKeepNamedValues() {
		SettingsNV settings = new SettingsNV(mContext);
		// Seeded values are there before any write.
		assertEquals(3, settings.getInt("LOG_LEVEL", 0));
		assertEquals("true", settings.getString("JANSKY_SERVICE", null));
		settings.setString("DATA_CONNECTION_SYNC_TIMER", "30");
		settings.setInt("SYNC_STATE", 1);
		// A second write to a name replaces the first.
		settings.setInt("SYNC_STATE", 0xF);
		// A value written as the text "30" is read back as a long.
		assertEquals(30L, settings.getLong("DATA_CONNECTION_SYNC_TIMER", 0L));
		assertEquals(0xF, settings.getInt("SYNC_STATE", 0));
		// A name never set yields the default given.
		assertEquals(-1, settings.getInt("IMS_REG_STATE", -1));

		CredentialsNV credentials = new CredentialsNV(mContext);
		credentials.setString("OAUTH_ACCESS_TOKEN", "token");
		credentials.setLong("AKA_TOKEN_ADDED", 1234L);
		// A long is stored as text, so it reads back as "1234".
		assertEquals("1234", credentials.getString("AKA_TOKEN_ADDED", null));
		// reset wipes the credential store only; the setting written above remains.
		credentials.reset();
		assertNull(credentials.getString("OAUTH_ACCESS_TOKEN", null));
		assertEquals("30", settings.getString("DATA_CONNECTION_SYNC_TIMER", null));
	}

	/** Writes between begin and end are kept only when the transaction ends successfully. */
	@Test
	public void transactionKeepsWritesOnlyOnSuccess() {
		SettingsNV settings = new SettingsNV(mContext);
		settings.beginTransaction();
		settings.setString("SIT_URL", "https://a.example");
		// Ending with false discards the write made inside the transaction.
		settings.endTransaction(false);
		assertNull(settings.getString("SIT_URL", null));

		settings.beginTransaction();
		settings.setString("SIT_URL", "https://b.example");
		settings.endTransaction(true);
		assertEquals("https://b.example", settings.getString("SIT_URL", null));
	}

	/** Sync rows are replaced by object id and read in object-id order, as the cursor joiner needs. */
	@Test
	public void syncRowsAreKeyedAndOrderedByObjectId() {
		CallHistorySyncDB2 db = new CallHistorySyncDB2(mContext);
		db.addCallHistory(newCallHistory("b", 1));
		db.addCallHistory(newCallHistory("a", 1));
		// The second row for "a" replaces the first, so "a" reads status 2.
		db.addCallHistory(newCallHistory("a", 2));

		assertEquals(2, db.getStatus("a"));
		// An object id with no row reads status 0.
		assertEquals(0, db.getStatus("c"));
		try (Cursor cursor = db.query(null, "line_id=?", new String[] {"7"})) {
			assertEquals(2, cursor.getCount());
			// Rows come back in object-id order, "a" before "b", although "b" was added first.
			assertEquals("a", AbstractDB.getString(cursor, "object_id"));
			cursor.moveToNext();
			assertEquals("b", CallHistorySyncDB2.getString(cursor, "object_id"));
		}
		db.deleteCallHistoryByLineID(7);
		try (Cursor cursor = db.query(null, null, null)) {
			// Once the line's rows are deleted the query finds none, and getBlob is expected to
			// yield null.
			assertNull(AbstractDB.getBlob(cursor, "call_object"));
		}
	}

	private void addLines() {
		// The MSISDN credential names SIM as the phone's own number; with it the first test
		// expects SIM to be the primary line.
		new CredentialsNV(mContext).setString("MSISDN", SIM);
		RegisteredMsisdnDB2 registered = new RegisteredMsisdnDB2(mContext);
		registered.addMsisdn(new RegisteredMsisdnDB2.RegisteredMsisdn(SIM, null, null, false, false, null, "fp"));
		registered.addMsisdn(new RegisteredMsisdnDB2.RegisteredMsisdn(VIRTUAL, "Work", "virtual", false, true, "vowifi", "fp"));
	}

	private static ServiceInstancesDB2.ServiceInstance newInstance(String msisdn) {
		// The instance's id is the number parsed as long, the same id the line gets in my_lines.
		return new ServiceInstancesDB2.ServiceInstance(Long.parseLong(msisdn), "vowifi", "si-" + msisdn, true, 0,
				msisdn, null, null, null, null, null, null, null, true, true, true);
	}

	private static CallHistorySyncDB2.CallHistory newCallHistory(String objectId, int status) {
		CallHistorySyncDB2.CallHistory history = new CallHistorySyncDB2.CallHistory();
		history.mId = -1;
		history.mObjectId = objectId;
		history.mCallObject = new byte[] {1};
		history.mStatus = status;
		history.mLineId = 7;
		return history;
	}
}
