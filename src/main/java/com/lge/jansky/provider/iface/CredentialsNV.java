/*
 * The credentials table: AKA and OAuth tokens, the SIM's MSISDN and the user's e-mail, as
 * name/value pairs wiped at logout by reset().
 */
package com.lge.jansky.provider.iface;

import android.content.Context;

public class CredentialsNV extends NameValueDB {

	public CredentialsNV(Context context) {
		super(context, "credentials");
	}
}
