/*
 * Wraps an org.json array so that callers in the response package build and read JSON arrays
 * without org.json types, converting this wrapper, JSONObject and raw Java arrays on the way in.
 * Every constructor except the no-arg one fills a fresh inner array, copying other arrays by
 * serializing and reparsing them, so a new wrapper never shares state with its source. Nested
 * wrappers are stored as their org.json values via getOrgJSONArray and getOrgJSONObject, and reads
 * of nested values hand back new copies. Adders return this for chaining.
 */
package com.lge.lib.http.client.net.response;

import com.lge.lib.http.client.util.LibRestClientLog;

import java.lang.reflect.Array;

import org.json.JSONException;

public class JSONArray {

	/**
	 * The single inner array; every constructor sets it and it is never null afterwards.
	 */
	private org.json.JSONArray jsonArr;

	public JSONArray() {

		this.jsonArr = new org.json.JSONArray();
	}

	JSONArray(org.json.JSONArray jsonArr) throws JSONException {

		if (jsonArr == null) {
			LibRestClientLog.W("org.json.JSONArray is null.");
		}

		// A null source gives an empty array; otherwise toString followed by reparsing makes an
		// independent copy, so later changes to the argument do not show here.
		this.jsonArr = (jsonArr == null) ? new org.json.JSONArray() : new org.json.JSONArray(jsonArr.toString());
	}

	public JSONArray(JSONArray jsonArr) throws JSONException {

		if (jsonArr == null) {
			LibRestClientLog.W("JSONArray is null.");
		}

		this.jsonArr = (jsonArr == null) ? new org.json.JSONArray() : new org.json.JSONArray(jsonArr.getOrgJSONArray().toString());
	}

	public JSONArray(Object collection) throws JSONException {

		this.jsonArr = new org.json.JSONArray();

		if (collection == null) {
			LibRestClientLog.W("Object is null.");
			return;
		}

		// Reflection handles primitive arrays too, e.g. new int[]{1, 2} becomes [1,2]; a List or
		// other non-array throws JSONException, while null leaves the array empty.
		if (collection.getClass().isArray()) {

			int arrayLength = Array.getLength(collection);
			for (int i = 0; i < arrayLength; i++) {
				this.jsonArr.put(wrap(Array.get(collection, i)));
			}
		} else {
			throw new JSONException("Not an array type, " + collection.getClass());
		}
	}

	public JSONArray(String json) throws JSONException {

		if (json == null) {
			LibRestClientLog.W("json String is null.");
		}

		this.jsonArr = (json == null) ? new org.json.JSONArray() : new org.json.JSONArray(json);
	}

	public int length() {

		return this.jsonArr.length();
	}

	public boolean optBoolean(int index, boolean defaultValue) {

		return this.jsonArr.optBoolean(index, defaultValue);
	}

	public int optInt(int index, int defaultValue) {

		return this.jsonArr.optInt(index, defaultValue);
	}

	public long optLong(int index, long defaultValue) {

		return this.jsonArr.optLong(index, defaultValue);
	}

	public double optDouble(int index, double defaultValue) {

		return this.jsonArr.optDouble(index, defaultValue);
	}

	public String optString(int index, String defaultValue) {

		return this.jsonArr.optString(index, defaultValue);
	}

	public JSONObject optJSONObject(int index) {

		JSONObject ret = null;

		try {
			// isNull is true for a missing index or a JSON null, giving null. An element that is
			// present but not an object makes optJSONObject return null, which the package
			// constructor turns into an empty JSONObject. Any result is a copy, so editing it does
			// not change this array.
			ret = this.jsonArr.isNull(index) ? null : new JSONObject(this.jsonArr.optJSONObject(index));
		} catch (JSONException e) {
			LibRestClientLog.E(e);
			ret = null;
		}

		return ret;
	}

	public JSONArray optJSONArray(int index) {

		JSONArray ret = null;

		try {
			ret = this.jsonArr.isNull(index) ? null : new JSONArray(this.jsonArr.optJSONArray(index));
		} catch (JSONException e) {
			LibRestClientLog.E(e);
			ret = null;
		}

		return ret;
	}

