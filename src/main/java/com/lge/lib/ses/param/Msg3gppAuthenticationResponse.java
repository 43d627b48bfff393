/*
 * Parsed reply to the 3gppAuthentication request. setValues copies aka-challenge, aka-token and
 * authorization-voucher, leaving null for any absent key. checkValues accepts everything, so a
 * reply with response code 1000 and none of these keys still loads.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

public class Msg3gppAuthenticationResponse extends AbstractMsgResponse {
	public String mAkaChallenge = null;
	public String mAkaToken = null;
	public String mAuthorizationVoucher = null;

	public Msg3gppAuthenticationResponse() {
		// nothing
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		if (jsObject == null) {
			return false;
		}

		// The null fallback keeps an absent key distinguishable from a present value.
		mAkaChallenge = jsObject.optString("aka-challenge", null);
		mAkaToken = jsObject.optString("aka-token", null);
		mAuthorizationVoucher = jsObject.optString("authorization-voucher", null);

		return true;
	}

	@Override
	public boolean checkValues() {
		// do nothing
		return true;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		// @formatter:off
		sb.append("akaChallenge: " + mAkaChallenge + "\n");
		sb.append("akaToken: " + mAkaToken + "\n");
		sb.append("authorizationVoucher: " + mAuthorizationVoucher + "\n");
		// @formatter:on

		return sb.toString();
	}
}
