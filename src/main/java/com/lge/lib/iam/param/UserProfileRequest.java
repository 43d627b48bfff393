/*
 * Builds a profile lookup request that has headers only; getData returns null because setData
 * reports no body.
 */
package com.lge.lib.iam.param;

import com.lge.jansky.JanskyConstants;

import java.util.Map;

public class UserProfileRequest extends AbstractRequest {
	
	public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

	@Override
	public boolean setHeader(Map<String, Object> map) {
		map.put("Content-Type", CONTENT_TYPE);
		// This adds a capitalised "Authorization" entry next to the lowercase "authorization" one
		// that getHeader put in first. A set token therefore appears under both keys; with none
		// set, only this key exists, holding null.
		map.put("Authorization", mAuthorization);
		map.put("Device-Agent", JanskyConstants.DEVICE_AGENT);
		return true;
	}

	@Override
	public boolean setData(Map<String, Object> map) {
		return false;		// no request body
	}

	@Override
	public boolean checkValues() {
		return true;		// no parameter to check.
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append("contentType: " + CONTENT_TYPE + "\n");
		sb.append("deviceAgent: " + JanskyConstants.DEVICE_AGENT + "\n");
		sb.append("\n");
		return sb.toString();
	}
}
