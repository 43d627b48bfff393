/*
 * The RcsAppConfig table, filled by RCSConfig's parser. Its rows are read through views by topic:
 * services, IM, presence, XDMS and the message store.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;
import android.net.Uri;

import com.lge.jansky.deviceconfig.internal.DcDBInfo;

public class RcsAppConfig extends DcInterface {
    public static final Uri MY_URI = DcDBInfo.getTableUri("RcsAppConfig");

    public RcsAppConfig(Context context) {
        super(context, MY_URI);
    }

    public RcsServices getServicesConfig() {
        return new RcsServices(mContext);
    }

    public RcsIm getImConfig() {
        return new RcsIm(mContext);
    }

    public RcsPresence getPresenceConfig() {
        return new RcsPresence(mContext);
    }

    public RcsXdms getXdmsConfig() {
        return new RcsXdms(mContext);
    }

    public RcsMessageStore getMessageStoreConfig() {
        return new RcsMessageStore(mContext);
    }
}
