/*
 * Wraps an org.json object with the same conventions as JSONArray in this package: construction
 * from another wrapper, an org.json object or a JSON string copies by serializing and reparsing, a
 * null source yields an empty object, and nested JSONArray, JSONObject and raw Java array values
 * are stored as their org.json forms. Getters take a key and a default and never throw. Putters
 * log and rethrow org.json's JSONException and return this for chaining. Iteration walks the inner
 * object's key names.
 */
package com.lge.lib.http.client.net.response;

import com.lge.lib.http.client.util.LibRestClientLog;

import java.util.Iterator;

import org.json.JSONException;

public final class JSONObject implements Iterable<String> {

	/**
	 * The inner object; every constructor replaces the initial null with a non-null instance
	 * before returning.
	 */
	private org.json.JSONObject jsonObj;

	public JSONObject() {

		this.jsonObj = null;
		this.jsonObj = new org.json.JSONObject();
	}

	public JSONObject(JSONObject jsonObj) throws JSONException {

		this.jsonObj = null;

		if (jsonObj == null) {
			LibRestClientLog.W("JSONObject is null.");
		}

		this.jsonObj = (jsonObj == null) ? new org.json.JSONObject() : new org.json.JSONObject(jsonObj.getOrgJSONObject().toString());
	}

	public JSONObject(String json) throws JSONException {

		this.jsonObj = null;

		if (json == null) {
			LibRestClientLog.W("json String is null.");
		}

		this.jsonObj = (json == null) ? new org.json.JSONObject() : new org.json.JSONObject(json);
	}

	public JSONObject(String name, JSONArray value) throws JSONException {

		this.jsonObj = null;
		this.jsonObj = new org.json.JSONObject();

		try {
			// A null value makes org.json drop the key, so new JSONObject("a", (JSONArray) null)
			// is empty; a null name throws, which is logged and rethrown.
			this.jsonObj.put(name, (value != null) ? value.getOrgJSONArray() : null);
		} catch (JSONException e) {
			LibRestClientLog.E(e);
			throw e;
		}
	}

	public JSONObject(String name, JSONObject value) throws JSONException {

		this.jsonObj = null;
		this.jsonObj = new org.json.JSONObject();

		try {

			this.jsonObj.put(name, (value != null) ? value.getOrgJSONObject() : null);
		} catch (JSONException e) {
			LibRestClientLog.E(e);
			throw e;
		}
	}

	public JSONObject(String name, Object value) throws JSONException {

		this.jsonObj = null;
		this.jsonObj = new org.json.JSONObject();

		try {
			// Raw arrays, primitive ones included, go through the JSONArray array constructor, so
			// new JSONObject("ids", new int[]{1, 2}) gives {"ids":[1,2]}; other values reach
			// org.json unchanged.
			if (value != null && value.getClass().isArray()) {
				this.jsonObj.put(name, new JSONArray(value).getOrgJSONArray());
			} else if (value != null && value instanceof JSONArray) {
				this.jsonObj.put(name, ((JSONArray)value).getOrgJSONArray());
			} else if (value != null && value instanceof JSONObject) {
				this.jsonObj.put(name, ((JSONObject)value).getOrgJSONObject());
			} else {
				this.jsonObj.put(name, value);
			}
		} catch (JSONException e) {
			LibRestClientLog.E(e);
			throw e;
		}

	}

	JSONObject(org.json.JSONObject jsonObj) throws JSONException {

		this.jsonObj = null;

		if (jsonObj == null) {
			LibRestClientLog.W("org.json.JSONObject is null.");
		}

		this.jsonObj = (jsonObj == null) ? new org.json.JSONObject() : new org.json.JSONObject(jsonObj.toString());
	}

	public JSONObject optJSONObject(String name) {

		JSONObject ret = null;
		try {
			// A missing key or JSON null gives null. A key whose value is not an object gives an
			// empty JSONObject, because optJSONObject returns null and the package constructor
			// maps that to empty. The result is a copy.
			ret = this.jsonObj.isNull(name) ? null : new JSONObject(this.jsonObj.optJSONObject(name));
		} catch (JSONException e) {
			LibRestClientLog.E(e);
			ret = null;
		}

		return ret;
	}

