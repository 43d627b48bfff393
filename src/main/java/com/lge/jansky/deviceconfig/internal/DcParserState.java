/*
 * The cursor DeviceConfigParser and a section's DcParser share while the section is read: the
 * current tag, the stack of open tags, where the content of the current element comes from (its
 * text, one of its attributes, or its text together with all attributes), and the whole document.
 */
package com.lge.jansky.deviceconfig.internal;

import java.util.ArrayDeque;

public class DcParserState {
    public static final int CONTENT_TYPE_TEXT = 0;
    public static final int CONTENT_TYPE_ATTRIBUTE = 1;
    public static final int CONTENT_TYPE_BOTH = 2;

    private final String mDeviceConfigXml;
    private final ArrayDeque<String> mTags = new ArrayDeque<String>();
    private String mTag;
    private String mOriginalTag;
    private int mContentType = CONTENT_TYPE_TEXT;
    private String mAttrNameForContent = "";
    private String mExtraAttrName = "";
    private String mExtraAttrValue = "";

    public DcParserState(String deviceConfigXml) {
        mDeviceConfigXml = deviceConfigXml;
    }

    public String getDeviceConfigXml() {
        return mDeviceConfigXml;
    }

    /**
     * Called at each start tag; the tag stack is kept, and the extra attribute is reset by the
     * driver at end tags only.
     */
    public void init() {
        mContentType = CONTENT_TYPE_TEXT;
        mAttrNameForContent = "";
        mOriginalTag = null;
    }

    public void setContentType(int contentType) {
        mContentType = contentType;
    }

    public boolean isContentTypeAttribute() {
        return mContentType == CONTENT_TYPE_ATTRIBUTE;
    }

    public boolean isContentTypeBoth() {
        return mContentType == CONTENT_TYPE_BOTH;
    }

    public void pushTag(String tag) {
        mTags.push(tag);
    }

    /** The driver also pops at end tags it never pushed for, so an empty stack is left as is. */
    public void popTag() {
        mTags.poll();
    }

    public String peekTag() {
        return mTags.peek();
    }

    public String getTag() {
        return mTag;
    }

    public void setTag(String tag) {
        mTag = tag;
    }

    /** The element name when the tag was taken from one of the element's attributes, else null. */
    public String getOriginalTag() {
        return mOriginalTag;
    }

    public void setOriginalTag(String originalTag) {
        mOriginalTag = originalTag;
    }

    public String getAttrNameForContent() {
        return mAttrNameForContent;
    }

    public void setAttrNameForContent(String attrNameForContent) {
        mAttrNameForContent = attrNameForContent;
    }

    public String getExtraAttrName() {
        return mExtraAttrName;
    }

    public void setExtraAttrName(String extraAttrName) {
        mExtraAttrName = extraAttrName;
    }

    public void setExtraAttrValue(String extraAttrValue) {
        mExtraAttrValue = extraAttrValue;
    }
}
