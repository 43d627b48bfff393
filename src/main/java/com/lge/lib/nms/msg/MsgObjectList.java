/*
 * Parses a response whose top-level "objectList" holds an optional "cursor" string and an "object"
 * array, building one MsgObject per array element. The no-argument constructor instead gives a
 * null cursor and an empty list.
 */
package com.lge.lib.nms.msg;

import com.lge.lib.http.client.net.response.JSONArray;
import com.lge.lib.http.client.net.response.JSONObject;

import java.util.ArrayList;

/**
 * Message Object list class
 */
public class MsgObjectList {
    private String mCursor = null;
    private ArrayList<MsgObject> mObjects = null;

    /**
     * constructor
     * @throws Exception : invalid data
     */
    public MsgObjectList() throws Exception {
        this.mCursor = null;
        this.mObjects = new ArrayList<MsgObject>();
    }

    /**
     * constructor
     * @param strData JSON string
     * @throws Exception : invalid data
     */
    public MsgObjectList(String strData) throws Exception {
        /* fix for wrong json data */
        JSONObject json = null;
        JSONObject objectList = null;

        if (strData != null) {
            // Drops a comma that directly precedes a closing brace so the parser accepts the text;
            // e.g. {"cursor":"c",} becomes {"cursor":"c"}. Only that exact two-character sequence
            // is rewritten.
            strData = strData.replace(",}", "}");
            json = new JSONObject(strData);
        }

        if (json != null) {
            objectList = json.optJSONObject("objectList");
        }

        // Null input, or JSON without an "objectList" object, ends here with an exception rather
        // than an empty list.
        if (objectList == null) {
            throw new Exception("No object list found");
        }

        this.mCursor = objectList.optString("cursor", null);
        this.mObjects = new ArrayList<MsgObject>();

        JSONArray array = objectList.optJSONArray("object");
        // A missing "object" array gives zero iterations, leaving mObjects empty but non-null.
        int nCount = (array != null) ? array.length() : 0;
        for (int i = 0; i < nCount; i++) {
            this.mObjects.add(new MsgObject(array.optJSONObject(i)));
        }
    }

    /**
     * Get cursor.
     * @return Cursor
     */
    public String getCursor() {
        return this.mCursor;
    }

    /**
     * get Objects
     * @return mObjects
     */
    public ArrayList<MsgObject> getObjects() {
        // Returns the internal list itself, so changes made by the caller alter this instance.
        return this.mObjects;
    }
}
