/*
 * The device_services table: the service instances of every device registered to the account, as
 * the server lists them, keyed by device id and MSISDN.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;

/**
 * Wraps the table for writing only: rows are added whole, have just their friendly name changed,
 * or are removed, and each change is keyed by the pair of device id and MSISDN.
 */
public class DeviceServicesDB2 extends AbstractDB {

	public DeviceServicesDB2(Context context) {
		super(context, "device_services");
	}

	/**
	 * A plain insert: unlike updateService and removeService, it does not look for an existing row
	 * with the same device id and MSISDN first, so the table's own rules decide what happens to a
	 * duplicate.
	 */
	public void addService(DeviceService service) {
		ContentValues values = new ContentValues();
		values.put("device_id", service.mDeviceId);
		values.put("service_name", service.mServiceName);
		values.put("service_instance_id", service.mServiceInstanceId);
		values.put("is_owner", service.mIsOwner);
		values.put("expiration_time", service.mExpirationTime);
		values.put("msisdn", service.mMsisdn);
		values.put("friendly_name", service.mFriendlyName);
		values.put("sip_connectivity_apn", service.mSipConnectivityApn);
		values.put("sip_connectivity_pcscf_address", service.mSipConnectivityPcscfAddress);
		values.put("sip_connectivity_sip_uri", service.mSipConnectivitySipUri);
		values.put("sip_credential_impu", service.mSipCredentialImpu);
		values.put("sip_credential_username", service.mSipCredentialUsername);
		values.put("sip_credential_password", service.mSipCredentialPassword);
		values.put("config_parameters", service.mConfigParameters);
		insert(values);
	}

	/**
	 * Changes only friendly_name, on every row matching both device id and MSISDN. When none
	 * matches, nothing is written, because update is used and not insertOrUpdate, and the count of
	 * changed rows is dropped.
	 */
	public void updateService(String deviceId, String msisdn, String friendlyName) {
		ContentValues values = new ContentValues();
		values.put("friendly_name", friendlyName);
		update(values, "device_id=? AND msisdn=?", new String[] {deviceId, msisdn});
	}

	/**
	 * Deletes every service row of that device for that MSISDN, whatever its service name.
	 */
	public void removeService(String deviceId, String msisdn) {
		delete("device_id=? AND msisdn=?", new String[] {deviceId, msisdn});
	}

	/**
	 * Field names mirror the columns that addService writes.
	 */
	public static class DeviceService {
		public String mDeviceId;
		public String mServiceName;
		public String mServiceInstanceId;
		public boolean mIsOwner;
		public int mExpirationTime;
		public String mMsisdn;
		public String mFriendlyName;
		public String mSipConnectivityApn;
		public String mSipConnectivityPcscfAddress;
		public String mSipConnectivitySipUri;
		public String mSipCredentialImpu;
		public String mSipCredentialUsername;
		public String mSipCredentialPassword;
		public String mConfigParameters;

		/**
		 * Takes every field by position. Many adjacent parameters share the String type, so a
		 * swapped argument still compiles and is stored in the wrong column.
		 */
		public DeviceService(String deviceId, String serviceName, String serviceInstanceId, boolean isOwner,
				int expirationTime, String msisdn, String friendlyName, String sipConnectivityApn,
				String sipConnectivityPcscfAddress, String sipConnectivitySipUri, String sipCredentialImpu,
				String sipCredentialUsername, String sipCredentialPassword, String configParameters) {
			mDeviceId = deviceId;
			mServiceName = serviceName;
			mServiceInstanceId = serviceInstanceId;
			mIsOwner = isOwner;
			mExpirationTime = expirationTime;
			mMsisdn = msisdn;
			mFriendlyName = friendlyName;
			mSipConnectivityApn = sipConnectivityApn;
			mSipConnectivityPcscfAddress = sipConnectivityPcscfAddress;
			mSipConnectivitySipUri = sipConnectivitySipUri;
			mSipCredentialImpu = sipCredentialImpu;
			mSipCredentialUsername = sipCredentialUsername;
			mSipCredentialPassword = sipCredentialPassword;
			mConfigParameters = configParameters;
		}
	}
}
