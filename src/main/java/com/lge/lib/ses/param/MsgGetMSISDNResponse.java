/*
 * Parsed reply carrying an MSISDN and a service fingerprint. Both are read as nullable strings,
 * and for a response code of 1000 the base load rejects the reply unless both are present.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

public class MsgGetMSISDNResponse extends AbstractMsgResponse {
	public String mMsisdn = null;
	public String mServiceFingerprint = null;

	public MsgGetMSISDNResponse() {
		// nothing
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		if (jsObject == null) {
			return false;
		}

		mMsisdn = jsObject.optString("msisdn", null);
		mServiceFingerprint = jsObject.optString("service-fingerprint", null);

		return true;
	}

	@Override
	public boolean checkValues() {
		// Because absent keys parse to null, this check is what makes both keys mandatory when the
		// response code is 1000.
		if( (mMsisdn == null) || (mServiceFingerprint == null) )
			return false;
		else 
			return true;
	}
	

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		// @formatter:off
		sb.append("msisdn: " + mMsisdn + "\n");
		sb.append("serviceFingerprint: " + mServiceFingerprint + "\n");
		// @formatter:on

		return sb.toString();
	}
}
