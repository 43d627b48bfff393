package com.lge.jansky.msgsync.objects;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

public class RcsE164Number {

	/**
	 * The number in E.164 form, or null when it is not a valid number for the country (short
	 * codes included). An empty countryIso stands for the SIM's country.
	 */
	public static String normalizePhoneNumber(Context context, String countryIso, String number) {
		if (TextUtils.isEmpty(number)) {
			return null;
		}

		String iso = countryIso;
		if (TextUtils.isEmpty(iso)) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			iso = (tm != null) ? tm.getSimCountryIso() : null;
		}
		return PhoneNumberUtils.formatNumberToE164(number, (iso == null) ? "" : iso.toUpperCase(Locale.US));
	}
}
