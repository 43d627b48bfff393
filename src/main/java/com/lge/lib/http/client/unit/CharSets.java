/*
 * Names three charsets and resolves each to a java.nio Charset once, when the enum is first
 * loaded; getName and getCharset hand that resolved object back.
 */
package com.lge.lib.http.client.unit;

import com.lge.lib.http.client.util.LibRestClientLog;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;

/**
 * @interface CharSets
 * charset
 *
 */
public enum CharSets {
	/**
	 * UTF-8
	 */
	UTF_8("UTF-8"),

	/**
	 * ASCII
	 */
	ASCII("US-ASCII"),

	/**
	 * ISO-8859-1
	 */
	ISO_8859_1("ISO-8859-1");

	private Charset charSet;

	private CharSets(String cSet) {
		try {
			charSet = (cSet != null) ? Charset.forName(cSet) : Charset.defaultCharset();
		}
		catch (IllegalCharsetNameException | UnsupportedCharsetException e) {
			// An unknown or malformed name is logged and replaced by the platform default, so
			// loading the enum never fails on a bad name.
			LibRestClientLog.E(e);
			charSet = Charset.defaultCharset();
		}
	}

	/**
	 * get charset string
	 * @return
	 */
	public String getName() {
		return this.charSet.name();
	}

	/**
	 *  get charset
	 * @return
	 */
	public Charset getCharset() {
		return this.charSet;
	}
}
