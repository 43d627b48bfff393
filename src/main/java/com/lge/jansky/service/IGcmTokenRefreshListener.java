/*
 * Callback fired after a new GCM token has been stored.
 */
package com.lge.jansky.service;

public interface IGcmTokenRefreshListener {
    void gcmTokenRefreshed();
}
