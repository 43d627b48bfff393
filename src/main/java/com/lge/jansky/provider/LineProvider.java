/*
 * Exposes the provider's SQLite tables through content URIs, where each path names a table and an
 * optional numeric last segment selects one row by _id. sUriMatcher turns a URI into a code, and
 * sTableMap turns that code into a table name. Codes of 2000 and up mark row-id URIs, which get an
 * "_id=<n>" clause added to the selection. After a successful write, observers are notified on the
 * request URI or on AbstractDB.CONTENT_URI, and also on the my_lines URI when the write touches
 * data that my_lines draws from. Clients can wrap several writes in call("beginTransaction") and
 * call("endTransaction"), during which insert, update and delete hold back their notifications.
 */
package com.lge.jansky.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;

import com.lge.jansky.provider.iface.AbstractDB;
import com.lge.lib.util.log.Logger;

import java.util.Hashtable;
import java.util.List;

public class LineProvider extends ContentProvider {

    /**
     * Codes for whole-table URIs; each has a row-id twin exactly 1000 higher, and hasRowId depends
     * on every table code staying below 2000.
     */
    private static final int SETTINGS = 1000;
    private static final int CREDENTIALS = 1001;
    private static final int EPDG_ADDRESS = 1002;
    private static final int JANSKY_SERVICES = 1003;
    private static final int REGISTERED_MSISDN = 1004;
    private static final int REGISTERED_DEVICE = 1005;
    private static final int DEVICE_SERVICES = 1006;
    private static final int SERVICE_INSTANCES = 1007;
    private static final int MY_LINES = 1008;
    private static final int CALL_HISTORY_SYNC = 1009;
    private static final int CALL_HISTORY_REPO = 1010;
    private static final int RCS_MESSAGE_SYNC = 1011;
    private static final int RCS_MESSAGE_REPO = 1012;
    private static final int ACCOUNTS = 1013;
    private static final int LINE_INFO = 1014;
    private static final int PENDING_MSISDN = 1015;
    private static final int DELETED_MESSAGE= 1016;
    
    /**
     * Codes for "<table>/#" URIs; all must stay at or above 2000 so hasRowId recognises them.
     */
    private static final int SETTINGS_ROWID = 2000;
    private static final int CREDENTIALS_ROWID = 2001;
    private static final int EPDG_ADDRESS_ROWID = 2002;
    private static final int JANSKY_SERVICES_ROWID = 2003;
    private static final int REGISTERED_MSISDN_ROWID = 2004;
    private static final int REGISTERED_DEVICE_ROWID = 2005;
    private static final int DEVICE_SERVICES_ROWID = 2006;
    private static final int SERVICE_INSTANCES_ROWID = 2007;
    private static final int MY_LINES_ROWID = 2008;
    private static final int CALL_HISTORY_SYNC_ROWID = 2009;
    private static final int CALL_HISTORY_REPO_ROWID = 2010;
    private static final int RCS_MESSAGE_SYNC_ROWID = 2011;
    private static final int RCS_MESSAGE_REPO_ROWID = 2012;
    private static final int ACCOUNTS_ROWID = 2013;
    private static final int LINE_INFO_ROWID = 2014;
    private static final int PENDING_MSISDN_ROWID = 2015;
    private static final int DELETED_MESSAGE_ROWID  = 2016;

    /**
     * Tables whose writes notify the exact request URI; a write to any other table notifies
     * AbstractDB.CONTENT_URI instead. Only the first path segment is compared, so "settings/5"
     * counts as settings.
     */
    private static final String[] TABLE_CHANGE_NOTIFICATION_LIST = {
        "credentials",
        "settings",
        "accounts",
        "call_history_sync",
        "rcs_message_sync",
        "deleted_message",
    };

    /**
     * Tables whose insert, bulk insert, delete or notified transaction end also fires a change on
     * URI_MY_LINES.
     */
    private static final String[] MY_LINES_REFERENCED_TABLES = {
        "registered_msisdn",
        "service_instances",
        "line_info",
        "credentials",
    };

