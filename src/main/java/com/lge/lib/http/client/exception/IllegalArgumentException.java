/*
 * Checked HttpClientException subtype that HttpConnection throws for null or out-of-range
 * arguments. Inside this package and its importers, the name hides
 * java.lang.IllegalArgumentException.
 */
package com.lge.lib.http.client.exception;

public class IllegalArgumentException extends HttpClientException {

    private static final long serialVersionUID = -8062706158517692060L;

    public IllegalArgumentException() {
        super();
    }

    public IllegalArgumentException(String detailMessage) {
        super(detailMessage);
    }

    public IllegalArgumentException(Throwable throwable) {
        super(throwable);
    }

    public IllegalArgumentException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
