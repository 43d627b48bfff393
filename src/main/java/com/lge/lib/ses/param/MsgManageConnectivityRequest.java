/*
 * Request for the manageConnectivity method, carrying an operation code plus vimsi, remote device
 * id, device group and csr strings. The constructor sets all of them along with the common ids.
 * checkValues only bounds the operation and checks none of the strings for null, and setValues
 * writes all five values.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

import org.json.JSONException;

public class MsgManageConnectivityRequest extends AbstractMsgRequest {
	
	public int mOperation = 0;
	public String mVimsi;
	public String mRemoteDeviceId;
	public String mDeviceGroup;
	public String mCsr;

	public MsgManageConnectivityRequest(int messageId, String deviceId, int operation, String vimsi,
			String remoteDeviceId, String deviceGroup, String csr) {
		super(messageId, deviceId, "manageConnectivity");
		mOperation = operation;
		mVimsi = vimsi;
		mRemoteDeviceId = remoteDeviceId;
		mDeviceGroup = deviceGroup;
		mCsr = csr;
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		try {
			if (jsObject == null) {
				throw new NullPointerException();
			}

			jsObject.put("operation", mOperation);
			jsObject.put("vimsi", mVimsi);
			jsObject.put("remote-device-id", mRemoteDeviceId);
			jsObject.put("device-group", mDeviceGroup);
			jsObject.put("csr", mCsr);

		} catch (JSONException e) {
			// ignore
			return false;
		}

		return true;
	}
	
	public boolean checkValues() {
		if (mOperation < 0 || mOperation > 4)
			return false;
		else
			return true;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		// @formatter:off
		sb.append("operation: " + mOperation + "\n");
		sb.append("vimsi: " + mVimsi + "\n");
		sb.append("remoteDeviceId: " + mRemoteDeviceId + "\n");
		sb.append("deviceGroup: " + mDeviceGroup + "\n");
		sb.append("csr: " + mCsr + "\n");
		// @formatter:on

		return sb.toString();
	}
}
