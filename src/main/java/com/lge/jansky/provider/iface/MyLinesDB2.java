/*
 * Read-only view of the user's lines (the my_lines view): each registered MSISDN joined with its
 * service instance and line info. A line is activated (status 1) when it has a service instance,
 * and it is the primary line when its MSISDN is the SIM's MSISDN in credentials.
 */
package com.lge.jansky.provider.iface;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Query-only: it adds no writers of its own, and each getter builds MyLine objects from the view's
 * rows.
 */
public class MyLinesDB2 extends AbstractDB {

	public MyLinesDB2(Context context) {
		super(context, "my_lines");
	}

	/**
	 * Every line, activated or not, in the view's order; an empty list, not null, when the query
	 * fails.
	 */
	public ArrayList<MyLine> getAllLines() {
		return queryList(null, null, MyLine::new);
	}

	/**
	 * Only lines with status 1, that is, lines with a service instance.
	 */
	public ArrayList<MyLine> getActivatedLines() {
		return queryList("status=1", null, MyLine::new);
	}

	/**
	 * The id is passed as a text argument; null when no row has it.
	 */
	public MyLine getMyLine(long id) {
		return queryFirst("_id=?", new String[] {Long.toString(id)}, MyLine::new);
	}

	public MyLine getMyLine(String msisdn) {
		return queryFirst("msisdn=?", new String[] {msisdn}, MyLine::new);
	}

	/**
	 * Like getMyLine(String), but also null when that line is not activated.
	 */
	public MyLine getActiveMyLine(String msisdn) {
		return queryFirst("msisdn=? AND status=1", new String[] {msisdn}, MyLine::new);
	}

	/**
	 * The first row flagged primary, or null when the SIM's MSISDN matches no line.
	 */
	public MyLine getPrimaryLine() {
		return queryFirst("is_primary=1", null, MyLine::new);
	}

	public static class MyLine {
		private final long mId;
		private final long mMsisdnId;
		private final String mMsisdn;
		private final String mServiceName;
		private final String mServiceInstanceToken;
		private final int mVvmStatus;
		private final int mStatus;
		private final boolean mPrimaryLine;
		private final boolean mRegistered;
		private final boolean mNotificationAllowed;
		private final boolean mCallSyncAllowed;
		private final boolean mMessageSyncAllowed;

		/**
		 * Reads columns by name through AbstractDB's getters on a cursor that queryList has
		 * already positioned, so a column missing from the view gives null or 0 rather than an
		 * error.
		 */
		private MyLine(Cursor c) {
			mId = getLong(c, "_id");
			mMsisdnId = getLong(c, "_msisdn_id");
			mMsisdn = getString(c, "msisdn");
			mServiceName = getString(c, "service_name");
			mServiceInstanceToken = getString(c, "service_instance_token");
			mVvmStatus = getInt(c, "vvm_status");
			mStatus = getInt(c, "status");
			// Each flag is true only for exactly 1; 0, any other number or a column read as 0
			// gives false.
			mPrimaryLine = getInt(c, "is_primary") == 1;
			mRegistered = getInt(c, "registered") == 1;
			mNotificationAllowed = getInt(c, "allow_notification") == 1;
			mCallSyncAllowed = getInt(c, "allow_call_sync") == 1;
			mMessageSyncAllowed = getInt(c, "allow_message_sync") == 1;
		}

		public long getId() {
			return mId;
		}

		public long getMsisdnId() {
			return mMsisdnId;
		}

		public String getMsisdn() {
			return mMsisdn;
		}

		public String getServiceName() {
			return mServiceName;
		}

		public String getServiceInstanceToken() {
			return mServiceInstanceToken;
		}

		public int getVvmStatus() {
			return mVvmStatus;
		}

		/**
		 * 1 when the line is activated (has a service instance), otherwise 0.
		 */
		public int getStatus() {
			return mStatus;
		}

		public boolean isPrimaryLine() {
			return mPrimaryLine;
		}

		public boolean isRegistered() {
			return mRegistered;
		}

		public boolean isNotificationAllowed() {
			return mNotificationAllowed;
		}

		public boolean isCallSyncAllowed() {
			return mCallSyncAllowed;
		}

		public boolean isMessageSyncAllowed() {
			return mMessageSyncAllowed;
		}
	}
}
