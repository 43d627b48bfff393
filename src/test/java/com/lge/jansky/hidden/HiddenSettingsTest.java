/*
 * Drives the hidden settings screens under Robolectric by calling the listeners their preferences
 * would get from taps, then checks what lands in SettingsNV, the config provider and the toasts.
 * open sets the jansky system feature before building HiddenSettingsActivity, because the screen's
 * preferences depend on it. Each helper idles the main looper afterwards, so posted work and
 * toasts finish before asserting. Load and reset run on background threads, which join finds by
 * name among threads started after a snapshot. The table test follows the started intent into
 * DCHiddenSettingsActivity and edits a row there.
 */
package com.lge.jansky.hidden;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.lge.jansky.deviceconfig.ConfigInfo;
import com.lge.jansky.deviceconfig.JanskyConfig;
import com.lge.jansky.deviceconfig.internal.DcDBInfo;
import com.lge.jansky.provider.iface.SettingsNV;
import com.lge.jansky.service.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The hidden settings screens, used as a tester on the phone would use them. */
@RunWith(RobolectricTestRunner.class)
public class HiddenSettingsTest {
	private final Application mApp = RuntimeEnvironment.getApplication();
	/**
	 * SettingsNV over the same application, used to read back what the screens store.
	 */
	private final SettingsNV mSettings = new SettingsNV(mApp);
	/**
	 * Kept so a test can pause, stop and destroy the activity it opened; each call to open
	 * replaces it.
	 */
	private ActivityController<HiddenSettingsActivity> mController;

	/** Production, staging or a typed URL is stored as SES_HOST, shown as summary, and preselected next time. */
	@Test
	public void sesUrlDialogStoresTheChosenHost() {
		Preference ses = pref(open(true), R.string.key_hidden_dc_ses_url);
		// The SES URL summary starts as the stored SES_HOST, or as an empty string when none is
		// stored.
		assertEquals(mSettings.getString("SES_HOST", ""), ses.getSummary());

		// Staging and production store fixed hosts; chooseSesUrl also asserts that the text box is
		// disabled for them.
		chooseSesUrl(ses, R.id.ses_url_rb_staging, null);
		assertEquals("https://staging.example/generic_devices", mSettings.getString("SES_HOST", null));
		chooseSesUrl(ses, R.id.ses_url_rb_production, null);
		assertEquals("https://production.example/generic_devices", mSettings.getString("SES_HOST", null));
		// Only the manual choice enables the text box, and it stores exactly what was typed.
		chooseSesUrl(ses, R.id.ses_url_rb_manual, "http://127.0.0.1:8080/ses");
		assertEquals("http://127.0.0.1:8080/ses", mSettings.getString("SES_HOST", null));
		assertEquals("http://127.0.0.1:8080/ses", ses.getSummary());
		assertEquals(mApp.getString(R.string.hidden_toast_reboot_required), ShadowToast.getTextOfLatestToast());

		// Reopening the dialog after a manual URL preselects manual, so the box is enabled and
		// prefilled with the stored host.
		EditText edit = sesDialog(ses).findViewById(R.id.ses_url_edit);
		assertTrue(edit.isEnabled());
		assertEquals("http://127.0.0.1:8080/ses", edit.getText().toString());
	}

