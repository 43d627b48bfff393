/*
 * Exposes a set of configuration tables in a SQLite database through a content provider, mapping
 * each URI path to a table name and telling whole-table URIs from single-row "/#" URIs by their
 * match code. Queries, inserts, updates and deletes resolve the table through getTableId and
 * getTableName, run against the database that DatabaseHelper opens on first use, and notify
 * observers of the URI when rows change. The call entry point adds a batch "insertOrUpdate" that
 * upserts name/value pairs row by row, and a "reset" that drops and recreates every table with its
 * initial rows. Table layouts come from DcDBInfo, and DatabaseHelper rebuilds all tables on any
 * version change, so stored rows do not survive an upgrade or downgrade.
 */
package com.lge.jansky.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.lib.util.log.Logger;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringTokenizer;

public class DeviceConfigProvider extends ContentProvider {

    private static final String TAG                         = "DeviceConfigProvider";

    /**
     * Verbose Log.w output is enabled on every build type except "user".
     */
    private static final boolean DBG =  (Build.TYPE.equals("user") == true) ? false : true;

    /**
     * Created in onCreate; the database itself is opened lazily by the first getReadableDatabase
     * or getWritableDatabase call.
     */
    private DatabaseHelper mDBHelper;

    /**
     * Whole-table match codes start at 101; the matching single-row code adds 100 (for example 101
     * and 201), which is what isUriForSingleRow relies on when it tests for values above 200.
     */
    private static final int URI_CONFIG_INFO                = 101;
    private static final int URI_JANSKY_CONFIG              = 102;
    private static final int URI_DEVICE_INFO                = 103;
    private static final int URI_VOLTE_CONFIG               = 104;
    private static final int URI_SERVICE_PLMN               = 105;
    private static final int URI_MMS_CONFIG                 = 106;
    private static final int URI_SMS_CONFIG                 = 107;
    private static final int URI_PASSPOINT_POLICY           = 108;
    private static final int URI_VVM_CONFIG                 = 109;

    private static final int URI_CONFIG_INFO_SINGLE         = 201;
    private static final int URI_JANSKY_CONFIG_SINGLE       = 202;
    private static final int URI_DEVICE_INFO_SINGLE         = 203;
    private static final int URI_VOLTE_CONFIG_SINGLE        = 204;
    private static final int URI_SERVICE_PLMN_SINGLE        = 205;
    private static final int URI_MMS_CONFIG_SINGLE          = 206;
    private static final int URI_SMS_CONFIG_SINGLE          = 207;
    private static final int URI_PASSPOINT_POLICY_SINGLE    = 208;
    private static final int URI_VVM_CONFIG_SINGLE          = 209;
    /**
     * Keeps the plus-100 pattern: collection code 112 pairs with 212.
     */
    private static final int URI_IMS_APP_CONFIG_SINGLE      = 212;

    /**
     * Unmatched URIs yield NO_MATCH (-1), which has no TABLE_MAP entry and so resolves to a null
     * table name.
     */
    private static final UriMatcher URI_MATCHER             = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Both codes of a pair map to the same table name, so a single-row URI reads and writes the
     * same table as its collection URI.
     */
    private static final Hashtable<Integer, String> TABLE_MAP = new Hashtable<Integer, String>();

