/*
 * Builds the JSON request body for adding hunt groups from the device credentials and a list of
 * lines. format always writes token, deviceId, timeStamp and aka_token, adds the optional fields,
 * and calls formatMsisdn once for each line.
 */
package com.lge.lib.wsg.param;

import android.text.TextUtils;

import com.lge.jansky.MyLines;
import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;

import java.util.ArrayList;

import org.json.JSONException;

public class AddHuntGroupsBody {

	public static JSONObject format(String token, String deviceID,
			String timeStamp, String PIN, String oldSimMsisdn,
			String aka_token, ArrayList<MyLines.MyLine> msisdn_sit_list)
			throws JSONException {

		JSONObject body = new JSONObject();
		body.put("token", token);
		body.put("deviceId", deviceID);
		body.put("timeStamp", timeStamp);

		// PIN is added only when oldSimMsisdn is non-empty; the PIN value itself is not checked.
		if (!TextUtils.isEmpty(oldSimMsisdn)) {
			body.put("PIN", PIN);
		}
		body.put("aka_token", aka_token);

		// A null or empty list leaves the msisdn_sit_list key out entirely rather than sending an
		// empty array.
		if (msisdn_sit_list != null && msisdn_sit_list.size() > 0) {

			JSONArray msisdnArray = new JSONArray();
			for (MyLines.MyLine item : msisdn_sit_list) {
				msisdnArray.put(formatMsisdn(item));
			}
			body.put("msisdn_sit_list", msisdnArray);
		}

		return body;
	}

	/**
	 * Pairs one line's MSISDN with its service instance token.
	 */
	private static JSONObject formatMsisdn(MyLines.MyLine value) throws JSONException {
		JSONObject body = new JSONObject();

		body.put("assertedMSISDN", value.getMsisdn());
		body.put("SIT", value.getServiceInstanceToken());

		return body;
	}
}
