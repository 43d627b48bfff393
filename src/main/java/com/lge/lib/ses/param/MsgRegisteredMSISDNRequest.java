/*
 * Builds the registeredMSISDN request from an operation code, a service name and an availability
 * flag, all set in the constructor. setValues writes them as "operation", "service-name" and
 * "is-available". checkValues accepts only operation 0 or 1.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

import org.json.JSONException;

/**
 * <p>registeredMSISDN 요청 메시지</p> 
 */
@SuppressWarnings("SpellCheckingInspection")
public class MsgRegisteredMSISDNRequest extends AbstractMsgRequest
{

    // parameter
    public int mOperation = -1;                       // operation (0 ~ 1)
    public String mServiceName = null;                // service-name
    /**
     * Boxed Boolean, so a caller may pass null through the constructor, and setValues writes it as
     * it is.
     */
    public Boolean mIsAvailable = false;              // is-available

    // constructor
    public MsgRegisteredMSISDNRequest(int messageId, String deviceId, int operation, String serviceName,
            Boolean isAvailable)
    {
        super(messageId, deviceId, "registeredMSISDN");
        this.mOperation = operation;
        this.mServiceName = serviceName;
        this.mIsAvailable = isAvailable;
    }

    @Override
    public boolean setValues(JSONObject jsObject)
    {
        try {
            if(jsObject == null) {
                // This is not caught by the JSONException handler, so a null target propagates to
                // the caller.
                throw new NullPointerException();
            }
            jsObject.put("operation", mOperation);
            jsObject.put("service-name", mServiceName);
            jsObject.put("is-available", mIsAvailable);
            return true;
        } catch (JSONException ignore) {
            return false;
        }
    }

    @Override
    public boolean checkValues()
    {
        // Example: 0 and 1 pass, while the field's initial -1 or a value of 2 fails.
        return ((mOperation >= 0) && (mOperation <= 1));
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("operation: " + mOperation + "\n");
        sb.append("serviceName: " + mServiceName + "\n");
        sb.append("isAvailable: " + mIsAvailable + "\n");
        return sb.toString();
    }
}
