/*
 * Shows every name/value row of one device-config table as an editable text preference and writes
 * edits back to that row. onCreate checks the launching intent for a table name, stores the
 * table's content URI in mDCUri, then initPreferences reads all rows through getDBValues and adds
 * one EditTextPreference per row. The shared PreferenceChangeListener takes the row name from the
 * preference title and calls setDBValue, which updates the matching row through the same URI.
 * setDCUri must therefore run before any query or update.
 */
package com.lge.jansky.hidden;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.lge.jansky.service.R;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class DCHiddenSettingsActivity extends PreferenceActivity {

    /**
     * Intent extra carrying the table name; it is the screen's only input, and without it the
     * activity finishes.
     */
    public static final String EXTRA_TABLE_NAME = "table_name";

    private Uri mDCUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        if (i == null) {
            finish();
            return;
        }
        String tableName = i.getStringExtra(EXTRA_TABLE_NAME);
        // With no table name there is no URI to query, so the activity finishes and returns before
        // any setup runs.
        if (tableName == null) {
            finish();
            return;
        }
        Logger.I("DC Table: %s", tableName);

        setTitle(tableName);
        addPreferencesFromResource(R.xml.hidden_settings_dc);
        // The URI has to be set before initPreferences, because getDBValues queries it.
        setDCUri(tableName);
        initPreferences(tableName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initPreferences(String tableName) {
        PreferenceScreen screen = getPreferenceScreen();
        PreferenceChangeListener listener = new PreferenceChangeListener();

        // The map is a LinkedHashMap, so preferences appear in the order the provider returned the
        // rows.
        Map<String, String> info = getDBValues(tableName);

        for (String name : info.keySet()) {
            // These preferences get no key; the title holds the row name that the change listener
            // later uses as the update selector.
            EditTextPreference preference = new EditTextPreference(getContext());
            preference.setTitle(name);
            preference.setDialogTitle(name);
            preference.setSummary(info.get(name));
            preference.setText(info.get(name));
            preference.setOnPreferenceChangeListener(listener);
            screen.addPreference(preference);
        }
    }

    private Map<String, String> getDBValues(String tableName) {
        String[] projection = {"name", "value"};
        Map<String, String> items = new LinkedHashMap<>();
        Cursor c = null;
        try {
            ContentResolver cr = getContentResolver();
            c = cr.query(getDCUri(), projection, null, null, null);
            if (c == null) {
                return items;
            }

            int idxName = c.getColumnIndex("name");
            int idxValue = c.getColumnIndex("value");
            // On an empty cursor, isAfterLast is already true after moveToFirst, so the loop never
            // runs and an empty map is returned. If a name repeats, the later value replaces the
            // earlier one but the entry keeps its first position.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                items.put(c.getString(idxName), c.getString(idxValue));
                c.moveToNext();
            }
        } catch (Exception e) {
            Logger.E(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return items;
    }

    private void setDBValue(String name, String value) {
        String[] selectionArgs = {name};
        ContentValues values = new ContentValues();
        values.put("value", value);

        ContentResolver cr = getContentResolver();
        // Updates every row whose name column equals the given name; the updated-row count is
        // ignored.
        cr.update(getDCUri(), values, "name=?", selectionArgs);
    }

    private void setDCUri(String tableName) {
        mDCUri = Uri.parse("content://com.lge.jansky.device_config/" + tableName);
    }

    private Uri getDCUri() {
        return mDCUri;
    }

    private class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(Preference preference, Object object) {
            // The row name comes from the title set in initPreferences.
            String name = preference.getTitle().toString();
            String value = object.toString();

            if (StringUtil.empty(name)) {
                return true;
            }

            Logger.D("key: " + name + ", value: " + value);

            setDBValue(name, value);
            preference.setSummary(value);

            // Returning true lets the preference keep the new text.
            return true;
        }
    }

    private Context getContext() {
        return this;
    }
}
