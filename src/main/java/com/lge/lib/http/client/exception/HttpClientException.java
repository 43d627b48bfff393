/*
 * Root checked exception of the HTTP client, with helpers that sort I/O failures into subtypes.
 * valueOf maps a SocketTimeoutException to NetworkTimeoutException and any other IOException to
 * NetworkErrorException, keeping the original as the cause. A null input gives a bare
 * HttpClientException. The two is-checks return false for null or for any other subtype.
 */
package com.lge.lib.http.client.exception;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class HttpClientException extends Exception {

    private static final long serialVersionUID = -3463936909670855610L;

    public HttpClientException() {
        super();
    }

    public HttpClientException(String detailMessage) {
        super(detailMessage);
    }

    public HttpClientException(Throwable throwable) {
        // A null cause gives a null message rather than the text "null"; otherwise the message is
        // the cause's toString().
        super(throwable == null ? null : throwable.toString(), throwable);
    }

    public HttpClientException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public static HttpClientException valueOf(IOException exception) {
        if (exception == null) {
            return new HttpClientException();
        }
        if (exception instanceof SocketTimeoutException) {
            return new NetworkTimeoutException(exception);
        } else {
            // IOException : (HttpRetryException, SocketException)
            return new NetworkErrorException(exception);
        }
    }

    public static boolean isSocketTimeoutException(HttpClientException e) {
        if (e != null && e instanceof NetworkTimeoutException) {
            return true;
        }
        return false;
    }

    public static boolean isNetworkErrorException(HttpClientException e) {
        if (e != null && e instanceof NetworkErrorException) {
            return true;
        }
        return false;
    }
}