    /**
     * Update decides the my_lines notification from these column keys rather than from the table,
     * so an update to any table that sets "msisdn" notifies, while an update to credentials that
     * sets none of them does not.
     */
    private static final String[] MY_LINES_REFERENCED_COLUMNS = {
        "msisdn",
        "line_name",
        "default_account",
        "service_fingerprint",
        "service_name",
        "service_instance_id",
        "allow_call_sync",
        "allow_message_sync",
        "allow_notification",
        "call_updated_date",
        "rcs_updated_date",
        "vvm_grt_updated_date",
        "vvm_status",
        "service_instance_token",
        "tmoid",
        "friendly_name",
        "icon_type",
        "icon",
    };

    /**
     * Notified in addition to the normal notification whenever a referenced table or column
     * changes.
     */
    private static final Uri URI_MY_LINES = Uri.parse("content://com.lge.jansky.provider/my_lines");

    /**
     * Built once in the static block and shared by all provider instances; unmatched URIs yield
     * -1.
     */
    private static UriMatcher sUriMatcher;
    /**
     * Holds no entry for -1, so an unmatched URI resolves to a null table name.
     */
    private static Hashtable<Integer, String> sTableMap;

    /**
     * Set in onCreate; every query and write opens its database through this helper.
     */
    private LineDBHelper mDBHelper = null;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.lge.jansky.provider", "settings", SETTINGS);
        sUriMatcher.addURI("com.lge.jansky.provider", "credentials", CREDENTIALS);
        sUriMatcher.addURI("com.lge.jansky.provider", "epdg_address", EPDG_ADDRESS);
        sUriMatcher.addURI("com.lge.jansky.provider", "jansky_services", JANSKY_SERVICES);
        sUriMatcher.addURI("com.lge.jansky.provider", "registered_msisdn", REGISTERED_MSISDN);
        sUriMatcher.addURI("com.lge.jansky.provider", "registered_device", REGISTERED_DEVICE);
        sUriMatcher.addURI("com.lge.jansky.provider", "device_services", DEVICE_SERVICES);
        sUriMatcher.addURI("com.lge.jansky.provider", "service_instances", SERVICE_INSTANCES);
        sUriMatcher.addURI("com.lge.jansky.provider", "my_lines", MY_LINES);
        sUriMatcher.addURI("com.lge.jansky.provider", "call_history_sync", CALL_HISTORY_SYNC);
        sUriMatcher.addURI("com.lge.jansky.provider", "rcs_message_sync", RCS_MESSAGE_SYNC);
        sUriMatcher.addURI("com.lge.jansky.provider", "accounts", ACCOUNTS);
        sUriMatcher.addURI("com.lge.jansky.provider", "line_info", LINE_INFO);
        sUriMatcher.addURI("com.lge.jansky.provider", "pending_msisdn", PENDING_MSISDN);
        sUriMatcher.addURI("com.lge.jansky.provider", "deleted_message", DELETED_MESSAGE);
        // "#" matches only a numeric segment, so "settings/abc" does not match and resolves to no
        // table.
        sUriMatcher.addURI("com.lge.jansky.provider", "settings/#", SETTINGS_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "credentials/#", CREDENTIALS_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "epdg_address/#", EPDG_ADDRESS_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "jansky_services/#", JANSKY_SERVICES_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "registered_msisdn/#", REGISTERED_MSISDN_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "registered_device/#", REGISTERED_DEVICE_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "device_services/#", DEVICE_SERVICES_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "service_instances/#", SERVICE_INSTANCES_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "my_lines/#", MY_LINES_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "call_history_sync/#", CALL_HISTORY_SYNC_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "rcs_message_sync/#", RCS_MESSAGE_SYNC_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "accounts/#", ACCOUNTS_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "line_info/#", LINE_INFO_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "pending_msisdn/#", PENDING_MSISDN_ROWID);
        sUriMatcher.addURI("com.lge.jansky.provider", "deleted_message/#", DELETED_MESSAGE_ROWID);

