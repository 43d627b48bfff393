/*
 * Turns JSON-array text such as ["a","b"] into "a,b"; any other text (or null) is returned as it
 * is.
 */
package com.lge.lib.util;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonUtil {
	private JsonUtil() {
	}

	public static String formatCsvIfArray(String text) {
		if (text == null || !text.trim().startsWith("["))
			return text;
		try {
			JSONArray array = new JSONArray(text);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < array.length(); i++) {
				if (i > 0)
					sb.append(',');
				sb.append(array.optString(i));
			}
			return sb.toString();
		} catch (JSONException e) {
			return text;
		}
	}
}
