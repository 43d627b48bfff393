/*
 * Conversions between epoch milliseconds and date-time text with a given pattern, time zone id
 * and locale. toTimestamp gives -1 for missing or unparsable text.
 */
package com.lge.lib.util;

import com.lge.lib.util.log.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtil {
	public static final String TIMEZONE_GMT = "GMT";

	private DateTimeUtil() {
	}

	public static String toDateTime(long millis, String pattern, String timeZone, Locale locale) {
		return getFormat(pattern, timeZone, locale).format(new Date(millis));
	}

	public static long toTimestamp(String pattern, String text, String timeZone, Locale locale) {
		if (text == null)
			return -1;
		try {
			return getFormat(pattern, timeZone, locale).parse(text).getTime();
		} catch (ParseException e) {
			Logger.E(e);
			return -1;
		}
	}

	private static SimpleDateFormat getFormat(String pattern, String timeZone, Locale locale) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, locale != null ? locale : Locale.US);
		if (timeZone != null)
			format.setTimeZone(TimeZone.getTimeZone(timeZone));
		return format;
	}
}
