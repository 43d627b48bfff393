/*
 * Parses the registeredMSISDN reply. setValues reads the "registered-msisdns" array, and
 * RegisteredMSISDN.toObject converts each object element into a line record. Each record holds the
 * number, line name, ownership and default-account flags, service data and line metadata. The list
 * is rebuilt on every call and is never null after setValues succeeds, so checkValues fails only
 * when setValues was never run or was given a null reply.
 */
package com.lge.lib.ses.param;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;

import java.util.ArrayList;

/**
 * <p>registeredMSISDN 응답 메시지</p> 
 */
@SuppressWarnings("SpellCheckingInspection")
public class MsgRegisteredMSISDNResponse extends AbstractMsgResponse
{

    // parameter
    public ArrayList<RegisteredMSISDN> mRegisteredMSISDNs = null;        // registered-msisdns

    // inner class
    public static class RegisteredMSISDN
    {
        public String mMsisdn = null;                            // msisdn
        public String mLineName = null;                          // line-name
        public boolean mDefaultAccount = false;                  // default-account
        public String mServiceFingerprint = null;                // service-fingerprint
        /**
         * Defaults to true, matching the fallback used when "is-owner" is absent.
         */
        public boolean mIsOwner = true;                          // is-owner
        public String mServiceName = null;                       // service-name
        public String mLineMetadata = null;                      // line-metadata

        /**
         * String keys fall back to null, "default-account" to false and "is-owner" to true, so a
         * record with no ownership data is treated as owned.
         */
        public RegisteredMSISDN(JSONObject jsObject)
        {
            mMsisdn = jsObject.optString("msisdn", null);
            mLineName = jsObject.optString("line-name", null);
            mDefaultAccount = jsObject.optBoolean("default-account", false);
            mServiceFingerprint = jsObject.optString("service-fingerprint", null);
            mIsOwner = jsObject.optBoolean("is-owner", true);
            mServiceName = jsObject.optString("service-name", null);
            mLineMetadata = jsObject.optString("line-metadata", null);
        }

        public String getLineName()
        {
            return mLineName;
        }

        public String getMsisdn()
        {
            return mMsisdn;
        }

        public String getServiceFingerprint()
        {
            return mServiceFingerprint;
        }

        public String getServiceName()
        {
            return mServiceName;
        }

        public String getLineMetadata()
        {
            return mLineMetadata;
        }

        public boolean isDefaultAccount()
        {
            return mDefaultAccount;
        }

        public boolean isOwner()
        {
            return mIsOwner;
        }

        /**
         * A null array gives an empty list. Non-object elements are skipped rather than stored as
         * null, so the list can be shorter than the array; for example, [ {...}, "x", {...} ]
         * yields two records.
         */
        public static ArrayList<RegisteredMSISDN> toObject(JSONArray array)
        {
            ArrayList<RegisteredMSISDN> objects = new ArrayList<RegisteredMSISDN>();
            int size = (array != null) ? array.length() : 0;
            for(int i = 0; i < size; i++) {
                JSONObject jsObject = array.optJSONObject(i);
                if(jsObject != null) {
                    objects.add(new RegisteredMSISDN(jsObject));
                }
            }
            return objects;
        }

        /**
         * Fields are joined with commas on one line, so the enclosing list's toString prints all
         * records inside a single bracketed line.
         */
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("msisdn: " + mMsisdn + ", ");
            sb.append("lineName: " + mLineName + ", ");
            sb.append("defaultAccount: " + mDefaultAccount + ", ");
            sb.append("serviceFingerprint: " + mServiceFingerprint + ", ");
            sb.append("lineMetadata: " + mLineMetadata + ", ");
            sb.append("isOwner: " + mIsOwner + ", ");
            sb.append("serviceName: " + mServiceName);
            return sb.toString();
        }
    }

    @Override
    public boolean setValues(JSONObject jsObject)
    {
        if(jsObject == null) {
            return false;
        }
        mRegisteredMSISDNs = RegisteredMSISDN.toObject(jsObject.optJSONArray("registered-msisdns"));
        return true;
    }

    @Override
    public boolean checkValues()
    {
        // This holds after any setValues call with a non-null reply, because toObject always
        // returns a list, even an empty one.
        return mRegisteredMSISDNs != null;
    }

    @Override
    public String toString()
    {
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append("registeredMSISDNs: " + mRegisteredMSISDNs + "\n");
        return sb.toString();
    }
}
