/*
 * Holds the fields of an authorization-code token request and writes them as form-encoded header
 * and body entries. getHeader and getData succeed only once the code, client id and redirect URI
 * are set.
 */
package com.lge.lib.iam.param;

import com.lge.jansky.JanskyConstants;

import java.util.Map;

public class GetTokenRequest extends AbstractRequest {

	public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
	
	public static final String GRANT_TYPE = "authorization_code";
	
	public String mCode = null;
	
    public String mClientId = null;

    public String mClientSecret = null;

    public String mRedirectUri = null;
	
	@Override
	public boolean checkValues() {
		// mClientSecret is not part of the check because setData adds it only when it is present.
		return ((mCode != null) && (mClientId != null) && (mRedirectUri != null));
	}

	@Override
	public boolean setHeader(Map<String, Object> map) {
		map.put("Content-Type", CONTENT_TYPE);
		map.put("Device-Agent", JanskyConstants.DEVICE_AGENT);
		return true;
	}

	@Override
	public boolean setData(Map<String, Object> map) {
		map.put("grant_type", GRANT_TYPE);
		map.put("code", mCode);
		map.put("client_id", mClientId);
		map.put("redirect_uri", mRedirectUri);
		// Skipping a null secret keeps the key out of the body entirely, instead of sending it
		// with a null value.
		if (mClientSecret != null)
			map.put("client_secret",  mClientSecret);
		return true;
	}
	
	@Override
	public String toString()
	{
		// Starts from the parent's authorization line, then lists the fixed header values, the
		// grant type and every field.
		StringBuffer buffer = new StringBuffer(super.toString());

		buffer.append("contentType: " + CONTENT_TYPE + "\n");
		buffer.append("deviceAgent: " + JanskyConstants.DEVICE_AGENT + "\n");
		buffer.append("\n");
		buffer.append("grantType: " + GRANT_TYPE + "\n");
		buffer.append("code: " + mCode + "\n");
		buffer.append("clientId: " + mClientId + "\n");
		buffer.append("clientSecret: " + mClientSecret + "\n");
		buffer.append("redirectUri: " + mRedirectUri + "\n");
		
		return buffer.toString();
	}
}
