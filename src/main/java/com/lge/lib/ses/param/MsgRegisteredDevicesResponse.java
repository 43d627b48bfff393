/*
 * Parses the registered-devices reply. setValues reads the "device-info" array and turns each
 * element into a DeviceInstance. Each DeviceInstance in turn converts its own "service-instances"
 * array through MsgServiceInstance. After a successful setValues the list is never null, even when
 * the array is missing, and checkValues accepts any result.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;

import java.util.ArrayList;

/**
 * <p>RegisteredDevices 응답 메시지</p>
 */
public class MsgRegisteredDevicesResponse extends AbstractMsgResponse {
	
	// parameter
	public ArrayList<DeviceInstance> mDeviceInstances = null;			// device-info
	
	// inner class
	public static class DeviceInstance
	{
		public String mDeviceId = null;								// device-id
		public String mDeviceName = null;								// device-name
		public int mDeviceType = 0;									// device-type
		public ArrayList<MsgServiceInstance> mServiceInstances = null;	// service-instances
		
		public DeviceInstance(JSONObject jsObject)
		{
			mDeviceId = jsObject.optString("device-id", null);
			mDeviceName = jsObject.optString("device-name", null);
			// A missing "device-type" becomes -1, which differs from the field's initial 0.
			mDeviceType = jsObject.optInt("device-type", -1);
			// The array is handed to MsgServiceInstance.toObject; a missing array is passed in as
			// null.
			mServiceInstances = MsgServiceInstance.toObject(jsObject.optJSONArray("service-instances"));
		}

		public String getDeviceId()
		{
			return mDeviceId;
		}
		
		public String getDeviceName()
		{
			return mDeviceName;
		}
		
		public int getDeviceType()
		{
			return mDeviceType;
		}
		
		public ArrayList<MsgServiceInstance> getServiceInstances()
		{
			return mServiceInstances;
		}

		public static DeviceInstance toObject(JSONObject jsObject)
		{
			return (jsObject == null) ? null : new DeviceInstance(jsObject);
		}
		
		/**
		 * A null array gives an empty list. Elements that are not JSON objects are added as null
		 * entries, so the list size always equals the array length; for example, [ {...}, 5 ]
		 * gives two entries, the second null.
		 */
		public static ArrayList<DeviceInstance> toObject(JSONArray array)
		{
			ArrayList<DeviceInstance> objects = new ArrayList<DeviceInstance>();
			int size = (array != null) ? array.length() : 0;
			for(int i = 0; i < size; i++) {
				objects.add(toObject(array.optJSONObject(i)));
			}
			return objects;
		}
		
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("deviceId: " + mDeviceId + ", ");
			sb.append("deviceName: " + mDeviceName + ", ");
			sb.append("deviceType: " + mDeviceType + ", ");
			sb.append("serviceInstances: " + mServiceInstances);
			return sb.toString();
		}
	}
	
    @Override
    public boolean setValues(JSONObject jsObject)
    {
		if(jsObject == null) {
			return false;
		}
		// Each call replaces any earlier list.
		mDeviceInstances = DeviceInstance.toObject(jsObject.optJSONArray("device-info"));	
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
		sb.append("deviceInstances: " + mDeviceInstances + "\n");
		return sb.toString();
    }
}
