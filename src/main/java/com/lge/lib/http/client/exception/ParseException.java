/*
 * Checked HttpClientException subtype carrying only a message and/or cause, so any catch block for
 * HttpClientException also receives it.
 */
package com.lge.lib.http.client.exception;

public class ParseException extends HttpClientException {

    private static final long serialVersionUID = 7984841027956170201L;

    public ParseException() {
        super();
    }

    public ParseException(String detailMessage) {
        super(detailMessage);
    }

    public ParseException(Throwable throwable) {
        super(throwable);
    }

    public ParseException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