	/** Each edit lands under its setting; a refresh time that is not a positive number is refused. */
	@Test
	public void preferencesStoreTheirValues() {
		// Without the jansky system feature, the key_hidden_jansky preference is absent from the
		// screen.
		assertNull(pref(open(false), R.string.key_hidden_jansky));

		HiddenSettingsActivity activity = open(true);
		// Each change passes the value a tap would give: strings for text and list preferences,
		// booleans for switches.
		change(activity, R.string.key_hidden_dc_device_group, "group-7");
		change(activity, R.string.key_hidden_dc_no_update, true);
		change(activity, R.string.key_hidden_dc_save_xml, false);
		change(activity, R.string.key_hidden_janskyenabled, "false");
		change(activity, R.string.key_hidden_always_update_e911addr, true);
		change(activity, R.string.key_hidden_sync_timer, "15");
		change(activity, R.string.key_hidden_user_agent_enabled, false);
		change(activity, R.string.key_hidden_user_agent_value, "Agent/1");
		// Pairs of SettingsNV key and expected stored string; booleans are stored as the text true
		// or false.
		String[][] stored = {{"HIDDEN_DC_DEVICE_GROUP", "group-7"}, {"HIDDEN_DC_NO_UPDATE", "true"},
				{"HIDDEN_DC_SAVE_XML", "false"}, {"HIDDEN_ENABLE_JANSKY_SERVICE", "false"},
				{"HIDDEN_ALWAYS_UPDATE_E911ADDR", "true"}, {"HIDDEN_SYNC_TIMER_OVERRIDE", "15"},
				{"HIDDEN_USER_AGENT_ENABLED", "false"}, {"HIDDEN_USER_AGENT_VALUE", "Agent/1"}};
		for (String[] setting : stored) {
			// The key is the assert message, so a failure names the setting.
			assertEquals(setting[0], setting[1], mSettings.getString(setting[0], null));
		}
		assertEquals("group-7", pref(activity, R.string.key_hidden_dc_device_group).getSummary());

		// 300 is accepted and written as the provider's refresh time.
		change(activity, R.string.key_hidden_dc_refresh_time, "300");
		Preference refreshTime = pref(activity, R.string.key_hidden_dc_refresh_time);
		// Zero and non-numeric text are refused: the listener returns false, and the later read
		// still gives 300, so neither value was written.
		assertFalse(refreshTime.getOnPreferenceChangeListener().onPreferenceChange(refreshTime, "0"));
		assertFalse(refreshTime.getOnPreferenceChangeListener().onPreferenceChange(refreshTime, "soon"));
		ShadowLooper.idleMainLooper();
		assertEquals(300, new ConfigInfo(mApp).getRefreshTime());
		// The latest toast is the invalid-input one raised by the refused values.
		assertEquals(mApp.getString(R.string.hidden_toast_invalid_input), ShadowToast.getTextOfLatestToast());
	}

	/** The device_config.xml file in external storage is parsed; reset empties the device config. */
	@Test
	public void loadedFileIsParsedAndResetClearsIt() throws Exception {
		// The load action reads device_config.xml from the external storage root, so the test
		// resource is copied there first, replacing any earlier copy.
		File file = new File(Environment.getExternalStorageDirectory(), "device_config.xml");
		file.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/device_config.xml")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		HiddenSettingsActivity activity = open(true);
		ConfigInfo configInfo = new ConfigInfo(mApp);

		// Snapshot of the live threads, so join waits only for threads the clicks start.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		click(activity, R.string.key_hidden_dc_load_xml);
		// Load parses on a thread whose name starts with DeviceConfigThread; provisioning is
		// checked only after that thread ends.
		join(before, "DeviceConfigThread");
		assertTrue(configInfo.isDeviceConfigProvisioned());
		assertEquals(86400, configInfo.getRefreshTime());

		click(activity, R.string.key_hidden_dc_reset);
		// The activity is taken down to destroyed before waiting for the reset thread, whose name
		// is the activity's simple name followed by a hyphen.
		mController.pause().stop().destroy();
		join(before, HiddenSettingsActivity.class.getSimpleName() + "-");
		assertFalse(configInfo.isDeviceConfigProvisioned());
		assertEquals("YOUR_GCM_SENDER_ID", new JanskyConfig(mApp).getGcmSenderId());
	}

