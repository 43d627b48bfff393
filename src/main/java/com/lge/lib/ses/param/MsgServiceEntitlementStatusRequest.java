/*
 * Builds the ServiceEntitlementStatus request. The caller assigns the public service list string,
 * checkValues requires it to be set, and setValues writes it under "service-list".
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

import org.json.JSONException;

/**
 * <p>ServiceEntitlementStatus 요청 메시지</p> 
 */
public class MsgServiceEntitlementStatusRequest extends AbstractMsgRequest {
	
	// parameter
	public String mServiceList = null;									// service-list 필수
	
	@Override

    public boolean setValues(JSONObject jsObject)
    {
		try{
			if(jsObject == null) {
				// This escapes the JSONException catch, so a null target reaches the caller as an
				// exception.
				throw new NullPointerException(); 
			}
			
			jsObject.put("service-list", mServiceList);
			return true;
		}catch(JSONException e){
			return false;
		}
    }

	@Override
	public boolean checkValues() 
	{
		return mServiceList != null;
	}
	
	@Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer(super.toString());
		sb.append("serviceList: " + mServiceList + "\n");
		return sb.toString();
    }
}
