/*
 * Request for the manageLocationAndTC method that sends a single service-fingerprint value
 * alongside the common ids. checkValues refuses a null fingerprint, so toJSONObject fails with
 * SESException(1004) when none was given.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

import org.json.JSONException;

public class MsgManageLocationAndTCRequest extends AbstractMsgRequest {
	public String mServiceFingerprint = null;

	public MsgManageLocationAndTCRequest(int messageId, String deviceId, String serviceFingerprint) {
		super(messageId, deviceId, "manageLocationAndTC");

		mServiceFingerprint = serviceFingerprint;
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		try {
			if (jsObject == null) {
				// Thrown outside the JSONException catch, so it leaves this method as an unchecked
				// exception instead of a false return.
				throw new NullPointerException();
			}

			jsObject.put("service-fingerprint", mServiceFingerprint);

		} catch (JSONException e) {
			// ignore
			return false;
		}

		return true;
	}

	@Override
	public boolean checkValues()
	{
		if(mServiceFingerprint == null)
			return false;
		else 
			return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		// @formatter:off
		sb.append("serviceFingerprint: " + mServiceFingerprint + "\n");
		// @formatter:on

		return sb.toString();
	}
}
