/*
 * Fills a response object from a parsed JSON reply through load, which runs the subclass's
 * setValues and then its checkValues, and returns the same instance.
 */
package com.lge.lib.iam.param;

import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.iam.IAMException;
import com.lge.lib.util.log.Logger;

public abstract class AbstractResponse {
	
	public abstract boolean setValues(JSONObject object);
	
	public abstract boolean checkValues();
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		return sb.toString();
	}
	
	public AbstractResponse load(JSONObject jsObject) throws IAMException {
		try {
			if (jsObject == null) throw new Exception("Invalid argument");
			
			if (!setValues(jsObject)) throw new Exception("Failed to set values");
			
			if (!checkValues()) throw new Exception("Invalid values");
			
			return this;
		} catch (Exception e) {
			Logger.E(e);
			// Every failure becomes the same IAMException code 3, so callers can't tell the causes
			// apart. The causes are a null reply, a false from setValues, and a false from
			// checkValues.
			throw new IAMException(IAMException.ERROR_INVALID_SERVER_RESPONSE);
		}
	}
}
