/*
 * Stand-ins for the phone's providers the message sync reads and writes: the call log (with the
 * jansky_* columns and the CALL_HISTORIES call() methods), the RCS message store (message,
 * file_info, person, person/searchAnyNumber, member), content://mms-sms-rcs (rcsThreadID,
 * rcs-conversations, conversations), content://sms and content://mms. All keep their rows in one
 * SQLite database with only the columns the app uses; register(Context) puts them in place.
 */
package stubs.phone;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;

import com.lge.jansky.msgsync.objects.CallHistoryObject;

import org.robolectric.Robolectric;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * register wires each authority to a TableProvider or subclass through Robolectric, and all of
 * them share one SQLiteOpenHelper, so rows written under one authority are read under another:
 * deletes through mms-sms-rcs act on the same message table the RCS message provider fills. Call
 * it before the app touches these URIs.
 */
public final class PhoneProviders {
	public static final String RCS_MESSAGE = "com.lge.ims.rcsim.database.provider.message";
	public static final String RCS_PERSON = "com.lge.ims.rcsim.database.provider.person";
	public static final String RCS_MEMBER = "com.lge.ims.rcsim.database.provider.member";
	public static final String MMS_SMS_RCS = "mms-sms-rcs";
	public static final Uri CONVERSATIONS_URI = Uri.parse("content://mms-sms-rcs/conversations");

	private static final String[] SCHEMA = {
			"CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER,"
					+ " type INTEGER, jansky_object_id TEXT, jansky_line_id INTEGER, jansky_object_flags INTEGER DEFAULT 0,"
					+ " jansky_vvm_payload_url TEXT)",
			"CREATE TABLE message (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, message_id TEXT,"
					+ " is_file INTEGER DEFAULT 0, message_type INTEGER, momt_mode INTEGER, read_receiver TEXT,"
					+ " message_status INTEGER, read INTEGER DEFAULT 0, address TEXT, body TEXT,"
					+ " error_reason_code INTEGER DEFAULT 0, date INTEGER, insert_time INTEGER, locked INTEGER DEFAULT 0,"
					+ " rcs_chat_id TEXT, contribution_id TEXT, standalone_message INTEGER DEFAULT 0, line_address TEXT,"
					+ " sync_flag TEXT, sync_id TEXT)",
			"CREATE TABLE file_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT, line_address TEXT,"
					+ " file_content_type TEXT, file_type INTEGER, file_name TEXT, file_path TEXT, file_content_uri TEXT,"
					+ " file_size INTEGER, file_status INTEGER, ft_protocol INTEGER, hash_Value TEXT, hash_algorithm TEXT)",
			"CREATE TABLE person (_id INTEGER PRIMARY KEY AUTOINCREMENT, remote_user_uri TEXT, alias_name TEXT,"
					+ " is_blocked INTEGER DEFAULT 0, is_mim_user INTEGER DEFAULT 0, presence_id INTEGER DEFAULT 0,"
					+ " blocked_time INTEGER DEFAULT 0, phone_context TEXT)",
			"CREATE TABLE member (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, remote_user_uri TEXT,"
					+ " join_status INTEGER, member_updated_on INTEGER, is_deleted INTEGER DEFAULT 0, available INTEGER)",
			"CREATE TABLE rcs_threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, chat_type INTEGER, recipients TEXT,"
					+ " contribution_id TEXT, line_address TEXT)",
			"CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER)",
			"CREATE TABLE mms (_id INTEGER PRIMARY KEY AUTOINCREMENT, m_id TEXT, line_address TEXT, date INTEGER)",
	};

	private PhoneProviders() {
	}

	/** Registers every phone provider stand-in, over a fresh database of this context. */
	public static void register(Context context) {
		// Dropping the old file makes each register start with empty tables. Unlike the phone's
		// providers, nothing written earlier survives into the next setup.
		context.deleteDatabase("phone_stand_in.db");
		SQLiteOpenHelper helper = new SQLiteOpenHelper(context, "phone_stand_in.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : SCHEMA) {
					db.execSQL(sql);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};

		create(CallLogProvider.class, CallLog.AUTHORITY, helper).route("calls", "calls", null, null);
		create(TableProvider.class, RCS_MESSAGE, helper).route("", "message", null, null)
				.route("file_info", "file_info", null, null);
		create(TableProvider.class, RCS_PERSON, helper).route("", "person", null, null)
				.route("searchAnyNumber", "person", "remote_user_uri=?", null);
		create(TableProvider.class, RCS_MEMBER, helper).route("", "member", null, null);
		create(ThreadIdProvider.class, MMS_SMS_RCS, helper)
				.route("rcs-conversations", "message", null, CONVERSATIONS_URI)
				.route("conversations", "message", null, CONVERSATIONS_URI);
		create(TableProvider.class, "sms", helper).route("", "sms", null, null);
		create(TableProvider.class, "mms", helper).route("", "mms", null, null);
	}

