/*
 * Parsed reply to manageLocationAndTC, holding location and tc status flags plus optional server
 * data, server URL, address id, aid expiration and activation-conf strings. Every key is optional
 * and checkValues accepts any combination.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

public class MsgManageLocationAndTCResponse extends AbstractMsgResponse {
	
	/**
	 * These boxed Boolean fields receive autoboxed results of optBoolean, so after setValues they
	 * are never null.
	 */
	public Boolean mLocationStatus = false;
	public Boolean mTcStatus = false;
	public String mServerData = null;
	public String mServerUrl = null;
	public String mAddressId = null;
	public String mAidExpiration = null;
	public String mActivationConf = null;

	public MsgManageLocationAndTCResponse() {
		// nothing
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		if (jsObject == null) {
			return false;
		}

		// The two flags have different fallbacks: a reply without location-status yields true,
		// while one without tc-status yields false. The initial false of mLocationStatus is
		// therefore replaced whenever setValues runs.
		mLocationStatus = jsObject.optBoolean("location-status", true);
		mTcStatus = jsObject.optBoolean("tc-status", false);
		mServerData = jsObject.optString("server-data", null);
		mServerUrl = jsObject.optString("server-url", null);
		mAddressId = jsObject.optString("address-id", null);
		mAidExpiration = jsObject.optString("aid-expiration", null);
		mActivationConf = jsObject.optString("activation-conf", null);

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
		sb.append("locationStatus: " + mLocationStatus + "\n");
		sb.append("tcStatus: " + mTcStatus + "\n");
		sb.append("serverData: " + mServerData + "\n");
		sb.append("serverUrl: " + mServerUrl + "\n");
		sb.append("addressId: " + mAddressId + "\n");
		sb.append("aidExpiration: " + mAidExpiration + "\n");
		sb.append("activationConf: " + mActivationConf + "\n");
		// @formatter:on

		return sb.toString();
	}
}
