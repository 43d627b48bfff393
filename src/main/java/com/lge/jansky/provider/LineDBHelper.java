/*
 * Creates and upgrades the app's SQLite database. On first creation, onCreate runs the SQL
 * statements stored as assets under sql/ inside one transaction, then seeds the settings table
 * with default name/value rows. On any version change, onUpgrade renames each table in TABLES to
 * old_<name> and recreates all tables from the same assets. It then copies over the columns the
 * old and new tables share and drops the old copies. Asset files are read whole, split on ';' and
 * run one statement at a time, and every failure is logged rather than thrown.
 */
package com.lge.jansky.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.lge.lib.util.FileUtil;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class LineDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "jansky.db";
    /**
     * Raising this number makes the framework call onUpgrade on an existing database, which
     * rebuilds every table in TABLES whatever the old version was.
     */
    private static final int DB_VERSION = 231;

    /**
     * Application context, kept for the asset reads in createTables and loadStoredProcedure so the
     * helper does not hold a shorter-lived context.
     */
    private Context mAppContext = null;

    public LineDBHelper(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        mAppContext = context.getApplicationContext();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Logger.V("onCreate");
        // Creation and seeding share one transaction. The success flag is set only if no
        // SQLiteException reaches the catch; otherwise endTransaction rolls everything back.
        // Because executeQueries and initializeSettings catch their own errors, only exceptions
        // raised outside them reach this catch.
        db.beginTransaction();
        try {
            createTables(db);
            initializeSettings(db);

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }
        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Logger.V("onUpgrade (old=%d, new=%d)", oldVersion, newVersion);
        db.beginTransaction();
        try {
            // oldVersion is never consulted, so every upgrade runs the same full rename, recreate
            // and copy pass.
            migrateTables(db);

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }
        db.endTransaction();
    }

    private void createTables(SQLiteDatabase db) {
        String[] items = null;
        try {
            // The asset listing is only logged. Which files run, and in what order, is fixed by
            // the explicit calls below, so a new SQL asset must also get its own call here.
            items = mAppContext.getAssets().list("sql");
            for (String item : items) {
                Logger.D("SQL file: "+item);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        executeQueries(db, loadStoredProcedure("sql/00_settings.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/01_credentials.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/line_info.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/09_accounts.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/10_epdg_address.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/11_jansky_services.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/12_registered_msisdn.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/13_registered_device.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/14_device_services.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/15_service_instances.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/16_my_lines.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/21_call_history_sync.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/23_rcs_message_sync.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/pending_msisdn.sql", ";"));
        executeQueries(db, loadStoredProcedure("sql/deleted_message.sql", ";"));
    }

	/**
	 * Tables carried across an upgrade by migrateTables; each name must match a table created by
	 * the SQL assets. A created table missing from this list is neither renamed nor copied during
	 * migration.
	 */
	private static final String[] TABLES =
	        {"settings", "credentials", "line_info"
				, "accounts", "epdg_address"
				, "jansky_services", "registered_msisdn", "registered_device", "device_services"
	            , "service_instances", "call_history_sync"
	            , "rcs_message_sync"
	            , "pending_msisdn"
	            , "deleted_message"
		};

    private void migrateTables(SQLiteDatabase db) {

        for (String table : TABLES) {
            try {
                // The rename fails, and is only logged, when the table does not exist yet, such as
                // one first added in this version. The copy step below then fails on the missing
                // old_ table and leaves the new table empty.
                db.execSQL("ALTER TABLE " + table + " RENAME TO old_" + table);
            } catch (SQLiteException e) {
                Logger.V(e.toString());
            }
        }

        // Recreates every table with the current schema from the assets, now that the original
        // names are free.
        createTables(db);

        for (String table : TABLES) {
            Cursor cursorNew = null;
            Cursor cursorOld = null;
            try {
                // A limit of "0" returns no rows, only each table's column names.
                cursorNew = db.query(table, null, null, null, null, null, null, "0");
                cursorOld = db.query("old_" + table, null, null, null, null, null, null, "0");

                List<String> listNew = Arrays.asList(cursorNew.getColumnNames());
                List<String> listOld = Arrays.asList(cursorOld.getColumnNames());

                // Keeps the new table's columns that also exist in the old one, in the new table's
                // order. For example, new (id, name, flag) and old (id, name, legacy) give "id,
                // name": legacy is discarded and flag takes its default.
                String listCommon = listNew.stream()
                        .filter(listOld::contains)
                        .collect(Collectors.joining(", "));

                // Copy and drop share this try. If the copy throws, the old_ table is kept, the
                // error is logged and the loop moves on to the next table.
                db.execSQL("INSERT INTO " + table + "(" + listCommon + ")"
                        + " SELECT " + listCommon + " FROM old_" + table);
                db.execSQL("DROP TABLE old_" + table);

            } catch (SQLiteException e) {
                Logger.V(e.toString());
            } finally {
                // Both cursors are closed in finally, whether or not the copy succeeded.
                if (cursorNew != null) {
                    cursorNew.close();
                }
                if (cursorOld != null) {
                    cursorOld.close();
                }
            }
        }
    }

    /**
     * This function returns the list of SQL statements separated by a specified delimiter in the
     * designated stored procedure file.
     *
     * @param path stored procedure file path (relative to the asset folder)
     * @param delim delimiter
     * @return array list of SQL statements
     */
    private ArrayList<String> loadStoredProcedure(String path, String delim) {
        Logger.D("loadStoredProcedure (asset=%s)", path);
        try {
            String statements = FileUtil.readAsset(mAppContext, path);
            // Any failure reading or splitting the asset falls through to the empty list, so
            // executeQueries then runs nothing for that file. This includes a ClassCastException
            // if split returns a list that is not an ArrayList.
            return (ArrayList<String>) StringUtil.split(statements, delim);
        } catch (Exception e) {
            Logger.E(e);
        }
        return new ArrayList<String>();
    }

    /**
     * This function prepares and executes the designated queries.
     *
     * @param db instance of SQLite Database
     * @param sqls a list of queries separated by the delimiter
     */
    private void executeQueries(SQLiteDatabase db, ArrayList<String> sqls) {
        Logger.D("executeStoredQuery (sqls=%d)", sqls != null ? sqls.size() : 0 );
        // A null list is counted as 0 in the log above and skipped here.
        if (sqls == null) {
            return;
        }

        // Each statement runs separately because execSQL executes a single statement. One that
        // fails is logged and the rest still run, so a file can be applied only in part.
        for (String sql : sqls) {
            try {
                db.execSQL(sql);
                Logger.D(sql);
            } catch (Exception e) {
                Logger.E(e);
            }
        }
    }

    /**
     * Seeds default settings rows as name/value pairs. It is called only from onCreate, so on
     * upgrade the settings rows come across through migrateTables instead of being inserted again.
     */
    private void initializeSettings(SQLiteDatabase db) {
        try {
            // Each insert has its own try, so one failing row does not stop the following ones.
            ContentValues values = new ContentValues();
            values.put("name", "JANSKY_SERVICE");
            values.put("value", "true");
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("name", "LOG_LEVEL");
            // Stored as the integer 3, while the other values are strings.
            values.put("value", 3);
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("name", "SES_HOST");
            values.put("value", "https://eas.carrier.example/generic_devices");
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("name", "IAM_REDIRECT_URL");
            values.put("value", "https://account.carrier.example/oauth2/v1/auth");
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("name", "EAS_TOKEN_HOST");
            values.put("value", "https://eas.carrier.example/oauth2/v1/token");
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("name", "EAS_REDIRECT_URL");
            values.put("value", "https://eas.carrier.example/oauth2/v1/token");
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("name", "NMS_HOST");
            values.put("value", "https://wsg.carrier.example:443/phone20/mStoreRelay/oemclient/nms/v1/ums");
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("name", "FOLDER_ID_CAL_HISTORY");
            values.put("value", "c65f2cff-67eb-4ca1-a5e0-68f2066b20af");
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("name", "FOLDER_ID_RCS");
            values.put("value", "fb830d1d-a4a5-4f58-a3ad-740be2fd2fc6");
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("name", "FOLDER_ID_VVM_GREETING");
            values.put("value", "c1a7c823-fdd1-4857-8d44-b315444d2a83");
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("name", "FOLDER_ID_VVM_INBOX");
            values.put("value", "27a29814-dd8f-43ee-b768-19af98bf1d07");
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }

        try {
            ContentValues values = new ContentValues();
            values.put("name", "HIDDEN_USER_AGENT_ENABLED");
            values.put("value", "true");
            db.insert("settings", null, values);
        } catch (SQLiteException e) {
            Logger.E(e.toString());
        }
    }
}