	private static TableProvider create(Class<? extends TableProvider> type, String authority, SQLiteOpenHelper helper) {
		return Robolectric.buildContentProvider(type).create(authority).get().setUp(helper);
	}

	/**
	 * The call log. CallHistorySync hands it lists of CallHistoryObject through call(); rows are
	 * keyed by jansky_object_id and jansky_line_id, and carry the object's flags in
	 * jansky_object_flags.
	 */
	public static class CallLogProvider extends TableProvider {
		@Override
		@SuppressWarnings("unchecked")
		public Bundle call(String method, String arg, Bundle extras) {
			List<CallHistoryObject> list = (List<CallHistoryObject>) extras.getSerializable("CALL_HISTORY_LIST");
			SQLiteDatabase db = db();
			String where = "jansky_object_id=? AND jansky_line_id=?";
			for (CallHistoryObject call : list) {
				String[] args = {call.mObjectId, Long.toString(call.mLineId)};
				switch (method) {
					case "INSERT_CALL_HISTORIES":
						db.insert("calls", null, toValues(call));
						break;
					case "UPDATE_CALL_HISTORIES":
						ContentValues flags = new ContentValues();
						flags.put("jansky_object_flags", call.mFlags);
						db.update("calls", flags, where, args);
						break;
					case "DELETE_CALL_HISTORIES":
						db.delete("calls", where, args);
						break;
					default:
						throw new IllegalArgumentException("Unknown method " + method);
				}
			}
			notifyChange(CallLog.Calls.CONTENT_URI);
			return null;
		}

		private static ContentValues toValues(CallHistoryObject call) {
			boolean out = "Out".equalsIgnoreCase(call.mDirection);
			String number = out ? call.mTo : call.mFrom;
			ContentValues values = new ContentValues();
			values.put("number", number == null ? null : number.replaceFirst("^(tel|sip):", ""));
			values.put("date", toMillis(call.mDate));
			values.put("duration", toLong(call.mCallDuration));
			values.put("type", out ? CallLog.Calls.OUTGOING_TYPE : CallLog.Calls.INCOMING_TYPE);
			values.put("jansky_object_id", call.mObjectId);
			values.put("jansky_line_id", call.mLineId);
			values.put("jansky_object_flags", call.mFlags);
			return values;
		}

		/** ISO-8601 date with offset (the message store's form) or epoch milliseconds. */
		private static long toMillis(String date) {
			if (TextUtils.isEmpty(date)) {
				return 0;
			}
			try {
				return OffsetDateTime.parse(date).toInstant().toEpochMilli();
			} catch (DateTimeParseException e) {
				return toLong(date);
			}
		}

		private static long toLong(String value) {
			try {
				return Long.parseLong(value.trim());
			} catch (RuntimeException e) {
				return 0;
			}
		}
	}

	/**
	 * content://mms-sms-rcs: rcsThreadID gives the _id of the chat thread for its query parameters
	 * (chatType, recipient..., contributionId, line_address), creating the thread when there is
	 * none; one-to-one threads are told apart by recipient, group threads by contribution id.
	 * Deletes through rcs-conversations remove RCS messages and notify conversations.
	 */
	public static class ThreadIdProvider extends TableProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (!"rcsThreadID".equals(uri.getLastPathSegment())) {
				return super.query(uri, projection, selection, selectionArgs, sortOrder);
			}
			int chatType = Integer.parseInt(uri.getQueryParameter("chatType"));
			// Recipients are deduplicated and sorted before joining, so a one-to-one thread is
			// matched whatever order the recipient parameters come in: "b" then "a" is stored and
			// looked up as "a,b".
			String recipients = TextUtils.join(",", new TreeSet<>(uri.getQueryParameters("recipient")));
			String contributionId = uri.getQueryParameter("contributionId");
			String lineAddress = uri.getQueryParameter("line_address");

			String key = chatType == 0 ? "recipients" : "contribution_id";
			String where = "chat_type=? AND " + key + "=? AND IFNULL(line_address,'')=?";
			String[] args = {Integer.toString(chatType), chatType == 0 ? recipients : contributionId,
					lineAddress == null ? "" : lineAddress};
			String[] idOnly = {"_id"};
			Cursor cursor = db().query("rcs_threads", idOnly, where, args, null, null, null);
			// The found thread's cursor is returned without a notification URI, unlike
			// TableProvider.query, so observers of rcsThreadID are not told of later changes.
			if (cursor.getCount() > 0) {
				return cursor;
			}
			cursor.close();

			ContentValues values = new ContentValues();
			values.put("chat_type", chatType);
			values.put("recipients", recipients);
			values.put("contribution_id", contributionId);
			values.put("line_address", lineAddress);
			db().insert("rcs_threads", null, values);
			// The query is run again after the insert rather than building the id from insert's
			// return value, so the caller gets a cursor with the one _id column in both the found
			// and the created case.
			return db().query("rcs_threads", idOnly, where, args, null, null, null);
		}
	}
}
