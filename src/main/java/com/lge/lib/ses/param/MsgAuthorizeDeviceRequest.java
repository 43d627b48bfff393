/*
 * Request for the authorizeDevice method, carrying device type, OS type and device name. Its
 * constructor takes no arguments, so the base class picks the method name by type and leaves the
 * message id at -1 and the device id null.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

import org.json.JSONException;

public class MsgAuthorizeDeviceRequest extends AbstractMsgRequest {
	public int mDeviceType = 0;
	public int mOsType = 0;
	public String mDeviceName = null;

	public MsgAuthorizeDeviceRequest() {
		// nothing
	}

	@Override
	public boolean setValues(JSONObject jsObject) {
		try {

			if (jsObject == null) {
				throw new NullPointerException();
			}
			
			jsObject.put("device-type", mDeviceType);
			jsObject.put("os-type", mOsType);
			jsObject.put("device-name", mDeviceName);

		} catch (JSONException e) {
			// ignore
			return false;
		}

		return true;
	}

	@Override
	public boolean checkValues() {

		// Device type may range from 0 to 15 here, one wider than in the 3gppAuthentication
		// request, and a null device name also fails the check.
		if( (mDeviceType < 0) || (mDeviceType > 15) )
			return false;
		
		if( (mOsType < 0) || (mOsType > 1) )
			return false;
		
		if(mDeviceName == null)
			return false;

		return true;
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());

		// @formatter:off 
		sb.append("deviceType: " + mDeviceType + "\n");
		sb.append("osType: " + mOsType + "\n");
		sb.append("deviceName: " + mDeviceName + "\n");
		// @formatter:on

		return sb.toString();
	}
}
