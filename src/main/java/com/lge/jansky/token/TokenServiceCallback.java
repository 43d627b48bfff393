/*
 * Process-wide holder of the RemoteCallbackList for token-service callbacks, created lazily by the
 * synchronized getInstance. register and unregister return false for null and otherwise delegate;
 * clientId is stored as the registration cookie.
 */
package com.lge.jansky.token;

import android.os.RemoteCallbackList;

import com.lge.jansky.token.iface.ITokenServiceCallback;

public class TokenServiceCallback {
	private static TokenServiceCallback instance = null;
	private RemoteCallbackList<ITokenServiceCallback> callbacks = null;

	private TokenServiceCallback() {
		callbacks = new RemoteCallbackList<ITokenServiceCallback>();
	}

	public synchronized static TokenServiceCallback getInstance() {
		// Synchronization ensures concurrent binder threads create just one instance.
		instance = (instance == null) ? new TokenServiceCallback() : instance;
		return instance;
	}

	public boolean register(ITokenServiceCallback callback, int clientId) {
		return (callback == null) ? false : callbacks.register(callback, clientId);
	}

	public boolean unregister(ITokenServiceCallback callback) {
		return (callback == null) ? false : callbacks.unregister(callback);
	}
}