    /**
     * These later codes follow the same scheme: 1xx for a whole table, 2xx for one row of it.
     */
    private static final int URI_FAX_CONFIG = 110;
    private static final int URI_FAX_CONFIG_SINGLE = 210;
    private static final int URI_RCS_CONFIG = 111;
    private static final int URI_RCS_CONFIG_SINGLE = 211;
    private static final int URI_IMS_APP_CONFIG = 112;
    private static final int URI_RCS_APP_CONFIG = 113;
    private static final int URI_RCS_APP_CONFIG_SINGLE = 213;
    private static final int URI_EPDG_CONFIG = 114;
    private static final int URI_EPDG_CONFIG_SINGLE = 214;
    private static final int URI_PLMN_PREFERENCE = 115;
    private static final int URI_PLMN_PREFERENCE_SINGLE = 215;
    private static final int URI_PLMN_ANDSF = 116;
    private static final int URI_PLMN_ANDSF_SINGLE = 216;
    private static final int URI_PLMN_WIFI_CALLS = 117;
    private static final int URI_PLMN_WIFI_CALLS_SINGLE = 217;
    private static final int URI_PLMN_APN_INFO = 118;
    private static final int URI_PLMN_APN_INFO_SINGLE = 218;
    private static final int URI_PLMN_SERVICE_MAPPING = 119;
    private static final int URI_PLMN_SERVICE_MAPPING_SINGLE = 219;
    private static final int URI_PLMN_IMS = 120;
    private static final int URI_PLMN_IMS_SINGLE = 220;
    private static final int URI_PLMN_VOLTE = 121;
    private static final int URI_PLMN_VOLTE_SINGLE = 221;
    private static final int URI_PLMN_CDPN = 122;
    private static final int URI_PLMN_CDPN_SINGLE = 222;
    private static final int URI_PLMN_RCS = 123;
    private static final int URI_PLMN_RCS_SINGLE = 223;
    private static final int URI_PLMN_VILTE = 124;
    private static final int URI_PLMN_VILTE_SINGLE = 224;
    private static final int URI_ANDSF = 125;
    private static final int URI_ANDSF_SINGLE = 225;

