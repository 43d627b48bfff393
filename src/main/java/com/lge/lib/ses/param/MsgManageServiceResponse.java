/*
 * Parses the manageService response. setValues pulls the optional "service-instance" and
 * "instance-token" objects out of the reply and converts each through a null-tolerant factory,
 * leaving the matching field null when that object is absent. InstanceToken holds the token string
 * and its expiration as text, and it can serialise itself back to JSON. checkValues accepts any
 * parsed result, so the only failure is a null reply object.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

import org.json.JSONException;

/**
 * <p>manageService 응답 메시지</p> 
 * 서비스 생성, 삭제 및 디바이스 추가, 제거
 */
public class MsgManageServiceResponse extends AbstractMsgResponse
{
	
	// parameter
	public MsgServiceInstance mServiceInstance = null;		// service-instance

	public InstanceToken mInstanceToken = null;			// instance-token
	// inner class
	public static class InstanceToken
	{
		public String mExpirationTime = null;				// expiration-time
		public String mServiceInstanceToken = null;		// service-instance-token
		
		/**
		 * Missing keys leave the fields null. A null argument is not handled here, which is why
		 * toObject checks for it first.
		 */
		public InstanceToken(JSONObject jsObject)
		{
			mExpirationTime = jsObject.optString("expiration-time", null);
			mServiceInstanceToken = jsObject.optString("service-instance-token", null);
		}
		
		public String getExpirationTime()
		{
			return mExpirationTime;
		}
		
		public String getServiceInstanceToken()
		{
			return mServiceInstanceToken;
		}
		
		public JSONObject toJSONObject()
		{
			try {
				JSONObject jsObject = new JSONObject();
				jsObject.put("expiration-time", mExpirationTime);
				jsObject.put("service-instance-token", mServiceInstanceToken);
				return jsObject;
			} catch (JSONException e) {
				// Any JSONException from put yields null instead of a partly filled object.
				return null;
			}
		}

		public static InstanceToken toObject(JSONObject jsObject)
		{
			return (jsObject == null) ? null : new InstanceToken(jsObject);
		}
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("expirationTime: " + mExpirationTime + "\n");
			sb.append("serviceInstanceToken: " + mServiceInstanceToken + "\n");
			return sb.toString();
		}
	}
	
    @Override
    public boolean setValues(JSONObject jsObject)
    {
		// A null input reports failure and leaves the existing fields untouched.
		if(jsObject == null) {
			return false;
		}
		
		mServiceInstance = MsgServiceInstance.toObject(jsObject.optJSONObject("service-instance"));
		mInstanceToken = InstanceToken.toObject(jsObject.optJSONObject("instance-token"));
		return true;
    }

    @Override
    public boolean checkValues()
    {
        return true;
    }
	
    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer(super.toString());
		sb.append("serviceInstance: " + mServiceInstance + "\n");
		sb.append("instanceToken: " + mInstanceToken + "\n");
		return sb.toString();
    }
}
