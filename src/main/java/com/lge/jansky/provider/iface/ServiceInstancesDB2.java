/*
 * The service_instances table: one provisioned service instance per line, keyed by _msisdn_id (the
 * registered_msisdn _id, which is also the line id). It holds the SIP provisioning, the service
 * instance token and its expiry, the per-line sync switches and the last sync dates.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lge.lib.util.DateTimeUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ServiceInstancesDB2 extends AbstractDB {

	public ServiceInstancesDB2(Context context) {
		super(context, "service_instances");
	}

	/**
	 * Matches the msisdn column by exact text, so a number stored with other formatting finds no
	 * row; with no match the result is null.
	 */
	public ServiceInstance getServiceInstance(String msisdn) {
		return queryFirst("msisdn=?", new String[] {msisdn}, ServiceInstance::new);
	}

	/**
	 * The line id goes in as decimal text (1234 becomes "1234") because selection arguments are
	 * strings.
	 */
	public ServiceInstance getServiceInstance(long msisdnId) {
		return queryFirst("_msisdn_id=?", new String[] {Long.toString(msisdnId)}, ServiceInstance::new);
	}

	/**
	 * Same lookup as getServiceInstance(long), by line id and not by MSISDN text.
	 */
	public ServiceInstance getServiceInstanceMSISDN(long msisdnId) {
		return getServiceInstance(msisdnId);
	}

	/**
	 * No selection, so one ServiceInstance for each line's row, each read through the Cursor
	 * constructor.
	 */
	public ArrayList<ServiceInstance> getServiceInstances() {
		return queryList(null, null, ServiceInstance::new);
	}

	/**
	 * Writes every field of the instance into the row of its line, adding the row when missing.
	 */
	public void insertOrUpdate(ServiceInstance instance) {
		// Every column below is written from the instance, so a field left at its Java default
		// (null, 0 or false) overwrites what the row held; a caller changing only some fields
		// starts from a loaded instance.
		ContentValues values = new ContentValues();
		values.put("_msisdn_id", instance.mMsisdnId);
		values.put("service_name", instance.mServiceName);
		values.put("service_instance_id", instance.mServiceInstanceId);
		// Booleans are stored as 1 or 0, which the Cursor constructor turns back into booleans
		// with == 1.
		values.put("is_owner", instance.mIsOwner);
		values.put("expiration_time", instance.mExpirationTime);
		values.put("msisdn", instance.mMsisdn);
		values.put("sip_connectivity_apn", instance.mSipConnectivityApn);
		values.put("sip_connectivity_pcscf_address", instance.mSipConnectivityPcscfAddress);
		values.put("sip_connectivity_sip_uri", instance.mSipConnectivitySipUri);
		values.put("sip_credential_impu", instance.mSipCredentialImpu);
		values.put("sip_credential_username", instance.mSipCredentialUsername);
		values.put("sip_credential_password", instance.mSipCredentialPassword);
		values.put("config_parameters", instance.mConfigParameters);
		values.put("allow_call_sync", instance.mAllowCallSync);
		values.put("allow_message_sync", instance.mAllowMessageSync);
		values.put("allow_notification", instance.mAllowNotification);
		values.put("service_instance_token", instance.mServiceInstanceToken);
		// The raw milliseconds are stored, including -1 from a failed parse in
		// setInstanceTokenExpirationDate; the getter treats any value up to 0 as no expiry.
		values.put("token_expiration_date", instance.mTokenExpirationDate);
		values.put("call_updated_date", instance.mCallUpdatedDate);
		values.put("rcs_updated_date", instance.mRcsUpdatedDate);
		values.put("vvm_updated_date", instance.mVvmUpdatedDate);
		values.put("vvm_grt_updated_date", instance.mVvmGrtUpdatedDate);
		values.put("vvm_status", instance.mVvmStatus);
		// The where clause names only _msisdn_id, so mMsisdnId must be set; a changed mMsisdn
		// rewrites the msisdn column of that same row.
		insertOrUpdate(values, "_msisdn_id=?", new String[] {Long.toString(instance.mMsisdnId)});
	}

	public void removeServiceInstance(long msisdnId) {
		delete("_msisdn_id=?", new String[] {Long.toString(msisdnId)});
	}

	/**
	 * allow is stored as given, but readers count only 1 as true: setAllowCallSync(id, 2) reads
	 * back as mAllowCallSync false.
	 */
	public void setAllowCallSync(long msisdnId, int allow) {
		set(msisdnId, "allow_call_sync", allow);
	}

	public void setAllowMessageSync(long msisdnId, int allow) {
		set(msisdnId, "allow_message_sync", allow);
	}

	/**
	 * This and the other single-column setters below change one column of an existing row through
	 * set().
	 */
	public void setCallUpdatedDate(long msisdnId, long date) {
		set(msisdnId, "call_updated_date", date);
	}

	public void setRcsUpdatedDate(long msisdnId, long date) {
		set(msisdnId, "rcs_updated_date", date);
	}

	public void setVvmUpdatedDate(long msisdnId, long date) {
		set(msisdnId, "vvm_updated_date", date);
	}

	public void setVvmGrtUpdatedDate(long msisdnId, long date) {
		set(msisdnId, "vvm_grt_updated_date", date);
	}

	public void updateVvmStatus(long msisdnId, int status) {
		set(msisdnId, "vvm_status", status);
	}

	/**
	 * Takes long so the int setters widen into it; it only updates, so for a line with no row
	 * nothing is written.
	 */
	private void set(long msisdnId, String column, long value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		update(values, "_msisdn_id=?", new String[] {Long.toString(msisdnId)});
	}

	/**
	 * One service_instances row in memory. The public constructor leaves the token, its expiry,
	 * the four updated dates and mVvmStatus at null or 0; only the Cursor constructor fills them.
	 */
	public static class ServiceInstance {
		public long mMsisdnId;
		public String mServiceName;
		public String mServiceInstanceId;
		public boolean mIsOwner;
		public int mExpirationTime;
		public String mMsisdn;
		public String mSipConnectivityApn;
		public String mSipConnectivityPcscfAddress;
		public String mSipConnectivitySipUri;
		public String mSipCredentialImpu;
		public String mSipCredentialUsername;
		public String mSipCredentialPassword;
		public String mConfigParameters;
		public boolean mAllowCallSync;
		public boolean mAllowMessageSync;
		public boolean mAllowNotification;
		public String mServiceInstanceToken;
		public long mCallUpdatedDate;
		public long mRcsUpdatedDate;
		public long mVvmUpdatedDate;
		public long mVvmGrtUpdatedDate;
		public int mVvmStatus;
		/**
		 * Expiry of the service instance token in epoch milliseconds; 0 when unknown.
		 */
		private long mTokenExpirationDate;

		public ServiceInstance(long msisdnId, String serviceName, String serviceInstanceId, boolean isOwner,
				int expirationTime, String msisdn, String sipConnectivityApn, String sipConnectivityPcscfAddress,
				String sipConnectivitySipUri, String sipCredentialImpu, String sipCredentialUsername,
				String sipCredentialPassword, String configParameters, boolean allowCallSync,
				boolean allowMessageSync, boolean allowNotification) {
			mMsisdnId = msisdnId;
			mServiceName = serviceName;
			mServiceInstanceId = serviceInstanceId;
			mIsOwner = isOwner;
			mExpirationTime = expirationTime;
			mMsisdn = msisdn;
			mSipConnectivityApn = sipConnectivityApn;
			mSipConnectivityPcscfAddress = sipConnectivityPcscfAddress;
			mSipConnectivitySipUri = sipConnectivitySipUri;
			mSipCredentialImpu = sipCredentialImpu;
			mSipCredentialUsername = sipCredentialUsername;
			mSipCredentialPassword = sipCredentialPassword;
			mConfigParameters = configParameters;
			mAllowCallSync = allowCallSync;
			mAllowMessageSync = allowMessageSync;
			mAllowNotification = allowNotification;
		}

		/**
		 * The first sixteen columns go through the public constructor, then the fields it leaves
		 * unset are read from the same cursor row.
		 */
		private ServiceInstance(Cursor c) {
			this(getLong(c, "_msisdn_id"), getString(c, "service_name"), getString(c, "service_instance_id"),
					getInt(c, "is_owner") == 1, getInt(c, "expiration_time"), getString(c, "msisdn"),
					getString(c, "sip_connectivity_apn"), getString(c, "sip_connectivity_pcscf_address"),
					getString(c, "sip_connectivity_sip_uri"), getString(c, "sip_credential_impu"),
					getString(c, "sip_credential_username"), getString(c, "sip_credential_password"),
					getString(c, "config_parameters"), getInt(c, "allow_call_sync") == 1,
					getInt(c, "allow_message_sync") == 1, getInt(c, "allow_notification") == 1);
			mServiceInstanceToken = getString(c, "service_instance_token");
			mTokenExpirationDate = getLong(c, "token_expiration_date");
			mCallUpdatedDate = getLong(c, "call_updated_date");
			mRcsUpdatedDate = getLong(c, "rcs_updated_date");
			mVvmUpdatedDate = getLong(c, "vvm_updated_date");
			mVvmGrtUpdatedDate = getLong(c, "vvm_grt_updated_date");
			mVvmStatus = getInt(c, "vvm_status");
		}

		/**
		 * The token expiry, or null when none is known.
		 */
		public Date getInstanceTokenExpirationDate() {
			// The check is strictly positive, so both 0 and -1 (unparsable text) give null, while
			// 1577934245000 gives 2020-01-02T03:04:05Z.
			return mTokenExpirationDate > 0 ? new Date(mTokenExpirationDate) : null;
		}

		/**
		 * Takes the server's expiration-time, a UTC date-time such as 2020-01-02T03:04:05Z; text in
		 * another form leaves no expiry.
		 */
		public void setInstanceTokenExpirationDate(String expirationTime) {
			// 'Z' is quoted, so it matches a literal letter and the zone comes from TIMEZONE_GMT:
			// "2020-01-02T03:04:05Z" becomes 1577934245000, while null, an ending of "+00:00" or
			// fractional seconds give -1.
			mTokenExpirationDate = DateTimeUtil.toTimestamp("yyyy-MM-dd'T'HH:mm:ss'Z'", expirationTime,
					DateTimeUtil.TIMEZONE_GMT, Locale.US);
		}
	}
}
