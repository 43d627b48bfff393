/*
 * Parses one message object from a JSON response into public fields: attributes, flags with their
 * resource URL, correlation id, parent folder, path, resource and payload URLs, and payload parts.
 * The constructor is the only entry point. Each private helper turns a missing or malformed
 * section into an empty collection or null instead of failing, so only a null root object throws.
 * getPayloadContentType picks the first available content type from a list of parts, and debug
 * logs every field.
 */
package com.lge.lib.nms.msg;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.util.JsonUtil;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MsgObject {

    public HashMap<String, String> mAttributes = null;
    public ArrayList<String> mFlags = null;
    public String mFlagURL = null;
    public String mCorrelationId = null;
    public String mParentFolder = null;
    public String mPath = null;
    public String mResourceURL = null;
    public String mPayloadURL = null;
    public ArrayList<PayloadPart> mPayloadParts = null;

    /**
     * One entry of the payloadPart array; an absent string key becomes null and an absent size
     * becomes -1.
     */
    public static class PayloadPart {
        public String mContentType = null;
        public String mContentId = null;
        public String mContentLocation = null;
        public long mSize = -1;
        public String mHref = null;

        public PayloadPart(JSONObject jsonPayloadPart) throws Exception {
            // A null element, such as a non-object entry in the array, throws here, and
            // getPayloadParts then returns an empty list for the whole message.
            if (jsonPayloadPart == null) {
                throw new Exception("Empty JSON object");
            }
            mContentType = jsonPayloadPart.optString("contentType", null);
            mContentId = jsonPayloadPart.optString("contentId", null);
            mContentLocation = jsonPayloadPart.optString("contentLocation", null);
            mSize = jsonPayloadPart.optLong("size", -1);
            mHref = jsonPayloadPart.optString("href", null);
        }
    }

    public MsgObject(JSONObject jsonMsgObj) throws Exception {
        if (jsonMsgObj == null) {
            throw new Exception("Empty JSON object");
        }
        mAttributes = getAttributes(jsonMsgObj.optJSONObject("attributes"));
        // The flags object is read twice: once for its flag list and once for its own resourceURL.
        mFlags = getFlags(jsonMsgObj.optJSONObject("flags"));
        mFlagURL = getFlagURL(jsonMsgObj.optJSONObject("flags"));
        mCorrelationId = jsonMsgObj.optString("correlationId", null);
        mParentFolder = jsonMsgObj.optString("parentFolder", null);
        mPath = jsonMsgObj.optString("path", null);
        mResourceURL = jsonMsgObj.optString("resourceURL", null);
        mPayloadURL = jsonMsgObj.optString("payloadURL", null);
        mPayloadParts = getPayloadParts(jsonMsgObj.optJSONArray("payloadPart"));
    }

    private HashMap<String, String> getAttributes(JSONObject jsonAttributesObj) {
        try {
            HashMap<String, String> attributes = new HashMap<String, String>();

            // A missing attributes object or a missing attribute array takes the exception path,
            // which logs the message and returns an empty map.
            JSONArray jsonArray = (jsonAttributesObj != null)
                    ? jsonAttributesObj.optJSONArray("attribute") : null;
            if (jsonArray == null) {
                throw new Exception("Empty JSON array");
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject attribute = jsonArray.optJSONObject(i);
                // Array entries that are not objects are skipped without failing the rest.
                if (attribute != null) {
                    String name = attribute.optString("name", null);
                    String value = JsonUtil.formatCsvIfArray(attribute.optString("value", null));
                    // Keys pass through StringUtil.toUpperCase, and a repeated name keeps only the
                    // last value put.
                    attributes.put(StringUtil.toUpperCase(name, name), value);
                }
            }
            return attributes;
        } catch (Exception e) {
            Logger.E(e.getMessage());
            // LinkedHashMap is a subclass of HashMap, so it fits the declared return type.
            return new LinkedHashMap<String, String>();
        }
    }

    private ArrayList<String> getFlags(JSONObject jsonFlagsObj) {
        try {
            ArrayList<String> flags = new ArrayList<String>();

            JSONArray jsonArray = (jsonFlagsObj != null) ? jsonFlagsObj.optJSONArray("flag") : null;
            if (jsonArray == null) {
                throw new Exception("Empty JSON array");
            }

            for (int i = 0; i < jsonArray.length(); i++) {
                // optString returns "UNKNOWN" for an index that has no value.
                flags.add(jsonArray.optString(i, "UNKNOWN"));
            }
            return flags;
        } catch (Exception e) {
            // A missing flags object or array gives an empty list rather than null, so mFlags is
            // never null right after construction.
            return new ArrayList<String>();
        }
    }

    private String getFlagURL(JSONObject jsonFlagsObj) {
        try {
            return (jsonFlagsObj != null) ? jsonFlagsObj.optString("resourceURL", null) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * All or nothing: one bad element throws inside PayloadPart, and the parts already parsed are
     * discarded for an empty list.
     */
    private ArrayList<PayloadPart> getPayloadParts(JSONArray jsonPayloadParts) {
        try {
            if (jsonPayloadParts == null) {
                throw new Exception("Empty JSON array");
            }
            ArrayList<PayloadPart> payloadParts = new ArrayList<PayloadPart>();
            for (int i = 0; i < jsonPayloadParts.length(); i++) {
                JSONObject jsonPayloadPart = jsonPayloadParts.optJSONObject(i);
                PayloadPart payloadPart = new PayloadPart(jsonPayloadPart);
                payloadParts.add(payloadPart);
            }
            return payloadParts;
        } catch (Exception e) {
            return new ArrayList<PayloadPart>();
        }
    }

    /**
     * Walks the parts in order and returns the first non-null mContentType, e.g. parts typed null,
     * "text/plain", "image/jpeg" give "text/plain". A null list, an empty list or parts whose
     * types are all null give null.
     */
    public String getPayloadContentType(ArrayList<PayloadPart> payloadParts) {
        try {
            if (payloadParts == null) {
                throw new Exception("Empty JSON array");
            }
            String contentType = null;
            for (PayloadPart payloadObj : payloadParts) {
                contentType = payloadObj.mContentType;
                if (contentType != null) {
                    return contentType;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The null checks matter because the fields are public and can be reassigned after
     * construction; flagURL is logged only together with the flags.
     */
    public void debug() {
        if (mAttributes != null) {
            Logger.D("attributes");
            for (Map.Entry<String, String> entry : mAttributes.entrySet()) {
                Logger.D("    " + entry.getKey() + "=" + entry.getValue());
            }
        }
        if (mFlags != null) {
            Logger.D("flagURL=" + mFlagURL);
            Logger.D("flags");
            for (String flag : mFlags) {
                Logger.D("    flag=" + flag);
            }
        }
        Logger.D("correlationId=" + mCorrelationId);
        Logger.D("parentFolder=" + mParentFolder);
        Logger.D("path=" + mPath);
        Logger.D("resourceURL=" + mResourceURL);
        Logger.D("payloadURL=" + mPayloadURL);
        if (mPayloadParts != null) {
            Logger.D("payloadParts");
            for (PayloadPart payloadPart : mPayloadParts) {
                Logger.D("contentType=" + payloadPart.mContentType);
                Logger.D("contentId=" + payloadPart.mContentId);
                Logger.D("contentLocation=" + payloadPart.mContentLocation);
                Logger.D("size=" + payloadPart.mSize);
                Logger.D("href=" + payloadPart.mHref);
            }
        }
        Logger.D("");
    }

}
