/*
 * Drives the line and device-config content providers only through the application's
 * ContentResolver, the way another app would reach them. Each test first queries every table, then
 * puts a descendant observer on the provider root so a list records, in order, each URI the writes
 * notify, and compares that list with the expected sequence. Helpers build one-column
 * ContentValues, read one column of one row, and send the provider's insertOrUpdate call.
 */
package com.lge.jansky.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.jansky.provider.iface.AbstractDB;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LineProvider and DeviceConfigProvider as another app reaches them: through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ProvidersTest {
	private static final Uri LINES = AbstractDB.CONTENT_URI;
	private static final Uri MY_LINES = Uri.withAppendedPath(LINES, "my_lines");
	private static final String[] LINE_TABLES = {"settings", "credentials", "epdg_address", "jansky_services",
			"registered_msisdn", "registered_device", "device_services", "service_instances", "my_lines",
			"call_history_sync", "rcs_message_sync", "accounts", "line_info", "pending_msisdn", "deleted_message"};

	private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

	/**
	 * Every table answers; rows are read, updated and deleted by id; a write notifies its table or
	 * the root (and my_lines when it touches a line); a transaction notifies once, at its end.
	 */
	@Test
	public void lineProviderServesTablesRowsAndNotifications() {
		for (String table : LINE_TABLES) {
			try (Cursor c = mResolver.query(Uri.withAppendedPath(LINES, table), null, null, null, null)) {
				assertNotNull(table, c);
			}
		}
		List<Uri> seen = observe(LINES);

		Uri accounts = Uri.withAppendedPath(LINES, "accounts");
		Uri row = mResolver.insert(accounts, values("logout_progress", "1"));
		mResolver.insert(accounts, values("logout_progress", "5"));
		// An update by row id also honours the selection: the row holds 1, so the first update
		// matches once; the second asks for 1 again after the value became 2 and changes nothing.
		assertEquals(1, mResolver.update(row, values("logout_progress", "2"), "logout_progress=?", new String[] {"1"}));
		assertEquals(0, mResolver.update(row, values("logout_progress", "3"), "logout_progress=?", new String[] {"1"}));
		assertEquals("2", value(row, "logout_progress"));
		assertEquals(1, mResolver.delete(row, null, null));
		assertNull(value(row, "logout_progress"));
		// Trace: the two inserts notify the table URI, the matching update and the delete notify
		// the row URI, and the update that changed no row adds nothing.
		assertEquals(List.of(accounts, accounts, row, row), seen);
		Uri other = mResolver.insert(accounts, values("logout_progress", "1"));
		assertEquals(1, mResolver.delete(other, "logout_progress=? OR logout_progress=?", new String[] {"5", "1"}));

		seen.clear();
		Uri registered = Uri.withAppendedPath(LINES, "registered_msisdn");
		// Between beginTransaction and endTransaction the inserts notify nothing; ending with
		// successful set and the table URI in the bundle notifies once each on the root and on
		// my_lines, not once per insert.
		mResolver.call(registered, "beginTransaction", null, null);
		Uri line = mResolver.insert(registered, values("msisdn", "12065550100"));
		mResolver.insert(registered, values("msisdn", "12065550111"));
		assertTrue(seen.isEmpty());
		Bundle end = new Bundle();
		end.putBoolean("successful", true);
		end.putParcelable("uri", registered);
		mResolver.call(registered, "endTransaction", null, end);
		assertEquals(List.of(LINES, MY_LINES), seen);

		seen.clear();
		// Renaming a line notifies the root and my_lines, while changing its type notifies the
		// root only, so the list grows by three.
		mResolver.update(line, values("line_name", "Work"), null, null);
		mResolver.update(line, values("line_type", "virtual"), null, null);
		assertEquals(List.of(LINES, MY_LINES, LINES), seen);

		seen.clear();
		Uri settings = Uri.withAppendedPath(LINES, "settings");
		ContentValues[] batch = {values("name", "A"), values("name", "LOG_LEVEL"), values("name", "B")};
		// Three rows are offered and two are reported inserted; the whole batch notifies the
		// settings table once.
		assertEquals(2, mResolver.bulkInsert(settings, batch));
		assertEquals(List.of(settings), seen);
	}

	/**
	 * Every config table answers; rows are reached by id; insertOrUpdate upserts by name; reset
	 * re-seeds and notifies the whole provider.
	 */
	@Test
	public void deviceConfigProviderServesTablesRowsAndCalls() {
		// Each config table answers a query and reports the directory MIME type built from its
		// name.
		for (String table : DcDBInfo.getTables()) {
			Uri uri = DcDBInfo.getTableUri(table);
			try (Cursor c = mResolver.query(uri, null, null, null, null)) {
				assertNotNull(table, c);
			}
			assertEquals("vnd.android.cursor.dir/" + table, mResolver.getType(uri));
		}
		List<Uri> seen = observe(DcDBInfo.CONTENT_URI);

		Uri vvm = DcDBInfo.getTableUri("vvmConfig");
		Uri row = mResolver.insert(vvm, values("name", "vvm_pin"));
		assertEquals("vnd.android.cursor.item/vvmConfig", mResolver.getType(row));
		assertEquals(1, mResolver.update(row, values("value", "1234"), null, null));
		// With a row id and a selection that matches nothing, no row changes, so the value stays
		// 1234 and no notification is recorded.
		assertEquals(0, mResolver.update(row, values("value", "0000"), "name=?", new String[] {"other"}));
		assertEquals("1234", value(row, "value"));
		assertEquals(1, mResolver.delete(row, null, null));

		assertNotNull(insertOrUpdate(vvm, "native_vvm_enabled", "1"));
		// An empty content map gives a null reply, while a named pair gives a Bundle.
		assertNull(insertOrUpdate(vvm, null, null));
		try (Cursor c = mResolver.query(vvm, new String[] {"value"}, "name=?", new String[] {"native_vvm_enabled"}, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			assertEquals("1", c.getString(0));
		}

		mResolver.call(DcDBInfo.CONTENT_URI, "reset", null, null);
		// Trace: the insert notifies vvm, the update and delete notify the row, insertOrUpdate
		// notifies vvm, and reset notifies the provider root.
		assertEquals(List.of(vvm, row, row, vvm, DcDBInfo.CONTENT_URI), seen);
		// After reset the first vvmConfig row holds 0, so reset replaced what the test wrote.
		try (Cursor c = mResolver.query(vvm, new String[] {"value"}, null, null, null)) {
			c.moveToFirst();
			assertEquals("0", c.getString(0));
		}
	}

	/**
	 * Puts the table URI and a name-to-value map in the extras and calls insertOrUpdate on the
	 * provider root; a null name leaves the map empty, and the provider's reply is returned
	 * unchanged.
	 */
	private Bundle insertOrUpdate(Uri table, String name, String value) {
		LinkedHashMap<String, String> content = new LinkedHashMap<>();
		if (name != null) {
			content.put(name, value);
		}
		Bundle extras = new Bundle();
		extras.putParcelable("uri", table);
		extras.putSerializable("content", content);
		return mResolver.call(DcDBInfo.CONTENT_URI, "insertOrUpdate", null, extras);
	}

	private List<Uri> observe(Uri root) {
		List<Uri> seen = new ArrayList<>();
		// Descendants are included so row and table URIs under the root are caught; the list is
		// read right after each write, so the test relies on onChange running without a looper
		// being idled.
		mResolver.registerContentObserver(root, true, new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				seen.add(uri);
			}
		});
		return seen;
	}

	private String value(Uri row, String column) {
		try (Cursor c = mResolver.query(row, new String[] {column}, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	private static ContentValues values(String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return values;
	}
}
