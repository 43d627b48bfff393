/*
 * Parsed reply to managePushToken. It has no fields of its own: callers read only the common
 * message id and response code that the base load fills.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

public class MsgManagePushTokenResponse extends AbstractMsgResponse {

	public MsgManagePushTokenResponse() {
		// nothing
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		return jsObject != null;
	}

	@Override
	public boolean checkValues() {
		return true;
	}

	public String toString() {
		return super.toString();
	}
}
