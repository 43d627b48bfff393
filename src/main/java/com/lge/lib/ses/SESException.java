/*
 * Defines the checked exception used across this package, which carries an integer error code next
 * to its message. The int constructor turns a code into fixed display text through toString(int),
 * while the String constructor keeps the caller's text and falls back to code 0. getErrorCode and
 * the public mError field report the code either way. newSESException converts HTTP client library
 * exceptions into the low codes 1 to 4, so callers can branch on a code without knowing that
 * library's types.
 */
package com.lge.lib.ses;

import com.lge.lib.http.client.exception.NetworkTimeoutException;
import com.lge.lib.http.client.exception.ParseException;

public class SESException extends Exception {
	public static final int ERROR_3GPP_AUTH_ONGOING = 1112;
	public static final int ERROR_AKA_AUTH_FAILED = 1006;
	public static final int ERROR_AKA_CHALLENGE = 1003;
	public static final int ERROR_CERT_FAILURE = 1022;
	public static final int ERROR_DEVICE_LOCKED = 1028;
	public static final int ERROR_EPDG_NOT_FOUND = 1021;
	public static final int ERROR_FORBIDDEN_COPY = 1045;
	public static final int ERROR_GENERIC_FAILURE = 0;
	public static final int ERROR_INVALID_CLIENT_REQUEST = 2;
	public static final int ERROR_INVALID_CSR = 1025;
	public static final int ERROR_INVALID_DEVICE_GROUP = 1054;
	public static final int ERROR_INVALID_DEVICE_STATUS = 1029;
	public static final int ERROR_INVALID_IP_AUTH = 1005;
	public static final int ERROR_INVALID_OWNER_ID = 1024;
	public static final int ERROR_INVALID_REQUEST = 1004;
	public static final int ERROR_INVALID_MSISDN = 1070;
	public static final int ERROR_INVALID_SERVER_RESPONSE = 3;
	public static final int ERROR_INVALID_SERVICE_FINGERPRINT = 1041;
	public static final int ERROR_INVALID_SERVICE_INSTANCE_ID = 1053;
	public static final int ERROR_INVALID_SERVICE_NAME = 1046;
	public static final int ERROR_INVALID_TARGET_DEVICE = 1042;
	public static final int ERROR_INVALID_TARGET_USER = 1043;
	public static final int ERROR_MAX_DEVICES_REACHED = 1010;
	public static final int ERROR_MAX_MSISDN_EXCEEDED = 1062;
	public static final int ERROR_MAX_SERVICES_REACHED = 1040;
	public static final int ERROR_MAX_SERVICE_INSTANCE_REACHED = 1044;
	/**
	 * Codes 1 to 4 are the ones newSESException maps HTTP client exceptions to.
	 */
	public static final int ERROR_NETWORK_FAILURE = 1;
	public static final int ERROR_NO_MSISDN = 1060;
	public static final int ERROR_ONGOING_REQUEST = 1500;
	public static final int ERROR_REMOVE_FAILURE = 1023;	
	public static final int ERROR_REMOVE_SERVICE_FAILURE = 1052;
	public static final int ERROR_SERVER_ERROR = 1111;
	public static final int ERROR_SERVICE_INVALID_IMSI = 1047;
	public static final int ERROR_SERVICE_NOT_ENTITLED = 1048;
	public static final int ERROR_SERVICE_NO_PERMISSION = 1049;
	public static final int ERROR_SERVICE_PARAMS_FAILURE = 1050;
	public static final int ERROR_TIMEOUT = 4;
	public static final int ERROR_UNAUTHORIZED = 10;
	/**
	 * ERROR_GENERIC_FAILURE and ERROR_UNKNOWN_CODE share the value 0, so toString reports either
	 * one as "Generic Failure" and getErrorCode cannot tell them apart.
	 */
	public static final int ERROR_UNKNOWN_CODE = 0;
	public static final int ERROR_UNKNOWN_DEVICE = 1020;
	public static final int ERROR_UNSUPPORTED_OPERATION = 9999;	
	public static final int ERROR_ERROR_IN_MSISDN_CREATION = 1061;	

	/**
	 * Both constructors assign this again, so the initial value never survives construction.
	 */
	public int mError = ERROR_GENERIC_FAILURE;

	/**
	 * Stores the raw code even when toString has no case for it: new SESException(1006) has the
	 * message "Aka Auth Failed" and code 1006, while new SESException(7) has the message "Unknown
	 * Error" but still reports code 7.
	 */
	public SESException(int error) {
		// The label has to come from a static method because super(...) runs before any instance
		// state exists.
		super(toString(error));
		mError = error;
	}

	/**
	 * Keeps the caller's text as the message and always reports ERROR_GENERIC_FAILURE, so by code
	 * alone these look the same as new SESException(0).
	 */
	public SESException(String message) {
		super(message);
		mError = ERROR_GENERIC_FAILURE;
	}

