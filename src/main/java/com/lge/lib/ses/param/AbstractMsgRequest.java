/*
 * Base for outgoing SES request messages: it holds a message id, a device id and a method name,
 * and builds the JSON body in toJSONObject. Subclasses add their own fields and supply two
 * methods. checkValues validates those fields, and setValues writes them into an object that
 * already holds the three common keys. Any failure in that sequence, including a null device id or
 * a message id of -1, is logged and rethrown as SESException(1004).
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.ses.SESException;
import com.lge.lib.util.log.Logger;

public abstract class AbstractMsgRequest {
	private int mMessageId;
	private String mDeviceId = null;
	private String mMethod = null;

	/**
	 * Leaves the message id at -1 and the device id null, and picks the method name from the
	 * runtime subclass; a subclass that matches none of the checks keeps a null method.
	 */
	public AbstractMsgRequest() {
		mMessageId = -1;

		if (this instanceof Msg3gppAuthenticationRequest) {
			mMethod = "3gppAuthentication";
		}
		
		if (this instanceof MsgManageConnectivityRequest) {
			mMethod = "manageConnectivity";
		}
		
		if (this instanceof MsgManageServiceRequest) {
			mMethod = "manageService";
		}
		

		if (this instanceof MsgManagePushTokenRequest) {
			mMethod = "managePushToken";
		}
		
		if (this instanceof MsgGetMSISDNRequest) {
			mMethod = "getMSISDN";
		}
		

		if (this instanceof MsgManageLocationAndTCRequest) {
			mMethod = "manageLocationAndTC";
		}
		

		if (this instanceof MsgAuthorizeDeviceRequest) {
			mMethod = "authorizeDevice";
		}
		
		if (this instanceof MsgRegisteredDevicesRequest) {
			mMethod = "registeredDevices";
		}
		
		if (this instanceof MsgRegisteredMSISDNRequest) {
			mMethod = "registeredMSISDN";
		}
		
		
		if (this instanceof MsgServiceEntitlementStatusRequest) {
			mMethod = "serviceEntitlementStatus";
		}
		
		if (this instanceof MsgManageStreeringRequest) {
			mMethod = "manageSteering";
		}
	}

	public AbstractMsgRequest(int messageId, String deviceId, String method) {
		mMessageId = messageId;
		mDeviceId = deviceId;
		mMethod = method;
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	public int getMessageId() {
		return mMessageId;
	}

	public String getMethod() {
		return mMethod;
	}

	public abstract boolean setValues(JSONObject jsObject);

	public abstract boolean checkValues();

	public JSONObject toJSONObject() throws SESException {
		try {
			// -1 is the value the no-argument constructor leaves, so it is treated as unset here,
			// just as a null device id is.
			if ((mMessageId == -1) || (mDeviceId == null)) {
				throw new Exception("Invalid arguments");
			}

			JSONObject jsObject = new JSONObject();

			jsObject.put("message-id", mMessageId);
			jsObject.put("method", mMethod);
			jsObject.put("device-id", mDeviceId);

			// Validation runs before the subclass writes its fields, so a failed check stops
			// serialisation; the partly filled local object is then discarded.
			if (checkValues() == false) {
				throw new Exception("check values error" + " - " + mMethod );
			}

			if (setValues(jsObject) == false) {
				throw new Exception("set values error" + " - " + mMethod);
			}

			return jsObject;

		} catch (Exception e) {
			Logger.E(e);

			throw new SESException(SESException.ERROR_INVALID_REQUEST);
		}
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		// @formatter:off
		sb.append("messageId: " + mMessageId + "\n");
		sb.append("method: " + mMethod + "\n");
		sb.append("deviceId: " + mDeviceId + "\n");
		// @formatter:on

		return sb.toString();
	}
}
