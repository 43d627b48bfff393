/*
 * Sends a JSON string as a request body encoded in UTF-8 with the application/json content type,
 * leaving all other handling to StringContent.
 */
package com.lge.lib.http.client.net.request;

import com.lge.lib.http.client.exception.IllegalArgumentException;
import com.lge.lib.http.client.unit.CharSets;
import com.lge.lib.http.client.unit.MimeType;

/**
 * Http content (JSONContent)
 */
public class JSONContent extends StringContent {
	/**
	 * Constructor
	 * @param content Json string object
	 * @throws IllegalArgumentException - If there is an exception occurs.
	 */
	public JSONContent(String content) throws IllegalArgumentException {
		super(content, CharSets.UTF_8.getCharset(), MimeType.APPLICATION_JSON.toString());
	}
}
