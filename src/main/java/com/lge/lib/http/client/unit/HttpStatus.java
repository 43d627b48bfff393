/*
 * HTTP status helpers. UNDEFINED (-1) stands for "no status", the value HttpURLConnection gives
 * when no valid code could be read; isSuccessful is true for any 2xx code.
 */
package com.lge.lib.http.client.unit;

public enum HttpStatus {
	UNDEFINED(-1);

	private int code;

	private HttpStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static boolean isSuccessful(int code) {
		return (code / 100) == 2;
	}
}
