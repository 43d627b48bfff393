/*
 * MIME types the library sends; toString gives the type string as written in Content-Type,
 * without parameters (callers append a boundary or test with startsWith).
 */
package com.lge.lib.http.client.unit;

public enum MimeType {
	TEXT_PLAIN("text/plain"),
	APPLICATION_JSON("application/json"),
	APPLICATION_XML("application/xml"),
	APPLICATION_SOAP_XML("application/soap+xml"),
	APPLICATION_FORM_URLENCODED("application/x-www-form-urlencoded"),
	APPLICATION_OCTET_STREAM("application/octet-stream"),
	MULTIPART_FORM_DATA("multipart/form-data");

	private String type;

	private MimeType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type;
	}
}
