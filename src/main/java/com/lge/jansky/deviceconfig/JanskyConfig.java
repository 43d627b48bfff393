/*
 * The janskyConfig table: the server addresses and client ids the service uses, the GCM sender id
 * and whether the service is enabled.
 */
package com.lge.jansky.deviceconfig;

import android.content.Context;
import android.net.Uri;

import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.jansky.deviceconfig.internal.DcParser;

/**
 * Gives one getter per janskyConfig row. Each getter runs its own provider query by row name, so
 * values are read fresh on every call and nothing is cached. A missing row gives null, or 0 and
 * false for the numeric and boolean getters. JanskyServiceState reads isJanskyServiceEnabled and
 * watches this table for changes to it.
 */
public class JanskyConfig extends DcInterface {
    public static final Uri MY_URI = DcDBInfo.getTableUri("janskyConfig");

    public JanskyConfig(Context context) {
        super(context, MY_URI);
    }

    public String getEntitlementServerFqdn() {
        return getString("entitlementServerFqdn");
    }

    public String getEntitlementServerRedirectUri() {
        return getString("entitlementServerRedirectUri");
    }

    public String getEntitlementServerTokenUri() {
        return getString("entitlementServerTokenUri");
    }

    public String getIAMRedirectUrl() {
        return getString("IAMRedirectUrl");
    }

    public String getIAMRedirectSignUpUrl() {
        return getString("IAMRedirectSignUpUrl");
    }

    public String getIAMConsumerProfileUri() {
        return getString("IAMConsumerProfileUri");
    }

    public String getIAMOAuthClientIdNSDS() {
        return getString("IAMOAuthClientIdNSDS");
    }

    public String getIAMOAuthClientIdNSDSScope() {
        return getString("IAMOAuthClientIdNSDSScope");
    }

    public String getIAMOAuthClientIdService() {
        return getString("IAMOAuthClientIdService");
    }

    public String getIAMOAuthClientIdServiceScope() {
        return getString("IAMOAuthClientIdServiceScope");
    }

    public String getE911ServerUri() {
        return getString("E911ServerUri");
    }

    /** Base URL; callers append the request paths. */
    public String getWSGUri() {
        // Returned as stored; no trailing slash is added or removed.
        return getString("WSGUri");
    }

    public String getMStoreFQDN() {
        return getString("MStoreFQDN");
    }

    public String getCNSMWUrlForInitiate() {
        return getString("CNSMWUrlForInitiate");
    }

    public String getCNSMWUrlForAuthorize() {
        return getString("CNSMWUrlForAuthorize");
    }

    public String getCNSMWUrlForQuery() {
        return getString("CNSMWUrlForQuery");
    }

    public String getCNSMWUrlForCancel() {
        return getString("CNSMWUrlForCancel");
    }

    public String getBFEncText() {
        return getString("BFEncText");
    }

    public String getGcmSenderId() {
        return getString("GCM_Sender_ID");
    }

    /** In seconds. */
    public long getGcmUpdateTokenTTL() {
        // The value is trimmed before parsing, so " 3600 " reads as 3600, while a missing or
        // non-numeric row gives 0.
        return getLong("GcmUpdateTokenTTL");
    }

    /** Seeded as 0; "1" or "true" enables the service. */
    public boolean isJanskyServiceEnabled() {
        // True only for exactly "1" or "true" in any case, so "yes" or "2" leaves it disabled.
        // JanskyServiceState checks its hidden override before calling this.
        return getBoolean("jansky_service");
    }

    public static class MyParser extends DcParser {
        public MyParser(Context context) {
            // Uses the same table name as MY_URI, so the parser and the getters address one table.
            super(context, "janskyConfig");
        }
    }
}