    static {

        // Every path is registered under the same authority, and the path text is also the table
        // name placed in TABLE_MAP.
        URI_MATCHER.addURI("com.lge.jansky.device_config", "configInfo",           URI_CONFIG_INFO);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "janskyConfig",         URI_JANSKY_CONFIG);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "deviceInfo",           URI_DEVICE_INFO);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "VoLTEConfig",          URI_VOLTE_CONFIG);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "ServicePLMN",          URI_SERVICE_PLMN);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "mmsConfig",            URI_MMS_CONFIG);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "smsConfig",            URI_SMS_CONFIG);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "passPointPolicy",      URI_PASSPOINT_POLICY);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "vvmConfig",            URI_VVM_CONFIG);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "faxConfig",            URI_FAX_CONFIG);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "RCSConfig",            URI_RCS_CONFIG);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "ImsAppConfig",         URI_IMS_APP_CONFIG);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "RcsAppConfig",         URI_RCS_APP_CONFIG);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "ePDGConfig",           URI_EPDG_CONFIG);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNPreference",       URI_PLMN_PREFERENCE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNAndsf",            URI_PLMN_ANDSF);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNWifiCalls",        URI_PLMN_WIFI_CALLS);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNApnInfo",          URI_PLMN_APN_INFO);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNServiceMapping",   URI_PLMN_SERVICE_MAPPING);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNIms",              URI_PLMN_IMS);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNVoLTE",            URI_PLMN_VOLTE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNCdpn",             URI_PLMN_CDPN);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNRcs",              URI_PLMN_RCS);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNViLTE",            URI_PLMN_VILTE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "ANDSF",                URI_ANDSF);

        // The "#" wildcard only matches a numeric segment, so the row id that delete, update and
        // query later read from path segment 1 is digits; "configInfo/7" gives code 201 and row 7,
        // while "configInfo/abc" matches nothing.
        URI_MATCHER.addURI("com.lge.jansky.device_config", "configInfo/#",         URI_CONFIG_INFO_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "janskyConfig/#",       URI_JANSKY_CONFIG_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "deviceInfo/#",         URI_DEVICE_INFO_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "VoLTEConfig/#",        URI_VOLTE_CONFIG_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "ServicePLMN/#",        URI_SERVICE_PLMN_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "mmsConfig/#",          URI_MMS_CONFIG_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "smsConfig/#",          URI_SMS_CONFIG_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "passPointPolicy/#",    URI_PASSPOINT_POLICY_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "vvmConfig/#",          URI_VVM_CONFIG_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "faxConfig/#",          URI_FAX_CONFIG_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "RCSConfig/#",          URI_RCS_CONFIG_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "ImsAppConfig/#",       URI_IMS_APP_CONFIG_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "RcsAppConfig/#",       URI_RCS_APP_CONFIG_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "ePDGConfig/#",         URI_EPDG_CONFIG_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNPreference/#",     URI_PLMN_PREFERENCE_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNAndsf/#",          URI_PLMN_ANDSF_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNWifiCalls/#",      URI_PLMN_WIFI_CALLS_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNApnInfo/#",        URI_PLMN_APN_INFO_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNServiceMapping/#", URI_PLMN_SERVICE_MAPPING_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNIms/#",            URI_PLMN_IMS_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNVoLTE/#",          URI_PLMN_VOLTE_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNCdpn/#",           URI_PLMN_CDPN_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNRcs/#",            URI_PLMN_RCS_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "PLMNViLTE/#",          URI_PLMN_VILTE_SINGLE);
        URI_MATCHER.addURI("com.lge.jansky.device_config", "ANDSF/#",              URI_ANDSF_SINGLE);

        // Adding a table needs a code pair, two addURI calls and two TABLE_MAP entries; a matched
        // code without a map entry is still rejected as an unknown URI.
        TABLE_MAP.put(URI_CONFIG_INFO,      "configInfo");
        TABLE_MAP.put(URI_JANSKY_CONFIG,    "janskyConfig");
        TABLE_MAP.put(URI_DEVICE_INFO,      "deviceInfo");
        TABLE_MAP.put(URI_VOLTE_CONFIG,     "VoLTEConfig");
        TABLE_MAP.put(URI_SERVICE_PLMN,     "ServicePLMN");
        TABLE_MAP.put(URI_MMS_CONFIG,       "mmsConfig");
        TABLE_MAP.put(URI_SMS_CONFIG,       "smsConfig");
        TABLE_MAP.put(URI_PASSPOINT_POLICY, "passPointPolicy");
        TABLE_MAP.put(URI_VVM_CONFIG,       "vvmConfig");
        TABLE_MAP.put(URI_FAX_CONFIG,       "faxConfig");
        TABLE_MAP.put(URI_RCS_CONFIG,       "RCSConfig");
        TABLE_MAP.put(URI_IMS_APP_CONFIG,   "ImsAppConfig");
        TABLE_MAP.put(URI_RCS_APP_CONFIG,   "RcsAppConfig");
        TABLE_MAP.put(URI_EPDG_CONFIG,      "ePDGConfig");
        TABLE_MAP.put(URI_PLMN_PREFERENCE,  "PLMNPreference");
        TABLE_MAP.put(URI_PLMN_ANDSF,       "PLMNAndsf");
        TABLE_MAP.put(URI_PLMN_WIFI_CALLS,  "PLMNWifiCalls");
        TABLE_MAP.put(URI_PLMN_APN_INFO,    "PLMNApnInfo");
        TABLE_MAP.put(URI_PLMN_SERVICE_MAPPING, "PLMNServiceMapping");
        TABLE_MAP.put(URI_PLMN_IMS,         "PLMNIms");
        TABLE_MAP.put(URI_PLMN_VOLTE,       "PLMNVoLTE");
        TABLE_MAP.put(URI_PLMN_CDPN,        "PLMNCdpn");
        TABLE_MAP.put(URI_PLMN_RCS,         "PLMNRcs");
        TABLE_MAP.put(URI_PLMN_VILTE,       "PLMNViLTE");
        TABLE_MAP.put(URI_ANDSF,            "ANDSF");

        TABLE_MAP.put(URI_CONFIG_INFO_SINGLE,       "configInfo");
        TABLE_MAP.put(URI_JANSKY_CONFIG_SINGLE,     "janskyConfig");
        TABLE_MAP.put(URI_DEVICE_INFO_SINGLE,       "deviceInfo");
        TABLE_MAP.put(URI_VOLTE_CONFIG_SINGLE,      "VoLTEConfig");
        TABLE_MAP.put(URI_SERVICE_PLMN_SINGLE,      "ServicePLMN");
        TABLE_MAP.put(URI_MMS_CONFIG_SINGLE,        "mmsConfig");
        TABLE_MAP.put(URI_SMS_CONFIG_SINGLE,        "smsConfig");
        TABLE_MAP.put(URI_PASSPOINT_POLICY_SINGLE,  "passPointPolicy");
        TABLE_MAP.put(URI_VVM_CONFIG_SINGLE,        "vvmConfig");
        TABLE_MAP.put(URI_FAX_CONFIG_SINGLE,        "faxConfig");
        TABLE_MAP.put(URI_RCS_CONFIG_SINGLE,        "RCSConfig");
        TABLE_MAP.put(URI_IMS_APP_CONFIG_SINGLE,    "ImsAppConfig");
        TABLE_MAP.put(URI_RCS_APP_CONFIG_SINGLE,    "RcsAppConfig");
        TABLE_MAP.put(URI_EPDG_CONFIG_SINGLE,       "ePDGConfig");
        TABLE_MAP.put(URI_PLMN_PREFERENCE_SINGLE,   "PLMNPreference");
        TABLE_MAP.put(URI_PLMN_ANDSF_SINGLE,        "PLMNAndsf");
        TABLE_MAP.put(URI_PLMN_WIFI_CALLS_SINGLE,   "PLMNWifiCalls");
        TABLE_MAP.put(URI_PLMN_APN_INFO_SINGLE,     "PLMNApnInfo");
        TABLE_MAP.put(URI_PLMN_SERVICE_MAPPING_SINGLE, "PLMNServiceMapping");
        TABLE_MAP.put(URI_PLMN_IMS_SINGLE,          "PLMNIms");
        TABLE_MAP.put(URI_PLMN_VOLTE_SINGLE,        "PLMNVoLTE");
        TABLE_MAP.put(URI_PLMN_CDPN_SINGLE,         "PLMNCdpn");
        TABLE_MAP.put(URI_PLMN_RCS_SINGLE,          "PLMNRcs");
        TABLE_MAP.put(URI_PLMN_VILTE_SINGLE,        "PLMNViLTE");
        TABLE_MAP.put(URI_ANDSF_SINGLE,     "ANDSF");
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {

        // A non-null Bundle is returned only when at least one pair was written; every other
        // outcome, including reset and an unknown method name, ends in null.
        if(method.equals("insertOrUpdate")) {

            Logger.D("call :: insertOrUpdate");

            if(extras == null) {
                return null;
            }

            // The "uri" extra picks the target table and the "content" extra holds name-to-value
            // pairs in the order they are written.
            Parcelable parcelUri            = extras.getParcelable("uri");
            LinkedHashMap<String, String>   linked_content  = (LinkedHashMap<String, String>)extras.getSerializable("content");
            if(parcelUri == null || linked_content == null) {
                return null;
            }

            boolean result = callInsertOrUpdateMethod((Uri) parcelUri, linked_content);
            if(result) {
                // An empty Bundle signals success; the caller has nothing else to read from it.
                return new Bundle();
            }

        } else if(method.equals("reset")) {

            Logger.D("call :: reset");

            try {
                // If dropping or recreating fails, the SQLiteException skips
                // setTransactionSuccessful, so endTransaction rolls back and the old tables stay
                // in place.
                SQLiteDatabase db = mDBHelper.getWritableDatabase();
                // one transaction, so a query on another thread meets the old tables or the new ones
                db.beginTransaction();
                try {
                    mDBHelper.dropTables(db);
                    // Calls the helper's onCreate directly so the recreated tables get the same
                    // layout and initial rows as a fresh database.
                    mDBHelper.onCreate(db);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                // Notified on the authority root rather than one table, since every table changed.
                notifyChange(Uri.parse("content://com.lge.jansky.device_config"));
            } catch(SQLiteException e) {
                Logger.E(e);
            }

        }

        return null;
    }

    @Override
    public int delete(Uri uri, String whereClause, String[] whereArgs) {

        // An unmatched URI gives -1, whose table lookup is null, so it is rejected before the
        // database is opened.
        int id                  = getTableId(uri);
        String table            = getTableName(id);
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int count;
        try {
            SQLiteDatabase db   = mDBHelper.getWritableDatabase();
            if(isUriForSingleRow(id)) {

                String rowId = uri.getPathSegments().get(1);

                // The path's row id is combined with the caller's clause, which is wrapped in
                // parentheses so an OR inside it cannot widen the match; for "configInfo/7" with
                // "name=?" this deletes where "_id=7 AND (name=?)".
                count = db.delete(
                                  table
                                , "_id=" + rowId + ((!TextUtils.isEmpty(whereClause)) ? " AND (" + whereClause + ')' : "")
                                , whereArgs);
            } else {
                count = db.delete(table, whereClause, whereArgs);
            }

            if (count > 0) {
                notifyChange(uri);
            }
        } catch(SQLiteException e) {
            Logger.E(e);
            // A database error is reported as -1 instead of being thrown, so callers cannot read
            // the result only as a row count.
            count = -1;
        }

        return count;
    }

    @Override
    public String getType(Uri uri) {

        // Unlike query, delete and update, unknown URIs produce null here rather than an
        // exception.
        String type     = null;
        int id          = getTableId(uri);
        if(id < 0) {
            return type;
        }

        String table    = getTableName(id);
        if (TextUtils.isEmpty(table)) {
            return type;
        }

        if (isUriForSingleRow(id)) {
            // For example "deviceInfo/3" gives "vnd.android.cursor.item/deviceInfo" and
            // "deviceInfo" gives "vnd.android.cursor.dir/deviceInfo".
            type = "vnd.android.cursor.item/" + table;
        } else {
            type = "vnd.android.cursor.dir/" + table;
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        // insertInternal returns -1 on a database error, which makes this method return null
        // without notifying.
        long id = insertInternal(uri, values);
        if (id != -1) {

            notifyChange(uri);

            // The new row's id is appended to the URI the caller passed, so "mmsConfig" with id 12
            // becomes "mmsConfig/12".
            return ContentUris.withAppendedId(uri, id);
        }

        return null;
    }

    @Override
    public boolean onCreate() {

        if(DBG)
            Log.w(TAG, "DeviceConfigProvider is created ...");

        // Version 5 is compared with the stored version when the database is first opened; any
        // difference triggers onUpgrade or onDowngrade, both of which rebuild all tables.
        mDBHelper                   = new DatabaseHelper(
                                              getContext()
                                            , "device_config.db"
                                            , null
                                            , 5);
        // Returning true reports the provider as loaded even though no database has been opened
        // yet.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {

        int id                      = getTableId(uri);
        String table                = getTableName(id);
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteQueryBuilder qb       = new SQLiteQueryBuilder();
        qb.setTables(table);
        // For a single-row URI the builder ANDs this id constraint with any caller selection.
        if(isUriForSingleRow(id))
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));

        SQLiteDatabase db           = mDBHelper.getReadableDatabase();
        // No grouping or having is used; the projection may be an expression such as getCount's
        // "COUNT(*)".
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        if(c != null) {
            // Registering the request URI lets the cursor be told about later notifyChange calls
            // on that URI.
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {

        int count   = updateInternal(uri, values, whereClause, whereArgs);
        if (count > 0) {
            notifyChange(uri);
        }

        return count;
    }

    /**
     * Writes each map entry as one row through insertOrUpdate and reports whether any entry
     * succeeded; an entry that fails is skipped without stopping the loop.
     */
    private boolean callInsertOrUpdateMethod(Uri uri, Map<String, String> map){

        Logger.D("callInsertOrUpdateMethod :: uri(%s)", uri);

        Set<Entry<String, String>> entries = map.entrySet();
        // An empty map returns false, so call then returns null as if the batch failed.
        if(entries == null) {
            return false;
        }
        if(entries.isEmpty()) {
            return false;
        }

        boolean isInsertedOrUpdated         = false;
        // One ContentValues is reused for every entry and cleared at the end of each pass so that
        // no column from a previous entry leaks into the next row.
        ContentValues values                = new ContentValues();
        Iterator<Entry<String, String>> it  = entries.iterator();
        Entry<String, String> entry         = null;
        while(it.hasNext()) {
            entry = it.next();

            // Any URI containing "PLMN" except the ServicePLMN table takes this branch, which
            // covers every PLMN-prefixed table.
            if(uri.toString().contains("PLMN") == true && uri.toString().contains("ServicePLMN") == false) {
                // PLMN table keys carry mcc and plmn ahead of the name, separated by '/'
                String strTemp = entry.getKey();
                StringTokenizer stn = new StringTokenizer(strTemp,"/");

                // Each of the first two tokens is split at '@' and the first three characters
                // after it are dropped; for key "k@mcc310/k@mnc260/volte" this gives mcc "310",
                // plmn "260", and name "volte". A key without two '/'-separated parts each holding
                // an '@' throws from this line.
                String strMcc = stn.nextToken().split("@")[1].substring(3);
                String strPlmn = stn.nextToken().split("@")[1].substring(3);
                // nextToken with an empty delimiter set returns the rest of the string starting at
                // the '/' that ended the second token, which substring(1) removes.
                String strName = stn.nextToken("").substring(1);

                values.put("mcc", strMcc);
                values.put("plmn", strPlmn);
                values.put("name", strName);
                values.put("value", entry.getValue());
                Logger.W("" + strMcc + " / " + strPlmn + " / " + strName + " / " + entry.getValue());
            } else {
                values.put("name", entry.getKey());
                values.put("value", entry.getValue());
            }

            // The name column is the lookup key; for PLMN rows insertOrUpdate also matches on the
            // mcc and plmn already in values.
            if(insertOrUpdate(uri, values, values.getAsString("name"))) {
                isInsertedOrUpdated     = true;
            }
            values.clear();
        }

        if(isInsertedOrUpdated) {
            // Rows are written through insertInternal and updateInternal, which do not notify, so
            // observers get one change for the whole batch here.
            notifyChange(uri);
        }

        return isInsertedOrUpdated;
    }

    /**
     * Shared by insert and insertOrUpdate; it does not notify, leaving that to the caller.
     */
    private long insertInternal(Uri uri, ContentValues values) {

        // A single-row URI is accepted too, but only its table name is used; the id in the path
        // does not set the new row's id.
        String table = getTableName(getTableId(uri));
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        long id;
        try {
            SQLiteDatabase db   = mDBHelper.getWritableDatabase();
            // SQLiteDatabase.insert returns the new row id, or -1 when the row was not inserted.
            id                  = db.insert(table, null, values);
        } catch (SQLiteException e) {
            Logger.E(e);
            id  = -1;
        }

        return id;
    }

    /**
     * Shared by update and insertOrUpdate; it returns the affected row count, or -1 on a database
     * error, and does not notify.
     */
    private int updateInternal(Uri uri, ContentValues values, String whereClause, String[] whereArgs) {

        int count;
        int id = getTableId(uri);
        String table = getTableName(id);
        if (TextUtils.isEmpty(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        try {
            SQLiteDatabase db   = mDBHelper.getWritableDatabase();
            if(isUriForSingleRow(id)) {

                String rowId = uri.getPathSegments().get(1);

                count = db.update(
                                table
                              , values
                              , "_id=" + rowId + ((!TextUtils.isEmpty(whereClause)) ? " AND (" + whereClause + ')' : "")
                              , whereArgs);
            } else {
                count = db.update(table, values, whereClause, whereArgs);
            }
        } catch(SQLiteException e) {
            Logger.E(e);
            count = -1;
        }

        return count;
    }

    /**
     * Upserts one row: counts rows matching the key, updates all of them if there is at least one,
     * and inserts otherwise; returns whether a row was written.
     */
    private boolean insertOrUpdate(Uri uri, ContentValues values, String key) {

        boolean bInsertedOrUpdated;

        StringBuilder sb    = new StringBuilder();
        sb.append("name")
        .append("=?");
        boolean plmn        = values.containsKey("mcc");    // a PLMN row is found by mcc and plmn too
        // For a plain table this is "name=?" with args {key}; for a PLMN row it becomes "name=?
        // AND mcc=? AND plmn=?" with args {key, mcc, plmn}, so the same name under another mcc or
        // plmn is a separate row.
        String whereClause  = sb.toString() + (plmn ? " AND mcc=? AND plmn=?" : "");
        String [] whereArgs = plmn ? new String[] {key, values.getAsString("mcc"), values.getAsString("plmn")} : new String[] {key};
        try {
            // getCount returns 0 on any error, so a failed count falls through to an insert.
            int count = getCount(uri, whereClause, whereArgs);
            if(count > 0) {
                // Both 0 rows and the -1 error value report failure.
                if(updateInternal(uri, values, whereClause, whereArgs) > 0) {
                    bInsertedOrUpdated = true;
                } else {
                    bInsertedOrUpdated = false;
                }
            } else {
                if(insertInternal(uri, values) != -1) {
                    bInsertedOrUpdated = true;
                } else {
                    bInsertedOrUpdated = false;
                }
            }
        } catch(Throwable t) {
            // Catching Throwable keeps one failing entry, including an unknown URI thrown by the
            // internal methods, from aborting the rest of the batch in callInsertOrUpdateMethod.
            Logger.E(t.toString());
            t.printStackTrace();
            bInsertedOrUpdated = false;
        }

        return bInsertedOrUpdated;
    }

    /**
     * Counts rows through query, so a single-row URI's id is applied as well, and an unknown URI's
     * exception is caught here and turned into 0.
     */
    private int getCount(Uri uri, String whereClause, String[] whereArgs) {

        Cursor c    = null;
        int count   = 0;
        try {
            String[] projection = new String[] {"COUNT(*)"};
            c = query(uri, projection, whereClause, whereArgs, null);
            if(c != null && c.moveToFirst()) {
                count = c.getInt(0);
            }
        } catch(Throwable t) {
            Logger.E(t.toString());
            t.printStackTrace();
        } finally {
            if(c != null) {
                // Closing in finally releases the cursor on both the normal and the error path.
                c.close();
            }
        }

        return count;
    }

    private int getTableId(Uri uri) {
        // A null URI is mapped to -1, the same value UriMatcher returns for no match.
        return ((uri != null) ? URI_MATCHER.match(uri) : -1);
    }

    private String getTableName(int id) {
        // Returns null for -1 or any code without an entry.
        return TABLE_MAP.get(id);
    }

    private boolean isUriForSingleRow(int id) {
        // Holds because every single-row code is 201 or above, every collection code is 125 or
        // below, and no match is -1.
        return id > 200;
    }

    private void notifyChange(Uri uri) {

        Logger.D("notifyChange(%s)",uri);
        // A null observer means no registered observer is excluded from this notification.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * Builds the schema from DcDBInfo's table list and column pairs, and rebuilds the whole schema
     * whenever the stored version differs.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {

            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {

            if(DBG)
                Log.w(TAG, "device_config.db(v=5) is created");

            createTables(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
            Logger.W("Upgrading database from version " + oldVersion + " to " + newVersion);
            // Dropping before recreating means every stored row is lost on a version change and
            // replaced with the initial rows.
            dropTables(db);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.W("Downgrading database from version " + oldVersion + " to " + newVersion);

            dropTables(db);
            onCreate(db);
        }

        /**
         * Each contents row is a column name and its type; for table "t" with {{"_id","INTEGER
         * PRIMARY KEY"},{"name","TEXT"}} the statement is "CREATE TABLE t (_id INTEGER PRIMARY
         * KEY,name TEXT);". contents must hold at least one row, which createTables checks first.
         */
        private boolean createTable(SQLiteDatabase db, String table, String[][] contents) {

            StringBuffer query  = new StringBuffer();
            query.append("CREATE TABLE " + table + " (");
            query.append(contents[0][0]);
            query.append(" ");
            query.append(contents[0][1]);
            for(int i=1 ; i<contents.length ; i++) {
                query.append(",");
                query.append(contents[i][0]);
                query.append(" ");
                query.append(contents[i][1]);
            }
            query.append(");");

            if(DBG)
                Log.w(TAG, "createTable :: " + query.toString());

            try {
                db.execSQL(query.toString());
                return true;
            } catch(SQLiteException e) {
                e.printStackTrace();
                // Returns false instead of throwing, so one bad table does not stop the others
                // from being created.
                return false;
            }
        }

        private void createTables(SQLiteDatabase db) {

            // Tables are created in the order DcDBInfo lists them; a null or empty list leaves the
            // database without tables.
            String[] tables = DcDBInfo.getTables();
            if(tables == null || tables.length == 0) {
                return;
            }

            for(int i=0 ; i<tables.length ; i++) {
                String table            = tables[i];
                String[][] contents     = DcDBInfo.getTableColumns(table);
                if(contents != null && contents.length != 0) {
                    // Initial rows are inserted only into tables whose CREATE statement succeeded.
                    if(createTable(db, table, contents)) {
                        DeviceConfigDatabaseHelper.insertInitialValues(db, table);
                    }
                }
            }
        }

        /**
         * Unlike createTable, errors here are not caught, so during reset they reach call and roll
         * back the transaction.
         */
        private void dropTables(SQLiteDatabase db) {

            String[] tables = DcDBInfo.getTables();
            if(tables == null || tables.length == 0) {
                return;
            }

            for(int i=0 ; i<tables.length ; i++) {
                // IF EXISTS lets this run on a database where some listed tables were never
                // created.
                db.execSQL("DROP TABLE IF EXISTS " + tables[i]);
            }

            // tables left over from earlier database versions
            db.execSQL("DROP TABLE IF EXISTS IMSServiceRoamingPLMN");
            db.execSQL("DROP TABLE IF EXISTS passPointConfig");
        }
    }
}
