/*
 * Builds the manageSteering request. The roaming state, battery level and metadata string are
 * fixed in the constructor. setValues nests them under "device-info" as roaming, battery and a
 * location object whose metadata is Base64-encoded. checkValues only requires the metadata to be
 * non-null.
 */
package com.lge.lib.ses.param;

import android.util.Base64;

import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.util.StringUtil;

import org.json.JSONException;

/**
 * <p>manageSteering 요청 메시지</p> 
 */
public class MsgManageStreeringRequest extends AbstractMsgRequest
{

    // parameter
    private String mMetadata = null;
    private boolean mRoaming = false;
    private int mBatteryLevel = 0;
    
    // constructor
    public MsgManageStreeringRequest(int messageId, String deviceId, boolean roaming, int battery, String metadata)
    {
        super(messageId, deviceId, "manageSteering");
        mMetadata = metadata;
        mRoaming = roaming;
        mBatteryLevel = battery;
    }

    @Override
    public boolean setValues(JSONObject jsObject)
    {
        try {
            if(jsObject == null) {
                // This escapes the JSONException catch, so a null target reaches the caller as an
                // exception.
                throw new NullPointerException();
            }
            JSONObject info = new JSONObject();
            info.put("roaming", mRoaming);
            info.put("battery", mBatteryLevel);
            JSONObject location = new JSONObject();
            // metadata 는 base64 로 인코딩하여 전송
            String metadata = StringUtil.encodeBase64(mMetadata, Base64.NO_WRAP);
            location.put("metadata",metadata);
            info.put("location",location);
            jsObject.put("device-info", info);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    @Override
    public boolean checkValues()
    {
        // This is the same value that setValues passes to the Base64 encoder.
        return mMetadata != null;
    }
    
    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("Roaming " + mRoaming + "\n");
        sb.append("Battery " + mBatteryLevel + "\n");
        sb.append("Location " + mMetadata + "\n");
        return sb.toString();
    }
}
