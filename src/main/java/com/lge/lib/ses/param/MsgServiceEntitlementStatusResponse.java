/*
 * Parses the ServiceEntitlementStatus reply by copying its "service-entitlement" string, which
 * checkValues then requires to be present.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

/**
 * <p>ServiceEntitlementStatus 응답 메시지</p> 
 */
public class MsgServiceEntitlementStatusResponse extends AbstractMsgResponse {
	
	// parameter
	public String mServiceEntitlement = null;									// service-entitlement 필수
	
	
    @Override
    public boolean setValues(JSONObject jsObject)
    {
		if(jsObject == null) {
			return false;
		}
		// A reply without the key sets null here, so setValues can succeed while checkValues still
		// fails.
		mServiceEntitlement = jsObject.optString("service-entitlement", null);
		return true;
    }

    @Override
    public boolean checkValues()
    {
    	return mServiceEntitlement != null;	
    }
	
    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer(super.toString());
		sb.append("serviceEntitlement: " + mServiceEntitlement + "\n");
		return sb.toString();
    }
}