	/** The table list opens the table's editor, whose edits are written to the table's rows. */
	@Test
	public void tableListOpensTheEditorOfATable() {
		HiddenSettingsActivity activity = open(true);
		// The click fills the tables group with one preference per provider table, as the count
		// below checks.
		click(activity, R.string.key_hidden_dc_tables);
		PreferenceGroup tables = (PreferenceGroup) pref(activity, R.string.key_hidden_dc_tables);
		assertEquals(DcDBInfo.getTables().length, tables.getPreferenceCount());
		Preference janskyConfig = null;
		// Finds the janskyConfig entry by title; if none matches, janskyConfig stays null and the
		// click below throws a NullPointerException.
		for (int i = 0; i < tables.getPreferenceCount(); i++) {
			if ("janskyConfig".contentEquals(tables.getPreference(i).getTitle())) {
				janskyConfig = tables.getPreference(i);
			}
		}
		janskyConfig.getOnPreferenceClickListener().onPreferenceClick(janskyConfig);
		// The click starts an activity; Robolectric records the intent, which names the editor
		// class.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(DCHiddenSettingsActivity.class.getName(), intent.getComponent().getClassName());

		// The editor is built from that intent so it opens the chosen table.
		DCHiddenSettingsActivity editor = Robolectric.buildActivity(DCHiddenSettingsActivity.class, intent).setup().get();
		// Index 1 is the GCM_Sender_ID row of the jansky table.
		Preference sender = editor.getPreferenceScreen().getPreference(1);
		assertEquals("GCM_Sender_ID", sender.getTitle());
		// The change writes straight to the table's row and updates the summary.
		sender.getOnPreferenceChangeListener().onPreferenceChange(sender, "123456789012");
		assertEquals("123456789012", new JanskyConfig(mApp).getGcmSenderId());
		assertEquals("123456789012", sender.getSummary());

		// Started without a table in its intent, the editor finishes itself at once.
		assertTrue(Robolectric.buildActivity(DCHiddenSettingsActivity.class).setup().get().isFinishing());
	}

	private HiddenSettingsActivity open(boolean jansky) {
		shadowOf(mApp.getPackageManager()).setSystemFeature("com.android.ims.feature.jansky", jansky);
		// setup takes the activity through create, start and resume to visible.
		mController = Robolectric.buildActivity(HiddenSettingsActivity.class).setup();
		return mController.get();
	}

	private static Preference pref(HiddenSettingsActivity activity, int key) {
		// Preferences are found by the string behind their key resource.
		return activity.getPreferenceScreen().findPreference(activity.getString(key));
	}

	private static void change(HiddenSettingsActivity activity, int key, Object value) {
		Preference preference = pref(activity, key);
		// Asserts that the listener accepts the value, then idles the main looper for posted work.
		assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
		ShadowLooper.idleMainLooper();
	}

	private static void click(HiddenSettingsActivity activity, int key) {
		Preference preference = pref(activity, key);
		// Calls the click listener directly, as a tap would, then runs the work queued on the main
		// looper.
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog sesDialog(Preference ses) {
		ses.getOnPreferenceClickListener().onPreferenceClick(ses);
		// The click shows the SES dialog; Robolectric keeps the latest dialog shown.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(dialog);
		return dialog;
	}

	private static void chooseSesUrl(Preference ses, int radio, String typed) {
		// Each choice reopens the dialog, so it also starts from the currently stored host.
		AlertDialog dialog = sesDialog(ses);
		((RadioGroup) dialog.findViewById(R.id.ses_url_rg)).check(radio);
		EditText edit = dialog.findViewById(R.id.ses_url_edit);
		// The text box is enabled only for the manual choice; typed is null for the fixed hosts.
		assertEquals(typed != null, edit.isEnabled());
		if (typed != null) {
			edit.setText(typed);
		}
		// The positive button stores the choice; idling then lets the toast and the summary update
		// happen.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Waits for the threads of this name the app started after 'before' to end. */
	private static void join(Set<Thread> before, String name) throws InterruptedException {
		// Each new thread whose name matches gets up to 10 seconds to end; after that the test
		// goes on and its asserts decide.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread) && thread.getName().startsWith(name)) {
				thread.join(10000);
			}
		}
	}
}
