/*
 * The line_info table: per-MSISDN state kept beside the registered lines, namely the friendly
 * name, the IMS registration flag and the in-progress flag of a line (de)activation. Rows are
 * added on the first write for an MSISDN.
 */
package com.lge.jansky.provider.iface;

import android.content.ContentValues;
import android.content.Context;

public class LineInfoDB extends AbstractDB {

	public LineInfoDB(Context context) {
		super(context, "line_info");
	}

	/**
	 * A null MSISDN (a line id without a registered line) names no row, so nothing is written.
	 */
	public void updateProgressState(String msisdn, boolean inProgress) {
		if (msisdn != null) {
			set(msisdn, "in_progress", inProgress);
		}
	}

	public void resetAllProgressState() {
		ContentValues values = new ContentValues();
		values.put("in_progress", false);
		update(values, null, null);
	}

	public void updateRegistrationState(String msisdn, boolean registered) {
		set(msisdn, "registered", registered);
	}

	public void resetAllRegistrationState() {
		ContentValues values = new ContentValues();
		values.put("registered", false);
		update(values, null, null);
	}

	public void updateFriendlyName(String msisdn, String friendlyName) {
		ContentValues values = new ContentValues();
		values.put("msisdn", msisdn);
		values.put("friendly_name", friendlyName);
		insertOrUpdate(values, "msisdn=?", new String[] {msisdn});
	}

	public void removeLineInfo(String msisdn) {
		delete("msisdn=?", new String[] {msisdn});
	}

	public void removeAllLineInfo() {
		reset();
	}

	private void set(String msisdn, String column, boolean value) {
		ContentValues values = new ContentValues();
		values.put("msisdn", msisdn);
		values.put(column, value);
		insertOrUpdate(values, "msisdn=?", new String[] {msisdn});
	}
}
