/*
 * Checked exception that carries an HTTP status code alongside a message or cause. It extends
 * Exception directly, so catch blocks for HttpClientException do not catch it.
 */
package com.lge.lib.http.client.exception;

import com.lge.lib.http.client.unit.HttpStatus;

public class ResponseErrorException extends Exception {
    private static final long serialVersionUID = -4634691155356666527L;
    /**
     * Starts from HttpStatus.UNDEFINED, but every constructor assigns errorCode, so this default
     * never survives construction.
     */
    private int errorCode = HttpStatus.UNDEFINED.getCode();

    public ResponseErrorException(int errorCode) {
        this.errorCode = errorCode;
    }

    public ResponseErrorException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ResponseErrorException(int errorCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCode = errorCode;
    }

    public ResponseErrorException(int errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

}
