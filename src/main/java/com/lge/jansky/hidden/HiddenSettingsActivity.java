/*
 * Builds a hidden settings screen that shows and edits device-config and service flags. onCreate
 * creates ConfigInfo, SettingsNV and a one-thread ThreadPool, then initPreferences fills summaries
 * from stored values and attaches listeners through setListenerToPreferences; onDestroy destroys
 * the pool. PreferenceChangeListener routes edits by key, mostly writing the value to SettingsNV
 * under a fixed name. PreferenceClickListener opens the SES URL dialog, loads an XML file from
 * external storage for parsing, triggers a provider reset on the worker thread, or fills the table
 * list. Each table entry launches DCHiddenSettingsActivity with the table name as an extra.
 */
package com.lge.jansky.hidden;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.android.ims.ImsFeatureProvider;
import com.lge.jansky.connmngr.proc.DeviceConfigParser;
import com.lge.jansky.deviceconfig.ConfigInfo;
import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.jansky.deviceconfig.internal.DcDBUtils;
import com.lge.jansky.phoneinfo.DeviceProfile;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.service.R;
import com.lge.lib.util.AppUtil;
import com.lge.lib.util.PrefUtil;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.ThreadPool;
import com.lge.lib.util.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class HiddenSettingsActivity extends PreferenceActivity {

    /**
     * The same file name is used as the load path and in the toast shown when XML saving is turned
     * on.
     */
    private static final String FILENAME_DC = "device_config.xml";

    private static final String PRODUCTION_SES_URL = "https://production.example/generic_devices";
    private static final String STAGING_SES_URL = "https://staging.example/generic_devices";

    /**
     * Radio id last chosen in the SES URL dialog. It is set when the stored URL matches a choice
     * and on every radio change, and the OK handler maps it back to a URL.
     */
    private int mCheckedSesUrlId;

    private ConfigInfo mConfigInfo;
    private SettingsNV mSettingsNV;
    private ThreadPool mThreadPool;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfigInfo = new ConfigInfo(this);
        mSettingsNV = new SettingsNV(this);
        // A single worker thread, so reset calls run one at a time in submit order; onDestroy must
        // destroy it.
        mThreadPool = ThreadPool.create(getClass().getSimpleName(), 1);

        addPreferencesFromResource(R.xml.hidden_settings);
        initPreferences();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mThreadPool.destroy();
    }

    private void initPreferences() {
        PreferenceScreen screen = getPreferenceScreen();

        // DC
        Preference sesUrl =
                screen.findPreference(getString(R.string.key_hidden_dc_ses_url));
        // The summary shows the stored SES_HOST, or empty text if it is unset.
        sesUrl.setSummary(mSettingsNV.getString("SES_HOST", ""));

        Preference deviceGroup =
                screen.findPreference(getString(R.string.key_hidden_dc_device_group));
        deviceGroup.setSummary(DeviceProfile.getDeviceGroup(getContext()));
        EditTextPreference dcRefreshTimePref =
                (EditTextPreference) screen.findPreference(
                        getString(R.string.key_hidden_dc_refresh_time));
        // The refresh time seeds both the summary and the edit text, so the dialog opens with the
        // current value.
        dcRefreshTimePref.setSummary(String.valueOf(mConfigInfo.getRefreshTime()));
        dcRefreshTimePref.setText(String.valueOf(mConfigInfo.getRefreshTime()));

        Preference hiddenSyncTimer =
                screen.findPreference(getString(R.string.key_hidden_sync_timer));
        hiddenSyncTimer.setSummary(mSettingsNV.getString("HIDDEN_SYNC_TIMER_OVERRIDE", ""));

        // Runs while the whole hierarchy is still attached, so lookups of listed keys succeed even
        // if they live under the screen that may be removed below.
        setListenerToPreferences();

        // The Jansky subtree is dropped when ImsFeatureProvider reports no Jansky support.
        if (!ImsFeatureProvider.hasJansky(getContext())) {
            PreferenceScreen jansky =
                    (PreferenceScreen) findPreference(getString(R.string.key_hidden_jansky));
            getPreferenceScreen().removePreference(jansky);
        }

        screen.findPreference(getString(R.string.key_hidden_user_agent_enabled));

        Preference userAgentValue =
                screen.findPreference(getString(R.string.key_hidden_user_agent_value));
        userAgentValue.setSummary(mSettingsNV.getString("HIDDEN_USER_AGENT_VALUE", ""));
    }

    private void setListenerToPreferences() {
        PreferenceScreen screen = getPreferenceScreen();
        Preference.OnPreferenceChangeListener prefChangeListener =
                new PreferenceChangeListener();
        Preference.OnPreferenceClickListener prefClickListener =
                new PreferenceClickListener();

        // Every listed key must exist in the loaded XML, since a null from findPreference would
        // throw when the listener is attached.
        int[] keysToSetChangeListener = {R.string.key_hidden_dc_device_group,
                R.string.key_hidden_dc_refresh_time,
                R.string.key_hidden_dc_no_update,
                R.string.key_hidden_dc_save_xml,
                R.string.key_hidden_janskyenabled,
                R.string.key_hidden_always_update_e911addr,
                R.string.key_hidden_sync_timer,
                R.string.key_hidden_user_agent_enabled,
                R.string.key_hidden_user_agent_value};
        // These keys act on tap rather than on a stored value change.
        int[] keysToSetClickListener = {R.string.key_hidden_dc_ses_url,
                R.string.key_hidden_dc_load_xml,
                R.string.key_hidden_dc_reset,
                R.string.key_hidden_dc_tables,
                R.string.key_hidden_show_tutorial};

        Preference pref;
        for (int strId : keysToSetChangeListener) {
            pref = screen.findPreference(getString(strId));
            pref.setOnPreferenceChangeListener(prefChangeListener);
        }
        for (int strId : keysToSetClickListener) {
            pref = screen.findPreference(getString(strId));
            pref.setOnPreferenceClickListener(prefClickListener);
        }
    }

    /**
     * The dialog is inflated anew on every tap, and its radio state is preselected from the stored
     * SES_HOST.
     */
    private void initSesUrlPreference(final Preference preference) {
        View v = getLayoutInflater().inflate(R.layout.preference_ses_url, null);
        RadioGroup rg = (RadioGroup) v.findViewById(R.id.ses_url_rg);
        final EditText et = (EditText) v.findViewById(R.id.ses_url_edit);

        String sesUrl = mSettingsNV.getString("SES_HOST", "");

        // With an empty stored value no radio is checked, and the edit field keeps its layout
        // state.
        if (StringUtil.empty(sesUrl)) { // empty (Set empty text, but not selected)
            rg.clearCheck();
            mCheckedSesUrlId = 0;
        } else if (PRODUCTION_SES_URL.equals(sesUrl)) { // production
            rg.check(R.id.ses_url_rb_production);
            mCheckedSesUrlId = R.id.ses_url_rb_production;
        } else if (STAGING_SES_URL.equals(sesUrl)) { // staging
            rg.check(R.id.ses_url_rb_staging);
            mCheckedSesUrlId = R.id.ses_url_rb_staging;
        } else { // manual
            rg.check(R.id.ses_url_rb_manual);
            et.setEnabled(true);
            et.setText(sesUrl);
            et.setSelection(et.getText().length());
            mCheckedSesUrlId = R.id.ses_url_rb_manual;
        }

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the manual choice enables typing. The text is kept when another radio is
                // chosen, so switching back to manual restores it.
                if (checkedId == R.id.ses_url_rb_manual) {
                    et.setEnabled(true);
                    et.setSelection(et.getText().length());
                } else {
                    et.setEnabled(false);
                }

                mCheckedSesUrlId = checkedId;
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setView(v);
        builder.setTitle(R.string.hidden_dc_ses_url);
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Production or staging stores its constant and manual stores whatever was
                        // typed, even empty text. Any other id leaves the value empty, so SES_HOST
                        // is cleared.
                        String newUrl = "";
                        switch (mCheckedSesUrlId) {
                            case R.id.ses_url_rb_production: newUrl = PRODUCTION_SES_URL;
                                break;
                            case R.id.ses_url_rb_staging: newUrl = STAGING_SES_URL;
                                break;
                            case R.id.ses_url_rb_manual: newUrl = et.getText().toString();
                                break;
                        }
                        mSettingsNV.setString("SES_HOST", newUrl);
                        preference.setSummary(newUrl);
                        // The new host is only written to settings here, and the toast tells the
                        // user a reboot is needed.
                        AppUtil.showToast(getContext(), R.string.hidden_toast_reboot_required);
                    }
                });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    private void initDCTablesPreferenceScreen() {
        PreferenceScreen rootScreen = getPreferenceScreen();
        PreferenceScreen screen = (PreferenceScreen) rootScreen.findPreference(
                getString(R.string.key_hidden_dc_tables));
        // Clearing first lets repeated taps rebuild the list without duplicate entries.
        screen.removeAll();

        Preference.OnPreferenceClickListener listener = new DCPreferenceClickListener();
        // One plain preference per table, with the table name as title; DCPreferenceClickListener
        // reads it back.
        for (String table : DcDBInfo.getTables()) {
            Preference preference = new Preference(getContext());
            preference.setTitle(table);
            preference.setOnPreferenceClickListener(listener);
            screen.addPreference(preference);
        }
    }

    /**
     * Reads the whole file and joins lines with no separator, dropping line breaks. Returns null
     * after an error toast when opening or reading fails, including when the file does not exist.
     */
    private String loadFromXmlFile(File xmlFile) {
        StringBuilder builder = new StringBuilder();
        String line;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(xmlFile));
            try {
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } finally {
                // The inner finally closes the reader even when readLine throws, before the outer
                // catch handles the error.
                reader.close();
            }
        } catch (IOException e) {
            Logger.E(e);
            AppUtil.showToast(getContext(), getString(R.string.hidden_toast_load_file_error),
                    xmlFile.getPath());
            return null;
        }

        AppUtil.showToast(getContext(), getString(R.string.hidden_toast_load_file_done),
                xmlFile.getPath());
        return builder.toString();
    }

    private class PreferenceChangeListener implements Preference.OnPreferenceChangeListener {

        @Override
        public boolean onPreferenceChange(Preference preference, Object object) {
            // Routing is by key, so only preferences from the XML with keys are handled here.
            String key = preference.getKey();
            String value = object.toString();

            if (StringUtil.empty(key)) {
                return true;
            }

            Logger.D("key: " + key + ", value: " + value);

            if (key.equals(getString(R.string.key_hidden_dc_device_group))) {
                mSettingsNV.setString("HIDDEN_DC_DEVICE_GROUP", value);
                // The summary is recomputed through DeviceProfile rather than echoing the input,
                // so it shows the group in effect after the override.
                preference.setSummary(DeviceProfile.getDeviceGroup(getContext()));

            } else if (key.equals(getString(R.string.key_hidden_dc_refresh_time))) {
                try {
                    // Long.valueOf rejects text such as "abc" or a number beyond the long range
                    // with NumberFormatException. Values such as "0" or "-5" are refused with a
                    // toast and not kept, while "300" is stored.
                    if (Long.valueOf(value) <= 0) {
                        AppUtil.showToast(getContext(), R.string.hidden_toast_invalid_input);
                        return false;
                    }

                    // The refresh time goes into the device-config provider under
                    // configRefreshTime, not into SettingsNV.
                    DcDBUtils.putString(getContext().getContentResolver(), ConfigInfo.MY_URI,
                            "configRefreshTime", value);

                    preference.setSummary(value);
                } catch (NumberFormatException e) {
                    AppUtil.showToast(getContext(), R.string.hidden_toast_invalid_input);
                    return false;
                }

            } else if (key.equals(getString(R.string.key_hidden_dc_no_update))) {
                mSettingsNV.setString("HIDDEN_DC_NO_UPDATE", value);

            } else if (key.equals(getString(R.string.key_hidden_dc_save_xml))) {
                mSettingsNV.setString("HIDDEN_DC_SAVE_XML", value);
                // The value is compared as the text "true", so the path toast appears only when
                // saving is switched on.
                if ("true".equals(value)) {
                    AppUtil.showToast(getContext(), getString(R.string.hidden_toast_dc_save_xml),
                            Environment.getExternalStorageDirectory().getPath() + "/" + FILENAME_DC);
                }
            } else if (key.equals(getString(R.string.key_hidden_janskyenabled))) {
                mSettingsNV.setString("HIDDEN_ENABLE_JANSKY_SERVICE", value);
                AppUtil.showToast(getContext(), R.string.hidden_toast_reboot_required);

            } else if (key.equals(getString(R.string.key_hidden_always_update_e911addr))) {
                mSettingsNV.setString("HIDDEN_ALWAYS_UPDATE_E911ADDR", value);

            } else if (key.equals(getString(R.string.key_hidden_sync_timer))) {
                mSettingsNV.setString("HIDDEN_SYNC_TIMER_OVERRIDE", value);
                preference.setSummary(value);
            } else if (key.equals(getString(R.string.key_hidden_user_agent_value))) {
                mSettingsNV.setString("HIDDEN_USER_AGENT_VALUE", value);
                preference.setSummary(value);
            } else if(key.equals(getString(R.string.key_hidden_user_agent_enabled))) {
                mSettingsNV.setString("HIDDEN_USER_AGENT_ENABLED", value);
            }
            // Returning true lets the preference keep the new value.
            return true;
        }
    }

    private class PreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if (StringUtil.empty(key)) {
                return true;
            }

            if (key.equals(getString(R.string.key_hidden_dc_ses_url))) {
                initSesUrlPreference(preference);

            } else if (key.equals(getString(R.string.key_hidden_dc_load_xml))) {
                File xmlFile = new File(Environment.getExternalStorageDirectory(), FILENAME_DC);
                // The file is read synchronously in the click handler, and its result, null on
                // failure, is passed to the parser as is.
                DeviceConfigParser.parseDeviceConfigOnThread(getContext(), loadFromXmlFile(xmlFile));

            } else if (key.equals(getString(R.string.key_hidden_dc_reset))) {
                // The provider call runs on the single worker thread, so the toast below appears
                // before the reset has finished.
                mThreadPool.runOnWorkerThread(() -> {
                        ContentResolver cr = getContext().getContentResolver();
                        cr.call(Uri.parse("content://com.lge.jansky.device_config"), "reset", null,null);
                });
                AppUtil.showToast(getContext(), "Reset!!");
            } else if (key.equals(getString(R.string.key_hidden_dc_tables))) {
                // The table list is rebuilt on each tap of the tables entry.
                initDCTablesPreferenceScreen();

            } else if (key.equals(getString(R.string.key_hidden_show_tutorial))) {
                // Only a flag is set; the toast tells the user what follows.
                PrefUtil.set(getContext(), "key_show_tutorial", true);
                AppUtil.showToast(getContext(), R.string.hidden_toast_tutorial);
            }
            return true;
        }
    }

    /**
     * Returns the activity itself, used as Context by the inner listener classes.
     */
    private Context getContext() {
        return this;
    }

    private class DCPreferenceClickListener implements Preference.OnPreferenceClickListener {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The table name is the title set in initDCTablesPreferenceScreen.
            String tableName = preference.getTitle().toString();
            if (StringUtil.empty(tableName)) {
                return true;
            }

            // The table name travels as EXTRA_TABLE_NAME; the target activity finishes itself when
            // the extra is missing.
            Intent i = new Intent(HiddenSettingsActivity.this.getContext(),
                    DCHiddenSettingsActivity.class);
            i.putExtra(DCHiddenSettingsActivity.EXTRA_TABLE_NAME, tableName);
            startActivity(i);

            return true;
        }
    }
}
