/*
 * Checked exception for IAM operations that carries one of five int codes in mError. The message
 * always comes from toString(int) when a code is given, and toIAMException maps the HTTP library's
 * exceptions onto those codes for IAMClient.
 */
package com.lge.lib.iam;

import com.lge.lib.http.client.exception.NetworkTimeoutException;
import com.lge.lib.http.client.exception.ParseException;

/**
 * @class IAMException : IAM operation exceptions
 *
 */
@SuppressWarnings("serial")
public class IAMException extends Exception {

	/**
	 * Generic Failure
	 */
	public static final int ERROR_GENERIC_FAILURE = 0x0;

	/**
	 * Network Failure
	 */
	public static final int ERROR_NETWORK_FAILURE = 0x01;

	/**
	 * Invalid Client Request
	 */
	public static final int ERROR_INVALID_CLIENT_REQUEST = 0x02;

	/**
	 * Invalid Server Response
	 */
	public static final int ERROR_INVALID_SERVER_RESPONSE = 0x03;

	/**
	 * Timeout
	 */
	public static final int ERROR_TIMEOUT = 0x04;

	/**
	 * Holds the error code; it is public and can be read directly by callers.
	 */
	public int mError = 0;

	/**
	 * Constructor
	 * @param errorCode
	 */
	public IAMException (int errorCode) {

		// The message is derived from the code, e.g. ERROR_TIMEOUT (0x04) gives "Timeout".
		super(toString(errorCode));
		this.mError = errorCode;
	}

	/**
	 * Constructor
	 * @param msg
	 */
	public IAMException (String msg) {

		super(msg);
		// A free-text message always carries ERROR_GENERIC_FAILURE.
		this.mError = ERROR_GENERIC_FAILURE;
	}

	/**
	 * Makes new Message by error code
	 * @param errorCode
	 * @return
	 */
	public static String toString(int errorCode) {

		// Static overload taking a code, not an override of Object.toString; any code outside 0 to
		// 4 gives "Unknown Error".
		switch(errorCode) {
			case ERROR_GENERIC_FAILURE:
				return "Generic Failure";
			case ERROR_NETWORK_FAILURE:
				return "Network Failure";
			case ERROR_INVALID_CLIENT_REQUEST:
				return "Invalid Client Request";
			case ERROR_INVALID_SERVER_RESPONSE:
				return "Invalid Server Response";
			case ERROR_TIMEOUT:
				return "Timeout";
			default:
				return "Unknown Error";
		}
	}

	/**
	 * Makes a new IAMException by exceptions
	 * @param e
	 * @return
	 */
	public static IAMException toIAMException(Exception e) {

		/*
		 * IAMException -> itself, keeping its code
		 */
		if(e instanceof IAMException) {
			return (IAMException) e;
		}
		/*
		 * NetworkTimeoutException -> Timeout
		 */
		else if(e instanceof NetworkTimeoutException) {
			return new IAMException(ERROR_TIMEOUT);

		}
		/*
		 * IllegalArgumentException -> Invalid Client Request
		 */
		else if(e instanceof com.lge.lib.http.client.exception.IllegalArgumentException) {
			// This is the HTTP library's IllegalArgumentException, named in full;
			// java.lang.IllegalArgumentException does not match here.
			return new IAMException(ERROR_INVALID_CLIENT_REQUEST);
		}
		/*
		 *  ParseException -> Invalid Server Response
		 */
		else if (e instanceof ParseException) {
			return new IAMException(ERROR_INVALID_SERVER_RESPONSE);
		}
		else {
			// Any exception type not matched above is reported as ERROR_NETWORK_FAILURE.
			return new IAMException(ERROR_NETWORK_FAILURE);
		}
	}
}
