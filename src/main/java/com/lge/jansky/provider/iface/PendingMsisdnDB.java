/*
 * The pending_msisdn table: MSISDNs the user asked to add to the account that await the line
 * owner's approval, each with the server's transaction id.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public class PendingMsisdnDB extends AbstractDB {

	public PendingMsisdnDB(Context context) {
		super(context, "pending_msisdn");
	}

	public ArrayList<PendingMsisdn> getAllPendingMsisdns() {
		return queryList(null, null, PendingMsisdn::new);
	}

	public PendingMsisdn getPendingMsisdn(String msisdn) {
		return queryFirst("msisdn=?", new String[] {msisdn}, PendingMsisdn::new);
	}

	/**
	 * Adds the MSISDN, replacing a row with the same MSISDN.
	 */
	public void addPendingMsisdn(PendingMsisdn pendingMsisdn) {
		ContentValues values = new ContentValues();
		values.put("msisdn", pendingMsisdn.mMsisdn);
		values.put("transaction_id", pendingMsisdn.mTransactionId);
		insert(values);
	}

	public void removePendingMsisdn(String msisdn) {
		delete("msisdn=?", new String[] {msisdn});
	}

	public static class PendingMsisdn {
		public String mMsisdn;
		public String mTransactionId;

		public PendingMsisdn(String msisdn, String transactionId) {
			mMsisdn = msisdn;
			mTransactionId = transactionId;
		}

		private PendingMsisdn(Cursor c) {
			this(getString(c, "msisdn"), getString(c, "transaction_id"));
		}
	}
}
