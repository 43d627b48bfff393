/*
 * Reads the sign-out flag from a revocation reply; any non-null reply object is accepted.
 */
package com.lge.lib.iam.param;

import com.lge.lib.http.client.net.response.JSONObject;

public class RevokeTokenResponse extends AbstractResponse {
	
	public boolean mSignedOut = false;

	@Override
	public boolean setValues(JSONObject jsObject) {
		if (jsObject == null) return false;
    	
		String is = jsObject.optString("isSignedOut", "");
		// Only the exact text "true" sets the flag. A missing key or any other text leaves it
		// false.
		mSignedOut = is.equals("true");
		
		return true;
	}

	@Override
	public boolean checkValues() {
		return true;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("isSignedOut: " + mSignedOut + "\n");
		return sb.toString();
	}
	
}