        sTableMap = new Hashtable<Integer, String>();
        sTableMap.put(SETTINGS, "settings");
        sTableMap.put(CREDENTIALS, "credentials");
        sTableMap.put(EPDG_ADDRESS, "epdg_address");
        sTableMap.put(JANSKY_SERVICES, "jansky_services");
        sTableMap.put(REGISTERED_MSISDN, "registered_msisdn");
        sTableMap.put(REGISTERED_DEVICE, "registered_device");
        sTableMap.put(DEVICE_SERVICES, "device_services");
        sTableMap.put(SERVICE_INSTANCES, "service_instances");
        sTableMap.put(MY_LINES, "my_lines");
        sTableMap.put(CALL_HISTORY_SYNC, "call_history_sync");
        sTableMap.put(RCS_MESSAGE_SYNC, "rcs_message_sync");
        sTableMap.put(ACCOUNTS, "accounts");
        sTableMap.put(LINE_INFO, "line_info");
        sTableMap.put(PENDING_MSISDN, "pending_msisdn");
        sTableMap.put(DELETED_MESSAGE, "deleted_message");
        // Row-id codes map to the same table as their whole-table code, so "accounts/7" works on
        // the accounts table with an extra _id filter.
        sTableMap.put(SETTINGS_ROWID, "settings");
        sTableMap.put(CREDENTIALS_ROWID, "credentials");
        sTableMap.put(EPDG_ADDRESS_ROWID, "epdg_address");
        sTableMap.put(JANSKY_SERVICES_ROWID, "jansky_services");
        sTableMap.put(REGISTERED_MSISDN_ROWID, "registered_msisdn");
        sTableMap.put(REGISTERED_DEVICE_ROWID, "registered_device");
        sTableMap.put(DEVICE_SERVICES_ROWID, "device_services");
        sTableMap.put(SERVICE_INSTANCES_ROWID, "service_instances");
        sTableMap.put(MY_LINES_ROWID, "my_lines");
        sTableMap.put(CALL_HISTORY_SYNC_ROWID, "call_history_sync");
        sTableMap.put(RCS_MESSAGE_SYNC_ROWID, "rcs_message_sync");
        sTableMap.put(ACCOUNTS_ROWID, "accounts");
        sTableMap.put(LINE_INFO_ROWID, "line_info");
        sTableMap.put(PENDING_MSISDN_ROWID, "pending_msisdn");
        sTableMap.put(DELETED_MESSAGE_ROWID, "deleted_message");
    }

    @Override
    public boolean onCreate() {
        try {
            mDBHelper = new LineDBHelper(getContext());
            // Opening the writable database at start-up makes creation or open failures surface
            // here as SQLiteException, which makes onCreate return false.
            mDBHelper.getWritableDatabase();
            return (mDBHelper != null);
        } catch (SQLiteException e) {
            Logger.E(e);
            return false;
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        // An unmatched URI gives a null table name here.
        qb.setTables(getTableName(uri));

        // For a row-id URI the _id clause becomes part of the builder's WHERE, which
        // SQLiteQueryBuilder ANDs with the caller's selection; for example "accounts/7" with "x=1"
        // queries rows where _id=7 and x=1.
        if (hasRowId(uri)) {
            qb.appendWhere(appendSelection(null, uri));
        }

        try {
            SQLiteDatabase db = mDBHelper.getReadableDatabase();
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

            if (cursor != null) {
                // Ties the cursor to the requested URI, so it is told of changes when notifyChange
                // is raised for that URI.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
            } else {
                Logger.E("Failed to query [%s]", uri);
            }
        } catch (SQLiteException e) {
            // On SQLiteException the method returns null rather than throwing.
            Logger.E(e);
        }

        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final String tableName = getTableName(uri);
        // -1 is the value SQLiteDatabase.insert returns on failure, so it doubles as the "not
        // inserted" marker.
        long rowid = -1;
        Uri ret = null;

        try {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            rowid = db.insert(tableName, null, values);

            if (rowid == -1) {
                Logger.E("Failed to insert [%s]", uri);
            } else {
                // Inside a client transaction opened through call(), notifications are held back
                // until endTransaction so observers never see half-written data.
                if (!db.inTransaction()) {
                    notifyChange(uri);
                    notifyChangeMyLinesDBIfNecessary(uri);
                }
                // For example, a new row 12 inserted through ".../accounts" is returned as
                // ".../accounts/12".
                ret = ContentUris.withAppendedId(uri, rowid);
            }
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        // Stays null when the insert fails or throws SQLiteException, which is logged.
        return ret;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        final String tableName = getTableName(uri);
        int count = 0;

        // Opened outside the try, so a SQLiteException while opening the database reaches the
        // caller.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();

        try {
            // All inserts share one transaction; a row whose insert returns -1 is skipped without
            // aborting the rest, but any thrown exception skips setTransactionSuccessful and rolls
            // back on endTransaction.
            db.beginTransaction();

            for (ContentValues value : values) {
                long rowId = db.insert(tableName, null, value);

                if (rowId != -1) {
                    count++;
                }
            }

            // Reached only when the loop completes; otherwise the finally block's endTransaction
            // rolls everything back.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.E(e);
        } finally {
            db.endTransaction();
        }

        // Notifies once for the whole batch and only if a row went in; for example, three values
        // with one failed insert give count 2 and one notification.
        if (count > 0) {
            notifyChange(uri);
            notifyChangeMyLinesDBIfNecessary(uri);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // For example, "name=?" sent to "credentials/4" becomes "(name=?) AND _id=4".
        if (hasRowId(uri)) {
            selection = appendSelection(selection, uri);
        }

        final String tableName = getTableName(uri);
        // -1 means SQLite threw, which is distinct from 0 rows matched.
        int affected = -1;

        try {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            affected = db.update(tableName, values, selection, selectionArgs);

            if (affected > 0 && !db.inTransaction()) {
                notifyChange(uri);
                // Unlike insert and delete, the my_lines decision here uses the updated column
                // names rather than the table name.
                notifyChangeMyLinesDBIfNecessary(values);
            }
        } catch (SQLiteException e) {
            Logger.E(e.toString());
            affected = -1;
        }

        return affected;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (hasRowId(uri)) {
            selection = appendSelection(selection, uri);
        }

        final String tableName = getTableName(uri);
        // -1 means SQLite threw, which is distinct from 0 rows deleted.
        int deleted = -1;

        try {
            SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // With a table-level URI and a null selection, every row of the table is deleted.
            deleted = db.delete(tableName, selection, selectionArgs);

            if (deleted > 0 && !db.inTransaction()) {
                notifyChange(uri);
                notifyChangeMyLinesDBIfNecessary(uri);
            }
        } catch (SQLiteException e) {
            Logger.E(e.toString());
            deleted = -1;
        }

        return deleted;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        try {
            if ("beginTransaction".equals(method)) {
                SQLiteDatabase db = mDBHelper.getWritableDatabase();
                db.beginTransaction();
            } else if ("endTransaction".equals(method)) {
                SQLiteDatabase db = mDBHelper.getWritableDatabase();

                // Without extras the transaction is never marked successful, so it rolls back and
                // nothing is notified.
                if (extras == null) {
                    db.endTransaction();
                } else {
                    // A missing "successful" key defaults to false, which also rolls back.
                    boolean successful = extras.getBoolean("successful", false);
                    Uri uri = extras.getParcelable("uri");

                    if (successful) {
                        db.setTransactionSuccessful();
                    }

                    db.endTransaction();

                    // Sends one notification for the whole transaction on the URI in extras; if
                    // "uri" is absent, the commit still happens but no observer is told.
                    if (successful && uri != null) {
                        notifyChange(uri);
                        notifyChangeMyLinesDBIfNecessary(uri);
                    }
                }
            }
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        // Always returns null; method names other than the two above are ignored.
        return null;
    }

    /**
     * Get correct table name from URI
     */
    private String getTableName(Uri uri) {
        // -1 is also UriMatcher.NO_MATCH, so a null URI and an unmatched URI both end in a null
        // table name.
        int code = -1;

        if (uri != null) {
            code = sUriMatcher.match(uri);
        }

        return sTableMap.get(code);
    }

    /**
     * Notify change to ContentObserver in client side application
     */
    private void notifyChange(Uri uri) {
        Logger.D("notifyChange (%s)", uri);
        // Only the first segment names the table, but the notification below still uses the full
        // URI including any row id.
        List<String> paths = uri.getPathSegments();
        String tableName = "";

        if (paths != null && !paths.isEmpty()) {
            tableName = paths.get(0);
        }

        // Listed tables notify the precise URI; all others fall back to one broad notification on
        // AbstractDB.CONTENT_URI.
        if (isTableChangeNotificationRequired(tableName)) {
            // notify change for specific table only
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            // notify overall change for all tables
            getContext().getContentResolver().notifyChange(AbstractDB.CONTENT_URI, null);
        }
    }

    /**
     * Check condition and notify change to ContentObserver in client side application for MyLines information
     */
    private void notifyChangeMyLinesDBIfNecessary(Uri uri) {
        List<String> paths = uri.getPathSegments();
        String tableName = "";

        if (paths != null && !paths.isEmpty()) {
            tableName = paths.get(0);
        }

        // Row-id URIs pass this check too, since only the first segment is compared, so
        // "line_info/3" still notifies my_lines.
        if (!isMyLinesChangeNotificationRequired(tableName)) {
            return;
        }

        Logger.D("notifyChange (%s)", URI_MY_LINES);
        getContext().getContentResolver().notifyChange(URI_MY_LINES, null);
    }

    /**
     * Check condition and notify change to ContentObserver in client side application for MyLines information
     */
    private void notifyChangeMyLinesDBIfNecessary(ContentValues values) {
        if (!isMyLinesChangeNotificationRequired(values)) {
            return;
        }

        Logger.D("notifyChange (%s)", URI_MY_LINES);
        getContext().getContentResolver().notifyChange(URI_MY_LINES, null);
    }

    /**
     * Check if the given URI has row id(identifier)
     */
    private boolean hasRowId(Uri uri) {
        int code = -1;

        if (uri != null) {
            code = sUriMatcher.match(uri);
        }

        // Relies on row-id codes being at least 2000 and table codes below; NO_MATCH gives -1 and
        // so false.
        return code >= 2000;
    }

    /**
     * Append raw ID selection for URI using a clause
     */
    private String appendSelection(String selection, Uri uri) {
        try {
            // For a non-row-id URI the thrown exception is caught below, so the selection is
            // returned unchanged.
            if (!hasRowId(uri)) {
                throw new Exception();
            }

            // URI contains an ID number to select for the database
            String rowSelection = "_id=" + uri.getLastPathSegment();
            // The last segment is numeric because "#" matched; for example, "a=1" with
            // "accounts/9" gives "(a=1) AND _id=9", and a null selection gives "_id=9".
            if (selection != null) {
                selection = "(" + selection + ") AND " + rowSelection;
            } else {
                selection = rowSelection;
            }
        } catch (Exception ex) {
            // Do nothing.
        }

        return selection;
    }

    /**
     * Check for notification to table content change for given table name
     * 
     * @param tableName
     * @return true : if found an item in TABLE_CHANGE_NOTIFICATION_LIST, false : otherwise
     */
    private static boolean isTableChangeNotificationRequired(String tableName) {
        boolean ret = false;

        // Linear scan over a short list; an empty table name matches nothing, so URIs without a
        // path fall back to the broad notification.
        for (int index = 0; index < TABLE_CHANGE_NOTIFICATION_LIST.length; index++) {
            if (TABLE_CHANGE_NOTIFICATION_LIST[index].equals(tableName)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Check for if the required condition is met for notifying MyLines information change to client application
     * 
     * @param tableName
     * @return true : if required, false : otherwise
     */
    private static boolean isMyLinesChangeNotificationRequired(String tableName) {
        boolean ret = false;

        // An empty table name, which is used when the URI has no path, never matches, so no
        // my_lines notification is sent.
        for (String s : MY_LINES_REFERENCED_TABLES) {
            if (s.equals(tableName)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Check for if the required condition is met for notifying MyLines information change to client application
     * 
     * @param values
     * @return true : if required, false : otherwise
     */
    private static boolean isMyLinesChangeNotificationRequired(ContentValues values) {
        boolean ret = false;

        // Stops at the first referenced column found; a single matching key is enough, so an
        // update that sets only "icon" still notifies my_lines.
        for (String s : MY_LINES_REFERENCED_COLUMNS) {
            if (values.containsKey(s)) {
                ret = true;
                break;
            }
        }

        return ret;
    }
}
