/*
 * HTTP header names the library sets or reads; toString gives the name as sent on the wire.
 */
package com.lge.lib.http.client.unit;

public enum HttpHeader {
	CONTENT_TYPE("Content-Type"),
	CONTENT_ENCODING("Content-Encoding"),
	CONTENT_LENGTH("Content-Length"),
	ACCEPT_ENCODING("Accept-Encoding"),
	USER_AGENT("User-Agent"),
	LOCATION("Location");

	private String name;

	private HttpHeader(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
