/*
 * Maps one messaging service instance to and from a JSON object, with the nested provisioning data
 * split into SIP connectivity and SIP credential parts. Parsing goes top-down: the static toObject
 * methods drop null input, and each JSON constructor reads its own keys and hands the nested
 * objects to the next level's toObject. Serialization runs the same tree bottom-up through
 * toJSONObject, writing the same hyphenated keys the constructors read, so a parsed instance can
 * be written back in the same shape. Mutators replace whole nested objects rather than editing
 * them in place.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;

import java.util.ArrayList;

import org.json.JSONException;

public class MsgServiceInstance {
    
    private String mServiceName = null;
    private String mServiceInstanceId = null;
    /**
     * Both constructors assign from a primitive boolean, so this holds a value unless setOwner is
     * given null.
     */
    private Boolean mIsOwner = null;
    private Integer mExpirationTime = null;
    private String mMsisdn = null;
    private String mFriendlyName = null;
    /**
     * Null when the JSON has no provisioning-parameters object or when the field-by-field
     * constructor was used; setSipConnectivity and setSipCredential create it on demand.
     */
    private ProvisioningParameters mProvisioningParameters = null;
    private String mConfigParameters = null;

    /**
     * Expects a non-null object, which toObject guarantees. Absent string keys become null, an
     * absent is-owner counts as true and an absent expiration-time as 0.
     */
    public MsgServiceInstance(JSONObject jsObject) {
        mServiceName = jsObject.optString("service-name", null);
        mServiceInstanceId = jsObject.optString("service-instance-id", null);
        mIsOwner = jsObject.optBoolean("is-owner", true);
        mExpirationTime = jsObject.optInt("expiration-time", 0);
        mMsisdn = jsObject.optString("msisdn", null);
        mFriendlyName = jsObject.optString("friendly-name", null);
        mProvisioningParameters =
            ProvisioningParameters.toObject(jsObject.optJSONObject("provisioning-parameters"));
        mConfigParameters = jsObject.optString("config-parameters", null);
    }
    
    /**
     * Leaves the provisioning parameters null; add them afterwards with setProvisioningParameters
     * or the two setSip methods.
     */
    public MsgServiceInstance(String serviceName, String serviceIntanceId, boolean isOwner,
            int expirationTime, String msisdn, String friendlyName, String configParameters) {
        mServiceName = serviceName;
        mServiceInstanceId = serviceIntanceId;
        mIsOwner = isOwner;
        mExpirationTime = expirationTime;
        mMsisdn = msisdn;
        mFriendlyName = friendlyName;
        mConfigParameters = configParameters;
    }

    public String getConfigParameters() {
        return mConfigParameters;
    }
    
    public int getExpirationTime() {
        return mExpirationTime;
    }
    
    public String getFriendlyName() {
        return mFriendlyName;
    }
    
    public String getMsisdn() {
        return mMsisdn;
    }
    
    public ProvisioningParameters getProvisioningParameters() {
        return mProvisioningParameters;
    }
    
    public String getServiceInstanceId() {
        return mServiceInstanceId;
    }
    
    public String getServiceName() {
        return mServiceName;
    }
    
    public boolean isOwner() {
        return mIsOwner;
    }
    
    public void setFriendlyName(String friendlyName) {
        mFriendlyName = friendlyName;
    }
    
    public void setOwner(Boolean isOwner) {
        mIsOwner = isOwner;
    }
    
    /**
     * Replaces both the connectivity and credential parts at once, discarding whatever was there
     * before.
     */
    public void setProvisioningParameters(String apn, String pcscfAddress, String sipUri,
            String impu, String username, String password) {
        mProvisioningParameters
        = new ProvisioningParameters(apn, pcscfAddress, sipUri, impu, username, password);
    }
    
    /**
     * Creates the container first if needed so that an existing credential is kept and only the
     * connectivity part changes.
     */
    public void setSipConnectivity(String apn, String pcscfAddress, String sipUri) {
        if (mProvisioningParameters == null) {
            mProvisioningParameters = new ProvisioningParameters();
        }
        mProvisioningParameters.setSipConnectivity(apn, pcscfAddress, sipUri);
    }
    
    /**
     * Same pattern as setSipConnectivity, keeping any existing connectivity part and replacing
     * only the credential.
     */
    public void setSipCredential(String impu, String username, String password) {
        if (mProvisioningParameters == null) {
            mProvisioningParameters = new ProvisioningParameters();
        }
        mProvisioningParameters.setSipCredential(impu, username, password);
    }
    
    /**
     * Writes every field, including null ones, under the keys the JSON constructor reads; any
     * JSONException makes the whole result null rather than a partial object.
     */
    public JSONObject toJSONObject() {
        try {
            JSONObject jsObject = new JSONObject();
            jsObject.put("service-name", mServiceName);
            jsObject.put("service-instance-id", mServiceInstanceId);
            jsObject.put("is-owner", mIsOwner);
            jsObject.put("expiration-time", mExpirationTime);
            jsObject.put("msisdn", mMsisdn);
            jsObject.put("friendly-name", mFriendlyName);
            // A null nested value is passed to put as is, so a missing provisioning part
            // serializes the same way as any other null field.
            jsObject.put("provisioning-parameters",
                    mProvisioningParameters != null ?
                            mProvisioningParameters.toJSONObject() : null);
            jsObject.put("config-parameters", mConfigParameters);
            return jsObject;
        } catch (JSONException e) {
            return null;
        }
    }
    
    /**
     * Null input gives null instead of an instance with every field defaulted.
     */
    public static MsgServiceInstance toObject(JSONObject jsObject) {
        if (jsObject == null) {
            return null;
        }
        return new MsgServiceInstance(jsObject);
    }
    
    /**
     * A null array gives an empty list. Each element goes through toObject, so an entry that
     * optJSONObject returns null for is added as null; the list length always equals the array
     * length.
     */
    public static ArrayList<MsgServiceInstance> toObject(JSONArray jsArray) {
        ArrayList<MsgServiceInstance> objects = new ArrayList<MsgServiceInstance>();
        int i, length = jsArray != null ? jsArray.length() : 0;
        for (i = 0; i < length; i++) {
            objects.add(toObject(jsArray.optJSONObject(i)));
        }
        return objects;
    }
    
    /**
     * One "name: value" line per field, with the nested provisioning text embedded through its own
     * toString.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("serviceName: " + mServiceName + "\n");
        sb.append("serviceInstanceId: " + mServiceInstanceId + "\n");
        sb.append("isOwner: " + mIsOwner + "\n");
        sb.append("expirationTime: " + mExpirationTime + "\n");
        sb.append("msisdn: " + mMsisdn + "\n");
        sb.append("friendlyName: " + mFriendlyName + "\n");
        sb.append("provisioningParameters: " + mProvisioningParameters + "\n");
        sb.append("configParameters: " + mConfigParameters + "\n");
        return sb.toString();
    }

    /**
     * Holds the connectivity and credential parts; either may be null independently, and every
     * consumer checks before use.
     */
    public static class ProvisioningParameters {
        
        private SIPConnectivity mSipConnectivity = null;
        private SIPCredential mSipCredential = null;
        
        public ProvisioningParameters() {
        }

        /**
         * A missing sub-object leaves that part null, because the nested toObject returns null for
         * null input.
         */
        public ProvisioningParameters(JSONObject jsObject) {
            mSipConnectivity =
                SIPConnectivity.toObject(jsObject.optJSONObject("sip-connectivity"));
            mSipCredential = SIPCredential.toObject(jsObject.optJSONObject("sip-credential"));
        }
        
        public ProvisioningParameters(String apn, String pcscfAddress, String sipUri,
                String impu, String username, String password) {
            mSipConnectivity = new SIPConnectivity(apn, pcscfAddress, sipUri);
            mSipCredential = new SIPCredential(impu, username, password);
        }

        public SIPConnectivity getSipConnectivity() {
            return mSipConnectivity;
        }
        
        public SIPCredential getSipCredential() {
            return mSipCredential;
        }
        
        /**
         * Builds a new SIPConnectivity rather than changing the old one, so an instance already
         * obtained through getSipConnectivity keeps its earlier values.
         */
        public void setSipConnectivity(String apn, String pcscfAddress, String sipUri) {
            mSipConnectivity = new SIPConnectivity(apn, pcscfAddress, sipUri);
        }
        
        public void setSipCredential(String impu, String username, String password) {
            mSipCredential = new SIPCredential(impu, username, password);
        }
        
        /**
         * Null parts are written as null values; a JSONException returns null for the whole
         * object.
         */
        public JSONObject toJSONObject() {
            try {
                JSONObject jsObject = new JSONObject();
                jsObject.put("sip-connectivity",
                        mSipConnectivity != null ? mSipConnectivity.toJSONObject() : null);
                jsObject.put("sip-credential",
                        mSipCredential != null ? mSipCredential.toJSONObject() : null);
                return jsObject;
            } catch (JSONException e) {
                return null;
            }
        }
        
        /**
         * Null guard, so the caller in MsgServiceInstance gets null when provisioning-parameters
         * is absent.
         */
        public static ProvisioningParameters toObject(JSONObject jsObject) {
            if (jsObject == null) {
                return null;
            }
            return new ProvisioningParameters(jsObject);
        }
        
        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("sipConnectivity: " + mSipConnectivity + "\n");
            sb.append("sipCredential: " + mSipCredential + "\n");
            return sb.toString();
        }

        /**
         * Has no setters, so an instance never changes after construction; updates go through
         * ProvisioningParameters.setSipCredential.
         */
        public static class SIPCredential {
            /*
             * "sip-credential": {
             * "impu": ...,
             * "sip-username": ...,
             * "sip-password": ...
             * }
             */
            
            private String mImpu = null;
            private String mSipUsername = null;
            private String mSipPassword = null;
            
            /**
             * Each absent key becomes null; the JSON names differ from the getter names
             * (sip-username is read by getUsername, sip-password by getPassword).
             */
            public SIPCredential(JSONObject jsObject) {
                mImpu = jsObject.optString("impu", null);
                mSipUsername = jsObject.optString("sip-username", null);
                mSipPassword = jsObject.optString("sip-password", null);
            }
            
            public SIPCredential(
                    String impu, String username, String password) {
                mImpu = impu;
                mSipUsername = username;
                mSipPassword = password;
            }
            
            public String getImpu() {
                return mImpu;
            }
            
            public String getPassword() {
                return mSipPassword;
            }
            
            public String getUsername() {
                return mSipUsername;
            }

            /**
             * Uses the same three keys the JSON constructor reads, so output can be parsed back
             * into an equal set of values.
             */
            public JSONObject toJSONObject() {
                try {
                    JSONObject jsObject = new JSONObject();
                    jsObject.put("impu", mImpu);
                    jsObject.put("sip-username", mSipUsername);
                    jsObject.put("sip-password", mSipPassword);
                    return jsObject;
                } catch (JSONException e) {
                    return null;
                }
            }
            
            public static SIPCredential toObject(JSONObject jsObject) {
                if (jsObject == null) {
                    return null;
                }
                return new SIPCredential(jsObject);
            }
            
            @Override
            public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append("impu: " + mImpu + "\n");
                sb.append("sipUsername: " + mSipUsername + "\n");
                sb.append("sipPassword: " + mSipPassword + "\n");
                return sb.toString();
            }
        }

        /**
         * Also has no setters; ProvisioningParameters.setSipConnectivity swaps in a new instance
         * instead.
         */
        public static class SIPConnectivity {
            /*
             * "sip-connectivity": {
             * "apn": ...,
             * "pcscf-address": ...,
             * "sip-uri": ...
             * }
             */
            
            private String mApn = null;
            private String mPcscfAddress = null;
            private String mSipUri = null;
            
            /**
             * Each absent key becomes null, just as in SIPCredential.
             */
            public SIPConnectivity(JSONObject jsObject) {
                mApn = jsObject.optString("apn", null);
                mPcscfAddress = jsObject.optString("pcscf-address", null);
                mSipUri = jsObject.optString("sip-uri", null);
            }
            
            public SIPConnectivity(String apn, String pcscfAddress, String sipUri) {
                mApn = apn;
                mPcscfAddress = pcscfAddress;
                mSipUri = sipUri;
            }
            
            public String getApn() {
                return mApn;
            }
            
            public String getPcscfAddress() {
                return mPcscfAddress;
            }
            
            public String getSipUri() {
                return mSipUri;
            }
            
            /**
             * Mirrors the constructor's keys; a JSONException returns null instead of a partial
             * object.
             */
            public JSONObject toJSONObject() {
                try {
                    JSONObject jsObject = new JSONObject();
                    jsObject.put("apn", mApn);
                    jsObject.put("pcscf-address", mPcscfAddress);
                    jsObject.put("sip-uri", mSipUri);
                    return jsObject;
                } catch (JSONException e) {
                    return null;
                }
            }
            
            public static SIPConnectivity toObject(JSONObject jsObject) {
                if (jsObject == null) {
                    return null;
                }
                return new SIPConnectivity(jsObject);
            }
            
            @Override
            public String toString() {
                StringBuffer sb = new StringBuffer();
                sb.append("apn: " + mApn + "\n");
                sb.append("pcscfAddress: " + mPcscfAddress + "\n");
                sb.append("sipUri: " + mSipUri + "\n");
                return sb.toString();
            }
            
        }
        
    }

}
