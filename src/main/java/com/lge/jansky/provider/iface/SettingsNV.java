/*
 * The settings table: server hosts, values copied from the device config, hidden overrides, the
 * sync state and the IMS registration state, as name/value pairs that outlive a logout.
 */
package com.lge.jansky.provider.iface;

import android.content.Context;

public class SettingsNV extends NameValueDB {

	public SettingsNV(Context context) {
		super(context, "settings");
	}
}