	public int getErrorCode() {
		return mError;
	}

	/**
	 * Static overload, so Throwable.toString() is not replaced. Every constant above has a case,
	 * and any other value, negative or unknown, falls to "Unknown Error" rather than throwing.
	 */
	public static String toString(int error) {
		switch (error) {
		case ERROR_GENERIC_FAILURE:
			return "Generic Failure";

		case ERROR_NETWORK_FAILURE:
			return "Network Failure";

		case ERROR_INVALID_REQUEST:
			return "Invalid Request";

		case ERROR_EPDG_NOT_FOUND:
			return "Epdg Not Found";

		case ERROR_INVALID_CLIENT_REQUEST:
			return "Invalid Client Request";

		case ERROR_INVALID_SERVER_RESPONSE:
			return "Invalid Server Response";

		case ERROR_TIMEOUT:
			return "Timeout";

		case ERROR_INVALID_IP_AUTH:
			return "Invalid IP Auth";

		case ERROR_AKA_AUTH_FAILED:
			return "Aka Auth Failed";

		case ERROR_UNKNOWN_DEVICE:
			return "Unknown Device";

		case ERROR_CERT_FAILURE:
			return "Cert Failure";

		case ERROR_MAX_DEVICES_REACHED:
			return "Max Devices Reached";

		case ERROR_INVALID_OWNER_ID:
			return "Invalid Owner Id";

		case ERROR_INVALID_CSR:
			return "Invalid CSR";

		case ERROR_REMOVE_FAILURE:
			return "Remove Failure";

		case ERROR_ERROR_IN_MSISDN_CREATION:
			return "Error In Msisdn Creation";
			
		case ERROR_MAX_MSISDN_EXCEEDED:
			return "Max Msisdn Exceeded";

		case ERROR_MAX_SERVICES_REACHED:
			return "Max Services Reached";

		case ERROR_INVALID_SERVICE_NAME:
			return "Invalid Service Name";

		case ERROR_SERVICE_INVALID_IMSI:
			return "Service Invalid IMSI";

		case ERROR_SERVICE_NOT_ENTITLED:
			return "Service Not Entitled";

		case ERROR_SERVICE_NO_PERMISSION:
			return "Service No Permission";

		case ERROR_SERVICE_PARAMS_FAILURE:
			return "Service Params Failure";

		case ERROR_INVALID_SERVICE_FINGERPRINT:
			return "Invalid Service Fingerprint";

		case ERROR_NO_MSISDN:
			return "No Msisdn";

			case ERROR_UNSUPPORTED_OPERATION:
			return "Unsupported Opreation";

		case ERROR_INVALID_MSISDN:
			return "Invalid Msisdn";

		case ERROR_INVALID_TARGET_DEVICE:
			return "Invalid Target Device";

		case ERROR_INVALID_TARGET_USER:
			return "Invalid Target User";

		case ERROR_MAX_SERVICE_INSTANCE_REACHED:
			return "Max Service Instance Reached";

		case ERROR_AKA_CHALLENGE:
			return "Aka Challenge";

		case ERROR_FORBIDDEN_COPY:
			return "Forbidden Copy";

		case ERROR_ONGOING_REQUEST:
			return "Ongoing Request";

		case ERROR_REMOVE_SERVICE_FAILURE:
			return "Remove Service Failure";

		case ERROR_INVALID_SERVICE_INSTANCE_ID:
			return "Invalid Service Instance Id";

		case ERROR_INVALID_DEVICE_GROUP:
			return "Invalid Device Group";

		case ERROR_SERVER_ERROR:
			return "Server Error";

		case ERROR_3GPP_AUTH_ONGOING:
			return "3gpp Auth Ongoing";
			
		case ERROR_UNAUTHORIZED:
			return "Unauthorized";
			
		case ERROR_DEVICE_LOCKED:
			return "Device Locked";
			
		case ERROR_INVALID_DEVICE_STATUS:
			return "Invalid Device Status";	
			
		default:
			return "Unknown Error";
		}
	}

	/**
	 * Only the type of e is inspected. Its message is not copied into the result, and no cause is
	 * set.
	 */
	public static SESException newSESException(Exception e) {
		if (e instanceof NetworkTimeoutException) {
			return new SESException(ERROR_TIMEOUT);
		}

		// Fully qualified because the simple name would resolve to the implicitly imported
		// java.lang.IllegalArgumentException, which is a different class.
		if (e instanceof com.lge.lib.http.client.exception.IllegalArgumentException) {
			return new SESException(ERROR_INVALID_CLIENT_REQUEST);
		}

		if (e instanceof ParseException) {
			return new SESException(ERROR_INVALID_SERVER_RESPONSE);
		}

		// Every exception not matched above ends here, and so does a null e, because instanceof is
		// false for null.
		return new SESException(ERROR_NETWORK_FAILURE);
	}
}
