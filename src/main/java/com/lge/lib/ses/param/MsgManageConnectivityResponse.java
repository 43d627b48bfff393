/*
 * Parsed reply to manageConnectivity. setValues reads the certificate and device-config strings
 * and turns the epdg-addresses and service-names arrays into lists through the nested helpers.
 * checkValues accepts anything. Both list helpers return an empty list when the array is absent,
 * so after setValues the two list fields are never null. ServiceName wraps one service entry and
 * can also be built directly from four strings.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;

import java.util.ArrayList;

public class MsgManageConnectivityResponse extends AbstractMsgResponse {
	public String mCertificate = null;
	public ArrayList<String> mEpdgAddresses = null;
	public ArrayList<ServiceName> mServiceNames = null;
	public String mDeviceConfig = null;

	public MsgManageConnectivityResponse() {
		// nothing
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		if (jsObject == null) {
			return false;
		}

		mCertificate = jsObject.optString("certificate", null);
		mEpdgAddresses = EpdgAddress.toObject(jsObject.optJSONArray("epdg-addresses"));
		mServiceNames = ServiceName.toObject(jsObject.optJSONArray("service-names"));
		mDeviceConfig = jsObject.optString("device-config", null);

		return true;
	}

	@Override
	public boolean checkValues()
	{
		return true;
	}

	
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		// @formatter:off
		sb.append("certificate: " + mCertificate + "\n");
		sb.append("epdgAddresses: " + mEpdgAddresses + "\n");
		sb.append("serviceNames: " + mServiceNames + "\n");
		sb.append("deviceConfig: " + mDeviceConfig + "\n");
		// @formatter:on

		return sb.toString();
	}

	public static class EpdgAddress {
		/**
		 * Copies every index of the array into a list of strings in order, so the list length
		 * always equals the array length; each value comes through optString with a null fallback.
		 */
		public static ArrayList<String> toObject(JSONArray jsArray) {
			ArrayList<String> objects = new ArrayList<String>();

			int length = 0;
			// The length stays 0 for a null array, so the loop never touches jsArray in that case.
			if(jsArray != null)
				length = jsArray.length();

			for (int i = 0; i < length; ++i) {
				String address = jsArray.optString(i, null);

				objects.add(address);
			}

			return objects;
		}
	}

	public static class ServiceName {
		private String mServiceName = null;
		private String mClientId = null;
		private String mPackageName = null;
		private String mAppStoreUrl = null;

		/**
		 * Each of the four keys is optional and becomes null when absent; jsObject itself must be
		 * non-null, which toObject ensures.
		 */
		public ServiceName(JSONObject jsObject) {
			mServiceName = jsObject.optString("service-name", null);
			mClientId = jsObject.optString("client-id", null);
			mPackageName = jsObject.optString("package-name", null);
			mAppStoreUrl = jsObject.optString("appstore-url", null);
		}
		
		public ServiceName(String serviceName, String clientId, String packageName, String appStoreUrl) {
			mServiceName = serviceName;
			mClientId = clientId;
			mPackageName = packageName;
			mAppStoreUrl = appStoreUrl; 
		}

		public String getAppStoreUrl() {
			return mAppStoreUrl;
		}

		public String getClientId() {
			return mClientId;
		}

		public String getPackageName() {
			return mPackageName;
		}

		public String getServiceName() {
			return mServiceName;
		}

		/**
		 * Unlike EpdgAddress, this helper skips entries for which optJSONObject yields null
		 * instead of storing them, so the list can be shorter than the array. For example, if the
		 * middle of three entries yields null, the result holds two ServiceName items.
		 */
		public static ArrayList<ServiceName> toObject(JSONArray jsArray) {
			ArrayList<ServiceName> objects = new ArrayList<ServiceName>();

			int length = 0;
			if(jsArray != null)
				length = jsArray.length();

			for (int i = 0; i < length; ++i) {
				JSONObject jsObject = jsArray.optJSONObject(i);
				if(jsObject != null)
					objects.add(new ServiceName(jsObject));
			}

			return objects;
		}

		public String toString() {
			StringBuffer buffer = new StringBuffer();

			// @formatter:off
			buffer.append("serviceName: " + mServiceName + ", ");
			buffer.append("clientId: " + mClientId + ", ");
			buffer.append("packageName: " + mPackageName + ", ");
			buffer.append("appStoreUrl: " + mAppStoreUrl + ", ");
			// @formatter:on

			return buffer.toString();
		}
	}

}