	public JSONArray put(Object value) {

		// A null value is only logged, so nothing is appended and length stays the same; a raw
		// array whose conversion throws is also skipped after logging.
		if (value == null) {
			LibRestClientLog.W("Object is null.");
		} else if (value.getClass().isArray()) {

			try {
				this.jsonArr.put(new JSONArray(value).getOrgJSONArray());
			} catch (JSONException e) {
				LibRestClientLog.E(e);
			}
		} else if (value instanceof JSONObject) {
			this.jsonArr.put(((JSONObject)value).getOrgJSONObject());
		} else if (value instanceof JSONArray) {
			this.jsonArr.put(((JSONArray)value).getOrgJSONArray());
		} else {
			this.jsonArr.put(value);
		}

		return this;
	}

	public JSONArray put(boolean value) {

		this.jsonArr.put(value);

		return this;
	}

	public JSONArray put(int value) {

		this.jsonArr.put(value);

		return this;
	}

	public JSONArray put(long value) {

		this.jsonArr.put(value);

		return this;
	}

	/**
	 * org.json rejects NaN and infinite doubles with JSONException.
	 */
	public JSONArray put(double value) throws JSONException {

		this.jsonArr.put(value);

		return this;
	}

	public JSONArray put(int index, Object value) throws JSONException {

		// The null check runs before the index check, so put(-1, null) logs instead of throwing.
		// org.json pads with nulls past the end: on a length-2 array, put(4, x) gives length 5
		// with indices 2 and 3 null.
		if (value == null) {

			LibRestClientLog.W("Object is null.");
		} else if (index < 0) {

			throw new JSONException("Array index is out of bounds, " + index);
		} else if (value.getClass().isArray()) {
			this.jsonArr.put(index, new JSONArray(value).getOrgJSONArray());
		} else if (value instanceof JSONObject) {
			this.jsonArr.put(index, ((JSONObject) value).getOrgJSONObject());
		} else if (value instanceof JSONArray) {
			this.jsonArr.put(index, ((JSONArray) value).getOrgJSONArray());
		} else {
			this.jsonArr.put(index, value);
		}

		return this;
	}

	public JSONArray put(int index, int value) throws JSONException {

		if (index < 0) {

			throw new JSONException("Array index is out of bounds, " + index);
		} else {
			this.jsonArr.put(index, value);
		}

		return this;
	}

	public JSONArray put(int index, boolean value) throws JSONException {

		if (index < 0) {

			throw new JSONException("Array index is out of bounds, " + index);
		} else {
			this.jsonArr.put(index, value);
		}

		return this;
	}

	public JSONArray put(int index, long value) throws JSONException {

		if (index < 0) {

			throw new JSONException("Array index is out of bounds, " + index);
		} else {
			this.jsonArr.put(index, value);
		}

		return this;
	}

	public JSONArray put(int index, double value) throws JSONException {

		if (index < 0) {

			throw new JSONException("Array index is out of bounds, " + index);
		} else {
			this.jsonArr.put(index, value);
		}

		return this;
	}

	/**
	 * Returns the live inner array, not a copy, so other wrappers can nest it; changes made
	 * through it change this wrapper.
	 */
	org.json.JSONArray getOrgJSONArray() {

		return this.jsonArr;
	}

	/**
	 * Used per element by the array constructor: wrappers become their org.json values, everything
	 * else goes through org.json.JSONObject.wrap, and null yields null after a log.
	 */
	private Object wrap(Object o) {

		Object ret = null;

		if (o == null) {
			LibRestClientLog.W("Invalid Object");
		} else if (o instanceof JSONArray) {
			ret = ((JSONArray) o).getOrgJSONArray();
		} else if (o instanceof JSONObject) {
			ret = ((JSONObject) o).getOrgJSONObject();
		} else {
			ret = org.json.JSONObject.wrap(o);
		}

		return ret;
	}

	@Override
	public String toString() {

		return this.jsonArr.toString();
	}

	public String toString(int indentFactor) {

		// Preset to the compact form so that a JSONException while indenting still returns usable
		// text.
		String ret = toString();

		try {
			ret = this.jsonArr.toString(indentFactor);
		} catch (JSONException e) {
			LibRestClientLog.E(e);
			ret = toString();
		}

		return ret;
	}
}
