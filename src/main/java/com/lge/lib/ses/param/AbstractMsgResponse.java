/*
 * Base for parsed SES responses. load reads the common message-id and response-code, lets the
 * subclass fill its fields through setValues, and runs the subclass's checkValues only when the
 * response code is 1000. A missing key, a failed setValues or a failed check is logged and
 * rethrown as SESException(1111). On success load returns this, so the call can be chained.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.ses.SESErrorCode;
import com.lge.lib.ses.SESException;
import com.lge.lib.util.log.Logger;

public abstract class AbstractMsgResponse {
	public int mMessageId;
	public int mResponseCode;

	public AbstractMsgResponse() {
		mMessageId = -1;
		mResponseCode = -1;
	}

	public abstract boolean setValues(JSONObject jsObject);

	public abstract boolean checkValues();

	public AbstractMsgResponse load(JSONObject jsObject) throws SESException {
		try {
			if (jsObject == null) {
				throw new Exception("Invalid JSON object");
			}

			// message id
			mMessageId = jsObject.optInt("message-id", -1);
			
			// response code
			mResponseCode = jsObject.optInt("response-code", -1);
			
			// If message id and response code does not exist, throw Exception
			if (mMessageId == -1) {
				throw new Exception("No message id found");
			} else if (mResponseCode == -1) {
				throw new Exception("No response code found");
			} else {
				// message id and response code exists
				// set data; values are checked only for response code 1000

				if (setValues(jsObject) == false) {
					throw new Exception("Failed to set values [" + mMessageId + "]" );
				}
				
				// if response code == 1000
				if (mResponseCode == SESErrorCode.E1000_REQUEST_SUCCESSFUL) {					
					if (checkValues() == false) {
						throw new Exception("Invalid values [" + mMessageId + "]");
					}
				}
			}
		} catch (Exception e) {
			Logger.E(e);

			throw new SESException(SESException.ERROR_SERVER_ERROR);
		}

		return this;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		// @formatter:off
		sb.append("messageId: " + mMessageId + "\n");
		sb.append("responseCode: " + mResponseCode + "\n");
		// @formatter:on

		return sb.toString();
	}
}
