/*
 * Request for the managePushToken method, carrying an operation code, an MSISDN, a service name
 * and a push token. The constructor sets these along with the common ids. toJSONObject validates
 * them through checkValues and then writes all four through setValues.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

import org.json.JSONException;

public class MsgManagePushTokenRequest extends AbstractMsgRequest {
	public String mMsisdn = null;
	public String mServiceName = null;
	public int mOperation = 0;
	public String mPushToken = null;
	
	public MsgManagePushTokenRequest(int messageId, String deviceId, int operation, String msisdn,
			String serviceName, String pushToken) {
		super(messageId, deviceId, "managePushToken");
		
		mOperation = operation;
		mMsisdn = msisdn;
		mServiceName = serviceName;
		mPushToken = pushToken;
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		
		try {
			if (jsObject == null) {
				throw new NullPointerException();
			}
			
			jsObject.put("msisdn", mMsisdn);
			jsObject.put("service-name", mServiceName);
			jsObject.put("operation", mOperation);
			jsObject.put("push-token", mPushToken);

		} catch (JSONException e) {
			// ignore
			return false;
		}

		return true;
	}

	@Override
	public boolean checkValues() {

		// Service name and push token are required, while the MSISDN may be null. Operation must
		// be 0 or 1, so for example 2 fails and toJSONObject throws SESException(1004).
		if(mServiceName == null || mPushToken == null)
			return false;
		
		if(mOperation < 0 || mOperation > 1)
			return false;		
		
		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		// @formatter:off 
		sb.append("msisdn: " + mMsisdn + "\n");
		sb.append("servicename: " + mServiceName + "\n");
		sb.append("operation: " + mOperation + "\n");
		sb.append("pushtoken: " + mPushToken + "\n");
		// @formatter:on

		return sb.toString();
	}

}
