/*
 * Carries one of the numeric codes below together with a readable message, and converts HTTP
 * client exceptions into those codes. toErrorCode maps a caught exception to a bare code, and
 * toNMSException maps it to a full exception. Both use the same order of instanceof checks.
 */
package com.lge.lib.nms;

import com.lge.lib.http.client.exception.HttpClientException;
import com.lge.lib.http.client.exception.NetworkErrorException;
import com.lge.lib.http.client.exception.NetworkTimeoutException;
import com.lge.lib.http.client.exception.ParseException;

public class NMSException extends Exception
{
    // error codes
    public final static int ERROR_SUCCESS        = 1;
    public final static int ERROR_INTERNAL_ERROR = 2;
    public final static int ERROR_NETWORK_FAILURE = 3;
    public final static int ERROR_SERVER_ERROR   = 4;
    public final static int ERROR_INVALID_REQUEST = 5;
    public final static int ERROR_BINDING_FAILURE = 6;
    public final static int ERROR_TOKEN_EXPIRED   = 7;
    public final static int ERROR_GENERIC_ERROR = 9;
    
    /**
     * Codes 10 to 14 sit apart from the error codes. toString has no case for them, nor for 1, 6
     * or 7, so all of these read "Unknown Error".
     */
    public static final int RESPONSE_REDIRECT = 10;
    public static final int RESPONSE_NO_ACTION = 11;
    public static final int RESPONSE_DISPLAY_ERROR = 12;
    // re-authentication required
    public static final int RESPONSE_RE_AUTHENICATE = 13;
    public static final int RESPONSE_RETRY_ONCE = 14;
	
    /**
     * Holds the code given to the int constructor, or ERROR_GENERIC_ERROR for the message
     * constructor, so it is never 0 after construction.
     */
    public int mError = 0;
    
    public NMSException(int errorCodeResponse)
    {
        // The message comes from toString: new NMSException(5) reads "Invalid Client Request", and
        // mError is 5.
        super(toString(errorCodeResponse));
        mError = errorCodeResponse;
    }

    public NMSException(String extraMessage)
    {
        super(extraMessage);
        // A message-only exception always counts as generic, whatever its text says.
        mError = ERROR_GENERIC_ERROR;
    }

    // maps an error code to its message
    public static String toString(int error)
    {
        String codeString;
        switch (error)
        {
            case ERROR_GENERIC_ERROR:
                codeString = "Generic Failure";
                break;
            case ERROR_NETWORK_FAILURE:
                codeString = "Network Failure";
                break;
            case ERROR_INTERNAL_ERROR:
                codeString = "Internal Error";
                break;
            case ERROR_INVALID_REQUEST:
                codeString = "Invalid Client Request";
                break;
            case ERROR_SERVER_ERROR:
                codeString = "Invalid Server Response";
                break;

            default:
                codeString = "Unknown Error";
                break;
        }
        return codeString;
    }

    // To convert generic network exceptions to NMS specific error codes
    public static int toErrorCode(Exception e)
    {
        // Timeout and network errors both collapse to ERROR_NETWORK_FAILURE. The fully qualified
        // IllegalArgumentException is the HTTP client's own type, not java.lang's. Anything
        // unlisted, including null, gets ERROR_GENERIC_ERROR.
        if (e instanceof NetworkTimeoutException)
            return ERROR_NETWORK_FAILURE;
        else if (e instanceof NetworkErrorException)
            return ERROR_NETWORK_FAILURE;
        else if (e instanceof com.lge.lib.http.client.exception.IllegalArgumentException)
            return ERROR_INVALID_REQUEST;
        else if (e instanceof ParseException)
            return ERROR_SERVER_ERROR;

        return ERROR_GENERIC_ERROR;
    }

    public static NMSException toNMSException(Exception e)
    {
        if (e instanceof NetworkTimeoutException)
            return new NMSException(ERROR_NETWORK_FAILURE);
        else if (e instanceof NetworkErrorException) {
            return new NMSException(ERROR_NETWORK_FAILURE);
        } else if (e instanceof com.lge.lib.http.client.exception.IllegalArgumentException) {
            return new NMSException(ERROR_INVALID_REQUEST);
        } else if (e instanceof ParseException) {
            return new NMSException(ERROR_SERVER_ERROR);
        } else if (e instanceof HttpClientException) {
            // Other HttpClientException types keep their own message but get the generic code, the
            // same as the fallback below.
            return new NMSException(e.getMessage());
        }
        
        return new NMSException(e.getMessage());
    }
}
