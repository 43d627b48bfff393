/*
 * Produced by HttpClientException.valueOf for any IOException other than a socket timeout, and
 * detected by isNetworkErrorException. The cause is kept.
 */
package com.lge.lib.http.client.exception;

public class NetworkErrorException extends HttpClientException {

    private static final long serialVersionUID = 2848728347596448922L;

    public NetworkErrorException() {
        super();
    }

    public NetworkErrorException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkErrorException(Throwable throwable) {
        super(throwable);
    }

    public NetworkErrorException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
