/*
 * Handles one section of the device config document for DeviceConfigParser and stores it, when
 * the section closes, in the table of the same name through the provider's insertOrUpdate call.
 *
 * Document form: each section element (named as its table, e.g. janskyConfig) holds one
 * <parm name="N" value="V"/> per row; <N>V</N> is read as the same row. A list is one
 * comma-separated value. RCSConfig holds <characteristic type="VERS|IMS|RCS"> blocks of parms
 * (RCSConfig, ImsAppConfig and RcsAppConfig; nested characteristics are flattened), and
 * ServicePLMN may hold <mcc id="310"><plmn id="260"><Ims> parms </Ims></plmn></mcc> for the
 * PLMNIms table (and likewise for the other PLMN tables).
 */
package com.lge.jansky.deviceconfig.internal;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lge.lib.util.log.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DcParser {
    protected final Context mContext;
    private final String mName;
    private final Uri mUri;
    private final Map<Uri, LinkedHashMap<String, String>> mContents = new LinkedHashMap<Uri, LinkedHashMap<String, String>>();

    protected DcParser(Context context, String name) {
        mContext = context;
        mName = name;
        mUri = DcDBInfo.getTableUri(name);
    }

    public String getName() {
        return mName;
    }

    public String getAttrNameForTag(String tag) {
        return "parm".equals(tag) ? "name" : null;
    }

    public void open() {
        Logger.D("DcParser :: open %s", mName);
    }

    /** Writes the rows gathered for each table, so they are stored before the next section runs. */
    public void close() {
        for (Map.Entry<Uri, LinkedHashMap<String, String>> entry : mContents.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                DcDBUtils.insertOrUpdate(mContext.getContentResolver(), entry.getKey(), entry.getValue());
            }
        }
        mContents.clear();
    }

    public void onStartTag(DcParserState state) {
        if ("parm".equals(state.getOriginalTag())) {
            state.setContentType(DcParserState.CONTENT_TYPE_ATTRIBUTE);
            state.setAttrNameForContent("value");
        }
    }

    public void onEndTag(DcParserState state) {
    }

    /** The driver also hands over the whitespace between elements, which is skipped here. */
    public void onContentParsed(DcParserState state, String content) {
        if (content != null && !TextUtils.isEmpty(content.trim())) {
            onValue(state.getTag(), content.trim());
        }
    }

    public void onContentParsed(DcParserState state, String content, Map<String, String> attrs) {
        onContentParsed(state, content);
    }

    /** Keeps a row for this section's table; subclasses may route it to another table. */
    protected void onValue(String name, String value) {
        put(mUri, name, value);
    }

    protected void put(Uri uri, String name, String value) {
        LinkedHashMap<String, String> content = mContents.get(uri);
        if (content == null) {
            content = new LinkedHashMap<String, String>();
            mContents.put(uri, content);
        }
        content.put(name, value);
    }
}
