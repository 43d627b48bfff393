/*
 * Parses the manageSteering reply by copying its "steering-metadata" string. checkValues accepts
 * any result, so only a null reply fails.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

/**
 * <p>manageSteering 응답 메시지</p> 
 */
public class MsgManageStreeringResponse extends AbstractMsgResponse
{

    // parameter
    public String mSteeringMetadata = "";
    
    @Override
    public boolean setValues(JSONObject jsObject)
    {
        if(jsObject == null) {
            return false;
        }
        // The field starts as an empty string, but a reply without this key sets it to null.
        mSteeringMetadata = jsObject.optString("steering-metadata", null);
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
        sb.append("steering-metadata: " + mSteeringMetadata + "\n");
        return sb.toString();
    }
}
