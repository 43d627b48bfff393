/*
 * The app's one logger: static V/D/I/W/E front over android.util.Log under one fixed tag.
 * Text is formatted only when arguments are given, so a lone text with '%' in it (URLs, raw
 * bodies) is logged as it is; a format that does not fit its arguments is logged raw with the
 * arguments after it; a null text logs as "null". A Throwable given as the last argument is
 * logged with its stack trace.
 */
package com.lge.lib.util.log;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

public final class Logger {
	private static final String TAG = "AppLog";

	private Logger() {
	}

	public static void V(String format, Object... args) {
		Log.v(TAG, getMessage(format, args), getThrowable(args));
	}

	public static void D(String format, Object... args) {
		Log.d(TAG, getMessage(format, args), getThrowable(args));
	}

	public static void I(String format, Object... args) {
		Log.i(TAG, getMessage(format, args), getThrowable(args));
	}

	public static void W(String format, Object... args) {
		Log.w(TAG, getMessage(format, args), getThrowable(args));
	}

	public static void E(String format, Object... args) {
		Log.e(TAG, getMessage(format, args), getThrowable(args));
	}

	public static void E(Throwable throwable) {
		Log.e(TAG, getMessage(throwable), throwable);
	}

	/**
	 * Formats the text with its arguments; with no arguments the text is returned as it is.
	 */
	public static String getMessage(String format, Object... args) {
		if (format == null)
			format = "null";
		if (args == null || args.length == 0)
			return format;
		try {
			return String.format(format, args);
		} catch (IllegalFormatException e) {
			return format + " " + Arrays.toString(args);
		}
	}

	public static String getMessage(Throwable throwable) {
		if (throwable == null)
			return "null";
		return throwable.getClass().getName() + ": " + throwable.getMessage();
	}

	/**
	 * Masks a sensitive value for the log: all but its last 4 characters become '*'.
	 * Values of 4 characters or fewer are masked whole; null stays null.
	 */
	public static String getHiddenString(String text) {
		if (text == null)
			return null;
		int shown = text.length() > 4 ? 4 : 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length() - shown; i++)
			sb.append('*');
		sb.append(text, text.length() - shown, text.length());
		return sb.toString();
	}

	private static Throwable getThrowable(Object[] args) {
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable)
			return (Throwable) args[args.length - 1];
		return null;
	}
}
