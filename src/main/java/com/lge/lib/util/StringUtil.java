/*
 * Static string helpers: empty test, literal split, Base64, formatting, case with a default,
 * phone-number display form, URL encoding, and the Blowfish/MD5 pair used to wrap tokens.
 * Blowfish: Cipher "Blowfish" in the provider's default mode and padding, key = UTF-8 bytes of the
 * key text, UTF-8 plain text, Base64 NO_WRAP cipher text; decodeBlowfish is its exact inverse.
 * hashMD5 gives the digest of the UTF-8 bytes as 32 lowercase hex digits.
 */
package com.lge.lib.util;

import android.telephony.PhoneNumberUtils;
import android.util.Base64;

import com.lge.lib.util.log.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class StringUtil {
	private StringUtil() {
	}

	public static boolean empty(CharSequence text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Splits on the literal delimiter (no regex); each piece is trimmed and empty pieces are dropped.
	 * The result is an ArrayList.
	 */
	public static List<String> split(String text, String delim) {
		ArrayList<String> list = new ArrayList<>();
		if (text == null)
			return list;
		for (String piece : text.split(Pattern.quote(delim))) {
			piece = piece.trim();
			if (!piece.isEmpty())
				list.add(piece);
		}
		return list;
	}

	public static String encodeBase64(String text, int flags) {
		if (text == null)
			return null;
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), flags);
	}

	public static String decodeBase64(String text, int flags) {
		if (text == null)
			return null;
		return new String(Base64.decode(text, flags), StandardCharsets.UTF_8);
	}

	public static String format(String format, Object... args) {
		return String.format(format, args);
	}

	public static String toPhoneNumberFormatted(String msisdn) {
		if (empty(msisdn))
			return msisdn;
		String formatted = PhoneNumberUtils.formatNumber(msisdn, Locale.getDefault().getCountry());
		return formatted != null ? formatted : msisdn;
	}

	public static String toUpperCase(String text, String defaultValue) {
		return text != null ? text.toUpperCase(Locale.US) : defaultValue;
	}

	public static String toLower(String text, String defaultValue) {
		return text != null ? text.toLowerCase(Locale.US) : defaultValue;
	}

	public static String encodeURL(String text) {
		if (text == null)
			return null;
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Logger.E(e);
			return text;
		}
	}

	/**
	 * Blowfish-encrypts the text with the key; returns Base64 (NO_WRAP), or null on failure.
	 */
	public static String encodeBlowfish(String text, String key) {
		if (text == null || empty(key))
			return null;
		try {
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
			return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			Logger.E(e);
		}
		return null;
	}

	/**
	 * Inverse of encodeBlowfish. Empty input gives ""; a bad input or key gives null.
	 */
	public static String decodeBlowfish(String text, String key) {
		if (empty(text))
			return "";
		if (empty(key))
			return null;
		try {
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish"));
			return new String(cipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			Logger.E(e);
		}
		return null;
	}

	public static String hashMD5(String text) {
		if (text == null)
			return null;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (GeneralSecurityException e) {
			Logger.E(e);
		}
		return null;
	}
}
