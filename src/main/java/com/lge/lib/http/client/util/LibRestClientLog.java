/*
 * Static front for the library's logging: each method formats its arguments with Logger.getMessage
 * and passes the text to a Logger method. Every method is static synchronized, so calls from
 * different threads take the class lock and run one at a time.
 */
package com.lge.lib.http.client.util;

import com.lge.lib.util.log.Logger;

/**
 * @class LibRestClientLog
 * LibRestClientLog
 *
 */
public class LibRestClientLog {

    /**
     * print verbose log
     * @param format
     * @param obj
     */
    public static synchronized void V(String format, Object... obj) {
        Logger.V(Logger.getMessage(format, obj));
    }

    /**
     * print debug log
     * @param format
     * @param obj
     */
    public static synchronized void D(String format, Object... obj) {
        Logger.D(Logger.getMessage(format, obj));
    }

    /**
     * print info log
     * @param format
     * @param obj
     */
    public static synchronized void I(String format, Object... obj) {
        Logger.D(Logger.getMessage(format, obj));
    }

    /**
     * print warning log
     */
    public static synchronized void W(String format, Object... obj) {
    	Logger.W(Logger.getMessage(format, obj));
    }

    /**
     * print error log
     * @param format
     * @param obj
     */
    public static synchronized void E(String format, Object... obj) {
        Logger.E(Logger.getMessage(format, obj));
    }

    /**
     * print error log
     * @param throwable
     */
    public static synchronized void E(Throwable throwable) {
    	// This overload takes an exception instead of a format string, and Logger.getMessage turns
    	// it into the logged text.
    	Logger.E(Logger.getMessage(throwable));
    }
}
