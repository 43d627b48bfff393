/*
 * Checked exception for AKA authentication that carries an integer error code, either auth failure
 * or SIM interface failure, with a message taken from that code.
 */
package com.lge.lib.aka;

public class AKAException extends Exception {
    public static final int ERROR_AKA_AUTH_FAILURE = 0x0;
    public static final int ERROR_SIM_IF_FAILURE = 0x1;

    public int mError = ERROR_AKA_AUTH_FAILURE;

    public AKAException(int error) {
        super(toString(error));
        mError = error;
    }

    public AKAException(String detailMessage) {
        super(detailMessage);
        mError = ERROR_AKA_AUTH_FAILURE;
    }

    public int getErrorCode() {
        return mError;
    }

    public static String toString(int error) {
        switch (error) {
            case ERROR_AKA_AUTH_FAILURE:
                return "AKA Auth Failure";
            case ERROR_SIM_IF_FAILURE:
                return "SIM IF Failure";
            default:
                return "Unknown Error";
        }
    }

    public static AKAException newAKAException(Exception e) {
        // An existing AKAException is returned unchanged so its code survives rethrowing through
        // nested catch blocks; any other exception becomes an auth failure carrying its message.
        return (e instanceof AKAException) ? (AKAException) e : new AKAException(e.getMessage());
    }
}
