/*
 * Reads a token reply into public fields. load accepts the reply only when an access token is
 * present; all other keys may be missing and then stay null or 0.
 */
package com.lge.lib.iam.param;

import com.lge.lib.http.client.net.response.JSONObject;

public class GetTokenResponse extends AbstractResponse {

	public String mAccessToken = null;
	public String mTokenType = null;
	public long mExpireDate = 0;		// 'expires_in' added to the current time
    public String mRefreshToken = null;
    public String mScope = null;
    public String mTMobileId = null;
    
    @Override
	public boolean setValues(JSONObject jsObject) {
    	if (jsObject == null) return false;
    	
    	mAccessToken = jsObject.optString("access_token", null);
    	mTokenType = jsObject.optString("token_type", null);
    	// expires_in is in seconds. A missing key gives 0, so the result is the current time itself.
    	mExpireDate = jsObject.optLong("expires_in", 0) * 1000 + System.currentTimeMillis();
    	mRefreshToken = jsObject.optString("refresh_token", null);
    	mScope = jsObject.optString("scope", null);
    	mTMobileId = jsObject.optString("tmobileid", null);
    	
		return true;
	}

	@Override
	public boolean checkValues() {
    	// The access token is the only required value; a reply without it makes load throw.
    	if (mAccessToken == null) return false;
    	
		return true;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("accessToken: " + mAccessToken + "\n");
		sb.append("tokenType: " + mTokenType + "\n");
		sb.append("expireDate: " + mExpireDate + "\n");
		sb.append("refreshToken: " + mRefreshToken + "\n");
		sb.append("scope: " + mScope + "\n");
		sb.append("tmobileId: " + mTMobileId + "\n");
		return sb.toString();
	}
}
