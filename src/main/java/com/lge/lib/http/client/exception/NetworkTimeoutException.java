/*
 * Produced by HttpClientException.valueOf when the IOException is a SocketTimeoutException, and
 * detected by isSocketTimeoutException. The cause is kept.
 */
package com.lge.lib.http.client.exception;

public class NetworkTimeoutException extends HttpClientException {
    private static final long serialVersionUID = -1265490880221445892L;

    public NetworkTimeoutException() {
        super();
    }

    public NetworkTimeoutException(String detailMessage) {
        super(detailMessage);
    }

    public NetworkTimeoutException(Throwable throwable) {
        super(throwable);
    }

    public NetworkTimeoutException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
