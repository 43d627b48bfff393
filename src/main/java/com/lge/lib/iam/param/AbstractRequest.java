/*
 * Builds the header and body maps for an outgoing request. getHeader and getData first call the
 * subclass's checkValues, then hand a fresh insertion-ordered map to setHeader or setData for the
 * subclass to fill.
 */
package com.lge.lib.iam.param;

import com.lge.lib.iam.IAMException;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractRequest {
	
	public String mAuthorization = null;

	
	public abstract boolean setHeader(Map<String, Object> map);
	public abstract boolean setData(Map<String, Object> map);
	public abstract boolean checkValues();
	
	public Map<String, Object> getHeader() throws IAMException {
		// if data integrity failed
		if (!checkValues()) {
			// Code 2 marks a failed field check, and both getters throw it before any map is
			// built.
			throw new IAMException(IAMException.ERROR_INVALID_CLIENT_REQUEST);
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		
		if (mAuthorization != null)
		    map.put("authorization", mAuthorization);
		
		setHeader(map);
		return map;
	}
	
	public Map<String, Object> getData() throws IAMException {
		// if data integrity failed
		if (!checkValues()) {
			throw new IAMException(IAMException.ERROR_INVALID_CLIENT_REQUEST);
		}
		
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		
		// A false from setData means the request has no body, so the caller gets null rather than
		// an empty map.
		return (setData(map)) ? map : null;
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("authorization: " + mAuthorization + "\n");
		return sb.toString();
	}
}
