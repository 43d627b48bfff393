/*
 * Request for the registeredDevices method. It carries only the common ids, so setValues adds
 * nothing to the body and checkValues accepts it as built.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

public class MsgRegisteredDevicesRequest extends AbstractMsgRequest {

	public MsgRegisteredDevicesRequest(int messageId, String deviceId) {
		super(messageId, deviceId, "registeredDevices");
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		if (jsObject == null) {
			throw new NullPointerException();
		}
		return true;
	}

	@Override
	public boolean checkValues() {
		return true;
	}

	public String toString() {
		return super.toString();
	}
}
