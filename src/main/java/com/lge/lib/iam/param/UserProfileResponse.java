/*
 * Copies a profile reply into string fields, keeping the nested sections as returned by optString.
 * The email is the one value read from inside the nested profile object. Any non-null reply
 * passes.
 */
package com.lge.lib.iam.param;

import com.lge.lib.http.client.net.response.JSONObject;

public class UserProfileResponse extends AbstractResponse {
	
	public String mTmoId = null;
	public String mEmail = null;
	
	public String mTmoIdProfile = null;
	public String mAssociatedLines = null;
	public String mBillingInformation = null;
	public String mEntitlements = null;
	
	private JSONObject mProfileRoot = null;

	@Override
	public boolean setValues(JSONObject jsObject) {
		if (jsObject == null) return false;
		
		// TMO_ID_profile is read twice: here as an object to pull out the email, and below as a
		// string for mTmoIdProfile. If the value is not an object, mEmail keeps its previous
		// value, which is null on a fresh instance.
		mProfileRoot = jsObject.optJSONObject("TMO_ID_profile");
		if (mProfileRoot != null) 
			mEmail = mProfileRoot.optString("email", null);
		
		mTmoId = jsObject.optString("tmobileid", null);
		mTmoIdProfile = jsObject.optString("TMO_ID_profile", null);
		mAssociatedLines = jsObject.optString("associated_lines", null);
		mBillingInformation = jsObject.optString("billing_information", null);
		mEntitlements = jsObject.optString("entitlements", null);
		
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
		sb.append("tmobileid: " + mTmoId + "\n");
		sb.append("tmobileProfile: " + mTmoIdProfile + "\n");
		sb.append("associated_lines: " + mAssociatedLines + "\n");
		sb.append("billing_information: " + mBillingInformation + "\n");
		sb.append("entitlements: " + mEntitlements + "\n");
		return sb.toString();
	}
	
}
