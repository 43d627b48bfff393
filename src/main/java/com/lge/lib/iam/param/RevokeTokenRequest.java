/*
 * Builds a token revocation request. The body carries only the token, and the header carries the
 * form content type, the device agent and the caller-set cookie. checkValues always passes, so
 * getHeader and getData never throw for missing fields.
 */
package com.lge.lib.iam.param;

import com.lge.jansky.JanskyConstants;

import java.util.Map;

public class RevokeTokenRequest extends AbstractRequest {
	
	public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

	public String mCookie = null;
	
	public String mToken = null;

	@Override
	public boolean checkValues() {
		return true;
	}

	@Override
	public boolean setData(Map<String, Object> map) {
		map.put("token", mToken);
		return true;
	}

	@Override
	public boolean setHeader(Map<String, Object> map) {
		map.put("Content-Type", CONTENT_TYPE);
		map.put("Device-Agent", JanskyConstants.DEVICE_AGENT);
		// Unlike the client secret in GetTokenRequest, mCookie here and mToken in setData are put
		// in even when null, so their keys are always present.
		map.put("Cookie", mCookie);
		return true;
	}
	
	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer(super.toString());
		buffer.append("\n");
		buffer.append("contentType: " + CONTENT_TYPE + "\n");
		buffer.append("deviceAgent: " + JanskyConstants.DEVICE_AGENT + "\n");
		buffer.append("token: " + mToken + "\n");
		return buffer.toString();
	}
}
