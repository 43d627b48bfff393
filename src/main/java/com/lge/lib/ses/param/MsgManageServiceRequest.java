/*
 * Builds the manageService request body. The constructor stores an operation code, an optional
 * ServiceItem and an optional MsgServiceInstance. checkValues accepts only operation codes 0 to 7,
 * and setValues writes all three into a caller-supplied JSON object. ServiceItem converts both to
 * and from JSON under hyphenated keys, so the same type can build this request and read it back.
 * Both nested values are serialised through their own toJSONObject methods when setValues runs, so
 * changes made to the public fields before that call appear in the body.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONObject;

import org.json.JSONException;

/**
 * <p>manageService 요청 메시지</p>
 * 서비스 생성, 삭제 및 디바이스 추가, 제거
 */
public class MsgManageServiceRequest extends AbstractMsgRequest {

	// parameter
	public int mOperation = 0;					            // operation (0 ~ 7)
	/**
	 * Optional; when null, setValues writes a null value under "service-item".
	 */
	public ServiceItem mServiceItem = null;		            // service-item
	public MsgServiceInstance mServiceInstance = null;		    // service-instance
	
	// inner class
	
	public static class ServiceItem
	{
		public String mServiceName = null;					    // service-name
		public String mServiceFingerprint = null;			    // service-fingerprint
		public String mTargetSubscriber = null;				// target-subscriber
		public String mStartTime = null;					    // start-time
		public String mEndTime = null;						    // end-time
		/**
		 * Boxed, so an item built from code can leave the expiration null; the JSON constructor
		 * instead turns a missing key into 0.
		 */
		public Integer mExpirationTime = null;				    // expiration-time
		
		public ServiceItem() {}
		
		/**
		 * Reads each field by key. Missing string keys fall back to null, and a missing
		 * "expiration-time" becomes 0 rather than null.
		 */
		public ServiceItem(JSONObject jsObject)
		{
			mServiceName = jsObject.optString("service-name", null);
			mServiceFingerprint = jsObject.optString("service-fingerprint", null);
			mTargetSubscriber = jsObject.optString("target-subscriber", null);
			mStartTime = jsObject.optString("start-time", null);
			mEndTime = jsObject.optString("end-time", null);
			mExpirationTime = jsObject.optInt("expiration-time", 0);
		}
		
		public ServiceItem(String serviceName, String serviceFingerPrint, String targetSubscriber, String startTime, String endTime, Integer expirationTime)
		{
			mServiceName = serviceName;
			mServiceFingerprint = serviceFingerPrint;
			mTargetSubscriber = targetSubscriber;
			mStartTime = startTime;
			mEndTime = endTime;
			mExpirationTime = expirationTime;
		}
		
        /**
         * Returns null if any put throws JSONException, so callers must handle a null result.
         */
        public JSONObject toJSONObject()
		{
			try {
				JSONObject jsObject = new JSONObject();
				jsObject.put("service-name", mServiceName);
				jsObject.put("service-fingerprint", mServiceFingerprint);
				jsObject.put("target-subscriber", mTargetSubscriber);
				jsObject.put("start-time", mStartTime);
				jsObject.put("end-time", mEndTime);
				jsObject.put("expiration-time", mExpirationTime);
				return jsObject;
			} catch (JSONException e) {
				return null;
			}
		}
		
		/**
		 * A null JSON object yields null here instead of a NullPointerException from the
		 * constructor.
		 */
		public static ServiceItem toObject(JSONObject jsObject)
		{
			return (jsObject == null) ? null : new ServiceItem(jsObject);
		}
		
		@Override
		public String toString()
		{
			// The superclass here is Object, so the text starts with the class name and identity
			// hash before the field lines.
			StringBuffer sb = new StringBuffer(super.toString());
			sb.append("service-name: " + mServiceName + "\n");
			sb.append("service-fingerprint: " + mServiceFingerprint + "\n");
			sb.append("target-subscriber: " + mTargetSubscriber + "\n");
			sb.append("start-time: " + mStartTime + "\n");
			sb.append("end-time: " + mEndTime + "\n");
			sb.append("expiration-time: " + mExpirationTime + "\n");
			return sb.toString();
		}
	}
	
	// constructor
    public MsgManageServiceRequest(int messageId, String deviceId, int operation, ServiceItem serviceItem, MsgServiceInstance serviceInstance)
    {
    	super(messageId, deviceId, "manageService");
    	mOperation = operation;
    	mServiceItem = serviceItem;
    	mServiceInstance = serviceInstance;
    }
    
    @Override
    public boolean setValues(JSONObject jsObject)
    {
    	try {
    		if(jsObject == null) {
    			// This is thrown outside the JSONException catch, so a null target reaches the
    			// caller as an exception rather than as a false return.
    			throw new NullPointerException();
    		}
    		
    		jsObject.put("operation", mOperation);
    		// A null nested value is passed through as null, and so is a ServiceItem whose own
    		// conversion failed.
    		jsObject.put("service-item", mServiceItem != null ? mServiceItem.toJSONObject() : null);
    		jsObject.put("service-instance", mServiceInstance != null ? mServiceInstance.toJSONObject() : null);
    		return true;
    	} catch (JSONException e) {
            return false;
        }
    }

    @Override
    public boolean checkValues()
    {
        // Example: operation 7 passes, while 8 or -1 fails.
        return ((mOperation >= 0) && (mOperation <= 7));
    }
	
    @Override
    public String toString()
    {
    	StringBuffer sb = new StringBuffer(super.toString());
		sb.append("operation: " + mOperation + "\n");
		sb.append("serviceitem: " + mServiceItem + "\n");
		sb.append("serviceInstance: " + mServiceInstance + "\n");
		return sb.toString();
    }
}
