/*
 * Turns a server reply, a JSON array of objects, into typed response messages. Each object's
 * "message-id" is paired with the request stored under the same id, and the response class
 * matching that request's type is loaded. The request map is given once at construction and only
 * read. Parsed responses go into a second map keyed by the same ids, which the accessors expose in
 * ascending id order. Any parse or matching problem in any add overload is logged and rethrown as
 * ERROR_SERVER_ERROR.
 */
package com.lge.lib.ses;

import android.util.SparseArray;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.ses.param.AbstractMsgRequest;
import com.lge.lib.ses.param.AbstractMsgResponse;
import com.lge.lib.ses.param.Msg3gppAuthenticationRequest;
import com.lge.lib.ses.param.Msg3gppAuthenticationResponse;
import com.lge.lib.ses.param.MsgAuthorizeDeviceRequest;
import com.lge.lib.ses.param.MsgAuthorizeDeviceResponse;
import com.lge.lib.ses.param.MsgGetMSISDNRequest;
import com.lge.lib.ses.param.MsgGetMSISDNResponse;
import com.lge.lib.ses.param.MsgManageConnectivityRequest;
import com.lge.lib.ses.param.MsgManageConnectivityResponse;
import com.lge.lib.ses.param.MsgManageLocationAndTCRequest;
import com.lge.lib.ses.param.MsgManageLocationAndTCResponse;
import com.lge.lib.ses.param.MsgManagePushTokenRequest;
import com.lge.lib.ses.param.MsgManagePushTokenResponse;
import com.lge.lib.ses.param.MsgManageServiceRequest;
import com.lge.lib.ses.param.MsgManageServiceResponse;
import com.lge.lib.ses.param.MsgManageStreeringRequest;
import com.lge.lib.ses.param.MsgManageStreeringResponse;
import com.lge.lib.ses.param.MsgRegisteredDevicesRequest;
import com.lge.lib.ses.param.MsgRegisteredDevicesResponse;
import com.lge.lib.ses.param.MsgRegisteredMSISDNRequest;
import com.lge.lib.ses.param.MsgRegisteredMSISDNResponse;
import com.lge.lib.ses.param.MsgServiceEntitlementStatusRequest;
import com.lge.lib.ses.param.MsgServiceEntitlementStatusResponse;
import com.lge.lib.util.log.Logger;

public class SESResponse {
	private SparseArray<AbstractMsgRequest> mRequestMessages = null;
	private SparseArray<AbstractMsgResponse> mResponseMessages = null;

	/**
	 * Keeps the reference without copying it, so requests added to or removed from that map later
	 * still change which replies can be matched.
	 */
	public SESResponse(SparseArray<AbstractMsgRequest> requestMessages) {
		mRequestMessages = requestMessages;
		mResponseMessages = new SparseArray<AbstractMsgResponse>();
	}

	public void add(String serializedJson) throws SESException {
		try {
			if (serializedJson == null) {
				throw new Exception("Invalid arguments");
			}

			JSONArray jsonArray = new JSONArray(serializedJson);
			add(jsonArray);
		} catch (Exception e) {
			Logger.E(e);
			// Inner add calls already throw SESException, but this catch wraps them again. Each
			// failure is therefore logged once per nesting level, and the caller always sees code
			// 1111.
			throw new SESException(SESException.ERROR_SERVER_ERROR);
		}
	}

