/*
 * The registered_msisdn table: the lines of the account as the server lists them, plus the SIM's
 * own line. A row's _id is the MSISDN's digits read as a number, which keeps the line id the same
 * when a line is removed and listed again, and which is the line id used across the app (service
 * instances, sync rows, intents, and line_address of the message provider).
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class RegisteredMsisdnDB2 extends AbstractDB {

	public RegisteredMsisdnDB2(Context context) {
		super(context, "registered_msisdn");
	}

	public RegisteredMsisdn getMsisdn(String msisdn) {
		return queryFirst("msisdn=?", new String[] {msisdn}, RegisteredMsisdn::new);
	}

	public RegisteredMsisdn getMsisdn(long id) {
		return queryFirst("_id=?", new String[] {Long.toString(id)}, RegisteredMsisdn::new);
	}

	public ArrayList<RegisteredMsisdn> getAllMsisdns() {
		return queryList(null, null, RegisteredMsisdn::new);
	}

	/**
	 * Adds the line, replacing a row with the same MSISDN.
	 */
	public void addMsisdn(RegisteredMsisdn msisdn) {
		ContentValues values = new ContentValues();
		String digits = msisdn.mMsisdn == null ? "" : msisdn.mMsisdn.replaceAll("\\D", "");
		if (!digits.isEmpty()) {
			values.put("_id", Long.parseLong(digits));
		}
		values.put("msisdn", msisdn.mMsisdn);
		values.put("line_name", msisdn.mLineName);
		values.put("line_type", msisdn.mLineType);
		values.put("default_account", msisdn.mDefaultAccount);
		values.put("is_owner", msisdn.mIsOwner);
		values.put("service_name", msisdn.mServiceName);
		values.put("service_fingerprint", msisdn.mServiceFingerprint);
		insert(values);
	}

	public void updateServiceFingerprint(String msisdn, String serviceFingerprint) {
		ContentValues values = new ContentValues();
		values.put("service_fingerprint", serviceFingerprint);
		update(values, "msisdn=?", new String[] {msisdn});
	}

	/**
	 * Removes every line but the SIM's own (the MSISDN kept in credentials).
	 */
	public void removeVirtualLines() {
		delete("msisdn NOT IN (SELECT value FROM credentials WHERE name='MSISDN')", null);
	}

	public void removeMsisdn(String msisdn) {
		delete("msisdn=?", new String[] {msisdn});
	}

	public static class RegisteredMsisdn {
		public long mId;
		public String mMsisdn;
		public String mLineName;
		public String mLineType;
		public boolean mDefaultAccount;
		public boolean mIsOwner;
		public String mServiceName;
		public String mServiceFingerprint;

		public RegisteredMsisdn(String msisdn, String lineName, String lineType, boolean defaultAccount,
				boolean isOwner, String serviceName, String serviceFingerprint) {
			mMsisdn = msisdn;
			mLineName = lineName;
			mLineType = lineType;
			mDefaultAccount = defaultAccount;
			mIsOwner = isOwner;
			mServiceName = serviceName;
			mServiceFingerprint = serviceFingerprint;
		}

		private RegisteredMsisdn(Cursor c) {
			this(getString(c, "msisdn"), getString(c, "line_name"), getString(c, "line_type"),
					getInt(c, "default_account") == 1, getInt(c, "is_owner") == 1, getString(c, "service_name"),
					getString(c, "service_fingerprint"));
			mId = getLong(c, "_id");
		}
	}
}
