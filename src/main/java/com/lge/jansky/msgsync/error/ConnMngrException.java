/*
 * Checked exception type with no fields, message or constructors of its own.
 */
package com.lge.jansky.msgsync.error;

public class ConnMngrException extends Exception {
}
