/*
 * The network message store settings among the RcsAppConfig rows: where the store is, its folders,
 * and the limits and timers of the message sync.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;

/**
 * Reads the RcsAppConfig rows by parm name, as the other topic views do, but its constructor is
 * public, unlike those of RcsIm, RcsPresence, RcsServices and RcsXdms. So it can be built directly
 * from a Context, without going through RcsAppConfig.getMessageStoreConfig.
 */
public class RcsMessageStore extends DcInterface {
    public RcsMessageStore(Context context) {
        super(context, RcsAppConfig.MY_URI);
    }

    /**
     * sitUrl, apiVersion and storeName come back as stored, with no parsing, so a URL or version
     * string has the exact form the RCS characteristic gave it.
     */
    public String getSitUrl() {
        return getString("sitUrl");
    }

    public String getApiVersion() {
        return getString("apiVersion");
    }

    public String getStoreName() {
        return getString("storeName");
    }

    /**
     * The code states no unit for syncTimer, unlike the two timers below that carry one.
     */
    public long getSyncTimer() {
        return getLong("syncTimer");
    }

    /** In seconds. */
    public long getDataConnectionSyncTimer() {
        return getLong("dataConnectionSyncTimer");
    }

    public int getMaxBulkDelete() {
        return getInt("maxBulkDelete");
    }

    public int getMaxSearch() {
        return getInt("maxSearch");
    }

    /**
     * The four folder ids are kept and returned as text, each from its own row.
     */
    public String getFolderIdRcsMessageStore() {
        return getString("folderIdRcsMessageStore");
    }

    public String getFolderIdCallHistory() {
        return getString("folderIdCallHistory");
    }

    public String getFolderIdVvmGreetings() {
        return getString("folderIdVvmGreetings");
    }

    public String getFolderIdVvmInbox() {
        return getString("folderIdVvmInbox");
    }

    /**
     * Each of the four syncFromDays getters reads its own int row, one per kind of stored content:
     * VVM, messages, call log and VVM greetings.
     */
    public int getSyncFromDaysVvm() {
        return getInt("syncFromDaysVvm");
    }

    public int getSyncFromDaysMessage() {
        return getInt("syncFromDaysMessage");
    }

    public int getSyncFromDaysCallLog() {
        return getInt("syncFromDaysCallLog");
    }

    public int getSyncFromDaysVvmGreeting() {
        return getInt("syncFromDaysVvmGreeting");
    }

    /** In milliseconds. */
    public long getPushSyncDelay() {
        return getLong("pushSyncDelay");
    }
}