	public JSONArray optJSONArray(String name) {

		JSONArray ret = null;
		try {
			ret = this.jsonObj.isNull(name) ? null : new JSONArray(this.jsonObj.optJSONArray(name));
		} catch (JSONException e) {
			LibRestClientLog.E(e);
			ret = null;
		}

		return ret;
	}

	public int optInt(String name, int defaultValue) {

		int ret = defaultValue;

		// A null name returns the default after a log instead of reaching org.json; the typed
		// getters below follow the same rule.
		if (name == null) {
			LibRestClientLog.W("Invalid name");
		} else {
			ret = this.jsonObj.optInt(name, defaultValue);
		}

		return ret;
	}

	public long optLong(String name, long defaultValue) {

		long ret = defaultValue;

		if (name == null) {
			LibRestClientLog.W("Invalid name");
		} else {
			ret = this.jsonObj.optLong(name, defaultValue);
		}

		return ret;
	}

	public double optDouble(String name, double defaultValue) {

		double ret = defaultValue;

		if (name == null) {
			LibRestClientLog.W("Invalid name");
		} else {
			ret = this.jsonObj.optDouble(name, defaultValue);
		}

		return ret;
	}

	public boolean optBoolean(String name, boolean defaultValue) {

		boolean ret = defaultValue;

		if (name == null) {
			LibRestClientLog.W("Invalid name");
		} else {
			ret = this.jsonObj.optBoolean(name, defaultValue);
		}

		return ret;
	}

	public String optString(String name, String defaultValue) {

		String ret = defaultValue;

		if (name == null) {
			LibRestClientLog.W("Invalid name");
		} else {
			ret = this.jsonObj.optString(name, defaultValue);
		}

		return ret;
	}

	public int length() {

		return this.jsonObj.length();
	}

	public boolean has(String name) {

		// A null name counts as absent rather than being passed to org.json.
		boolean ret = false;

		if (name == null) {
			ret = false;
		} else {
			ret = this.jsonObj.has(name);
		}

		return ret;
	}

	public JSONObject put(String name, Object value) throws JSONException {

		try {
			if (value != null && value.getClass().isArray()) {
				this.jsonObj.put(name, new JSONArray(value).getOrgJSONArray());
			} else if (value != null && value instanceof JSONObject) {
				this.jsonObj.put(name, ((JSONObject)value).getOrgJSONObject());
			} else if (value != null && value instanceof JSONArray) {
				this.jsonObj.put(name, ((JSONArray)value).getOrgJSONArray());
			} else {
				// This branch also takes null, which removes the key rather than storing a JSON
				// null.
				this.jsonObj.put(name, value);
			}
		} catch (JSONException e) {
			LibRestClientLog.E(e);
			throw e;
		}

		return this;
	}

	public JSONObject put(String name, int value) throws JSONException {

		this.jsonObj.put(name, value);

		return this;
	}

	public JSONObject put(String name, long value) throws JSONException {

		this.jsonObj.put(name, value);

		return this;
	}

	public JSONObject put(String name, double value) throws JSONException {

		this.jsonObj.put(name, value);

		return this;
	}

	public JSONObject put(String name, boolean value) throws JSONException {

		this.jsonObj.put(name, value);

		return this;
	}

	/**
	 * Returns the live inner object so that JSONArray and other JSONObject instances can nest it;
	 * writes through it change this wrapper.
	 */
	org.json.JSONObject getOrgJSONObject() {

		return this.jsonObj;
	}

	@Override
	public String toString() {

		return this.jsonObj.toString();
	}

	public String toString(int indentFactor) {

		// The compact form is computed first so that it can stand in if indenting fails.
		String ret = this.jsonObj.toString();

		try {
			ret = this.jsonObj.toString(indentFactor);
		} catch (JSONException e) {
			LibRestClientLog.E(e);
			ret = this.jsonObj.toString();
		}

		return ret;
	}

	@Override
	public Iterator<String> iterator() {

		// Each call returns a new iterator over the inner object's keys, in whatever order
		// org.json keeps them.
		return this.jsonObj.keys();
	}
}