	public void add(JSONArray jsonArray) throws SESException {
		try {
			if (jsonArray == null) {
				throw new Exception("Invalid arguments");
			}

			// Stops at the first bad element. Responses stored from earlier elements stay in the
			// map, so a failed call can leave a partial result.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.optJSONObject(i);
				add(jsonObject);
			}
		} catch (Exception e) {
			Logger.E(e);
			throw new SESException(SESException.ERROR_SERVER_ERROR);
		}
	}

	public void add(JSONObject jsonObject) throws SESException {
		try {
			if (jsonObject == null) {
				throw new Exception("Invalid arguments");
			}

			// -1 is the fallback passed to optInt, so a reply without an id is rejected unless a
			// request is stored under -1. For example, an object with "message-id": 3 is accepted
			// only if the request map has key 3.
			int messageId = jsonObject.optInt("message-id", -1);
			AbstractMsgRequest request = mRequestMessages.get(messageId);
			if (request == null) {
				throw new Exception("Invalid arguments");
			}

			// These are separate ifs, not else-ifs. A request of none of these types stores
			// nothing and raises no error, and a reply whose id is already stored replaces the
			// earlier response.
			if (request instanceof Msg3gppAuthenticationRequest) {
				mResponseMessages.put(messageId,
						new Msg3gppAuthenticationResponse()
								.load(jsonObject));
			}

			if (request instanceof MsgManageConnectivityRequest) {
				mResponseMessages.put(messageId,
						new MsgManageConnectivityResponse()
								.load(jsonObject));
			}

			if (request instanceof MsgManageServiceRequest) {
				mResponseMessages.put(messageId,
						new MsgManageServiceResponse().load(jsonObject));
			}

			if (request instanceof MsgManagePushTokenRequest) {
				mResponseMessages.put(messageId,
						new MsgManagePushTokenResponse().load(jsonObject));
			}

			if (request instanceof MsgGetMSISDNRequest) {
				mResponseMessages.put(messageId,
						new MsgGetMSISDNResponse().load(jsonObject));
			}

			if (request instanceof MsgManageLocationAndTCRequest) {
				mResponseMessages.put(messageId,
						new MsgManageLocationAndTCResponse().load(jsonObject));
			}

			if (request instanceof MsgAuthorizeDeviceRequest) {
				mResponseMessages.put(messageId,
						new MsgAuthorizeDeviceResponse().load(jsonObject));
			}

			if (request instanceof MsgRegisteredDevicesRequest) {
				mResponseMessages.put(messageId,
						new MsgRegisteredDevicesResponse().load(jsonObject));
			}

			if (request instanceof MsgRegisteredMSISDNRequest) {
				mResponseMessages.put(messageId,
						new MsgRegisteredMSISDNResponse().load(jsonObject));
			}

			if (request instanceof MsgServiceEntitlementStatusRequest) {
				mResponseMessages.put(messageId,
						new MsgServiceEntitlementStatusResponse()
								.load(jsonObject));
			}

			if (request instanceof MsgManageStreeringRequest) {
				mResponseMessages.put(messageId,
						new MsgManageStreeringResponse().load(jsonObject));
			}
		} catch (Exception e) {
			Logger.E(e);
			throw new SESException(SESException.ERROR_SERVER_ERROR);
		}
	}

	/**
	 * Drops only the parsed response; the request map is untouched.
	 */
	public void remove(int messageId) {
		mResponseMessages.remove(messageId);
	}

	public int size() {
		return mResponseMessages.size();
	}

	/**
	 * Checks for the key itself, so this is true exactly for ids that add has stored and that have
	 * not been removed since.
	 */
	public boolean has(int messageId) {
		return mResponseMessages.indexOfKey(messageId) >= 0;
	}

	public AbstractMsgResponse get(int messageId) {
		return mResponseMessages.get(messageId);
	}

	/**
	 * Valid indexes run from 0 to size() - 1 in ascending message-id order, not the order the
	 * replies arrived in.
	 */
	public AbstractMsgResponse getAt(int index) {
		return mResponseMessages.valueAt(index);
	}

	/**
	 * Builds a fresh array in ascending id order, so changing the array does not change this
	 * response set.
	 */
	public AbstractMsgResponse[] values() {
		int size = mResponseMessages.size();
		AbstractMsgResponse[] responseMsgs = new AbstractMsgResponse[size];
		for (int i = 0; i < size; i++) {
			responseMsgs[i] = mResponseMessages.valueAt(i);
		}
		return responseMsgs;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < mResponseMessages.size(); i++) {
			buffer.append(mResponseMessages.valueAt(i).toString() + "\n");
		}
		return buffer.toString();
	}
}
