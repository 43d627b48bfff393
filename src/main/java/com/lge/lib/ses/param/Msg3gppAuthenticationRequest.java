/*
 * Request for the 3gppAuthentication method, carrying the device name, imsi-eap, AKA token, AKA
 * challenge response and voucher scope. The constructor fills these strings and the common ids.
 * Device type and OS type stay at 0 unless the public fields are changed before toJSONObject,
 * which calls checkValues and then setValues.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

import org.json.JSONException;

public class Msg3gppAuthenticationRequest extends AbstractMsgRequest {
	// Request data
	public int mDeviceType = 0;
	public int mOsType = 0;
	public String mDeviceName = null;
	public String mImsiEap = null;
	public String mAkaToken = null;
	public String mAkaChallengeRsp = null;
	public String mVoucherScope = null;

	public Msg3gppAuthenticationRequest(int messageId, String deviceId, String deviceName, String imsiEap,
			String akaToken, String akaChallengeRsp, String voucherScope) {
		super(messageId, deviceId, "3gppAuthentication");

		mDeviceName = deviceName;
		mImsiEap = imsiEap;
		mAkaToken = akaToken;
		mAkaChallengeRsp = akaChallengeRsp;
		mVoucherScope = voucherScope;
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		try {
			if (jsObject == null) {
				// A NullPointerException is not caught by the JSONException handler below, so it
				// propagates; when called through toJSONObject it ends as SESException(1004).
				throw new NullPointerException();
			}

			jsObject.put("device-type", mDeviceType);
			jsObject.put("os-type", mOsType);
			jsObject.put("device-name", mDeviceName);
			jsObject.put("imsi-eap", mImsiEap);
			jsObject.put("aka-token", mAkaToken);
			jsObject.put("aka-challenge-rsp", mAkaChallengeRsp);
			jsObject.put("voucher-scope", mVoucherScope);

		} catch (JSONException e) {
			// ignore

			return false;
		}

		return true;
	}

	@Override
	public boolean checkValues() {
		// Accepted ranges are device type 0 to 14 and OS type 0 to 1; for example, mDeviceType 15
		// makes this return false and toJSONObject throw.
		if ((mDeviceType < 0) || (mDeviceType > 14)) {
			return false;
		}

		if ((mOsType < 0) || (mOsType > 1)) {
			return false;
		}

		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		// @formatter:off
		sb.append("deviceType: " + mDeviceType + "\n");
		sb.append("osType: " + mOsType + "\n");
		sb.append("deviceName: " + mDeviceName + "\n");
		sb.append("imsiEap: " + mImsiEap + "\n");
		sb.append("akaToken: " + mAkaToken + "\n");
		sb.append("akaChallengeRsp: " + mAkaChallengeRsp + "\n");
		sb.append("voucherScope: " + mVoucherScope + "\n");
		// @formatter:on

		return sb.toString();
	}
}
