/*
 * Wraps failures from the connection manager and from its AKA, SES and IAM libraries in one
 * exception. The exception carries a progress value and a connection manager error code. Library
 * exceptions are converted by reading their mError field through the toErrorCode overloads. Any
 * unrecognised exception or unmapped library code falls back to code 1, which is the same code
 * getGenericException produces.
 */
package com.lge.jansky.connmngr.error;

import com.lge.lib.aka.AKAException;
import com.lge.lib.iam.IAMException;
import com.lge.lib.ses.SESException;

public class ConnMngrException extends Exception {
    private int mProgress = 0;
    private int mErrorCode = 1;

    public ConnMngrException(int progress, int errorCode) {
        mProgress = progress;
        mErrorCode = errorCode;
    }

    /**
     * When given another ConnMngrException, this copies both of its fields. For AKA, SES and IAM
     * exceptions it sets only the error code, so progress stays 0. Any other exception type keeps
     * the defaults, progress 0 and code 1.
     */
    public ConnMngrException(Exception e) {
        if (e instanceof ConnMngrException) {
            mProgress = ((ConnMngrException) e).getProgress();
            mErrorCode = ((ConnMngrException) e).getErrorCode();
        } else if (e instanceof AKAException) {
            mErrorCode = toErrorCode((AKAException) e);
        } else if (e instanceof SESException) {
            mErrorCode = toErrorCode((SESException) e);
        } else if (e instanceof IAMException) {
            mErrorCode = toErrorCode((IAMException) e);
        }
    }

    public ConnMngrException(int progress, Exception e) {
        // Progress is assigned after delegating to the other constructor, so it overrides any
        // progress copied from a wrapped ConnMngrException.
        this(e);
        mProgress = progress;
    }

    public int getProgress() {
        return mProgress;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public static ConnMngrException getGenericException() {
        return new ConnMngrException(0, 1);
    }

    // Maps library error codes to connection manager error codes
    private static int toErrorCode(AKAException e) {
        switch (e.mError) {
            case AKAException.ERROR_AKA_AUTH_FAILURE:
                return 1;

            case AKAException.ERROR_SIM_IF_FAILURE:
                return 2;
        }
        return 1;
    }

    private static int toErrorCode(SESException e) {
        // For example, SES error 10 maps to 5, while an unlisted SES error such as 2 falls through
        // to 1.
        switch (e.mError) {
            case SESException.ERROR_NETWORK_FAILURE:
                return 3;

            case SESException.ERROR_TIMEOUT:
                return 4;

            case SESException.ERROR_UNAUTHORIZED:
                return 5;
        }
        return 1;
    }

    private static int toErrorCode(IAMException e) {
        switch (e.mError) {
            case IAMException.ERROR_NETWORK_FAILURE:
                return 3;

            case IAMException.ERROR_TIMEOUT:
                return 4;
        }
        return 1;
    }
}
