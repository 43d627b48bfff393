/*
 * Turns a map of form fields into an application/x-www-form-urlencoded string and stores it as
 * UTF-8 string content. Pairs are URL-encoded with URLEncoder and joined as key=value with "&".
 * The text is built once at construction. The map is not read again.
 */
package com.lge.lib.http.client.net.request;

import com.lge.lib.http.client.unit.CharSets;
import com.lge.lib.http.client.unit.MimeType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Set;

/**
 * The content object for url-encoded-form data.
 */

public class UrlEncodedFormContent extends StringContent{

	/**
	 * Creates url-encoded-form content.
	 * The default charset is UTF-8. The default Content-Type is application/x-www-form-urlencoded.
	 * @param urlEncodedForm Map object of url-encoded-form contents
	 * @throws IllegalArgumentException on invalid arguments
	 * @throws UnsupportedEncodingException If defined charset is invalid
	 */
	public UrlEncodedFormContent(Map<String, Object> urlEncodedForm) throws com.lge.lib.http.client.exception.IllegalArgumentException, UnsupportedEncodingException {
		// The form text must be built in a static helper because it has to be computed before the
		// super call.
		super(getUrlEncodedFormat(urlEncodedForm, CharSets.UTF_8.getCharset()), CharSets.UTF_8.getCharset(), MimeType.APPLICATION_FORM_URLENCODED.toString());
	}
	
	private static String getUrlEncodedFormat(Map<String, Object> urlEncodedForm, Charset charset) throws UnsupportedEncodingException, com.lge.lib.http.client.exception.IllegalArgumentException {
		
		if (urlEncodedForm == null) {
			throw new com.lge.lib.http.client.exception.IllegalArgumentException("Invalid encodedForm");
		}
		
		StringBuffer contents = new StringBuffer();

		String cSet;
		
		if (charset == null) {
			// Fallback only. The constructor always passes UTF-8.
			cSet = CharSets.UTF_8.toString();
		} else {
			cSet = charset.name();
		}
		
		Set<String> keySet = urlEncodedForm.keySet();
		for (String key : keySet) {
			String encodedKey = URLEncoder.encode(key, cSet);
			// Values go through String.valueOf, so a null value becomes the text "null" and a
			// number 1 becomes "1".
			String encodedValue = URLEncoder.encode(String.valueOf(urlEncodedForm.get(key)), cSet);
			if (encodedKey == null || encodedValue == null) {
				continue;
			}
			
			// "&" goes before every pair except the first. Example: {"a":"x y","b":1} gives
			// "a=x+y&b=1", with pair order following the map's key-set order. An empty map gives
			// an empty string.
			if (contents.length() > 0) {
				contents.append("&");
			}
			contents.append(encodedKey);
			contents.append("=");
			contents.append(encodedValue);
		}
		
		return contents.toString();
	}
}
