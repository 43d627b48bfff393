/*
 * Seeds default name/value rows into a config table, choosing the rows by table name. Each row is
 * inserted on its own, so one failed insert does not stop the rest.
 */
package com.lge.jansky.provider;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class DeviceConfigDatabaseHelper {
    public static void insertInitialValues(SQLiteDatabase db, String tableName) {
        ContentValues values = null;
        // Matching ignores case, so "JanskyConfig" also matches; any other table name inserts
        // nothing.
        if("janskyConfig".equalsIgnoreCase(tableName)) {
            values = new ContentValues();
            values.put("name", "jansky_service");
            values.put("value", 0);
            insertValues(db, tableName, values);

            // The same ContentValues is reused, so it is cleared to drop the first row's keys.
            values.clear();
            values.put("name", "GCM_Sender_ID");
            values.put("value", "YOUR_GCM_SENDER_ID");
            insertValues(db, tableName, values);
        } else if("vvmConfig".equalsIgnoreCase(tableName)) {
            values = new ContentValues();
            values.put("name", "native_vvm_enabled");
            values.put("value", 0);
            insertValues(db, tableName, values);
        }
    }

    private static void insertValues(SQLiteDatabase db, String tableName, ContentValues values) {
        if(values != null) {
            try {
                db.insertOrThrow(tableName, null, values);
            } catch (SQLiteException e) {
                e.printStackTrace();
            }
        }
    }
}
