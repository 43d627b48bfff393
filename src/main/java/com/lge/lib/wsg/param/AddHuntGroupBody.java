/*
 * Builds the JSON request body for adding a hunt group, leaving out each of the three fields that
 * is null or empty.
 */
package com.lge.lib.wsg.param;

import android.text.TextUtils;

import com.lge.lib.http.client.net.response.JSONObject;

import org.json.JSONException;

public class AddHuntGroupBody {

	public static JSONObject format(String oldSimMsisdn, String code,
			String aka_token) throws JSONException {

		JSONObject body = new JSONObject();
		// With all three inputs empty, the result is an empty JSON object rather than null.
		if (!TextUtils.isEmpty(oldSimMsisdn)) {
			body.put("oldSIM_MSISDN", oldSimMsisdn);
		}
		if (!TextUtils.isEmpty(code)) {
			body.put("code", code);
		}
		if (!TextUtils.isEmpty(aka_token)) {
			body.put("aka_token", aka_token);
		}
		return body;
	}
}
