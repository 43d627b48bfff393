/*
 * Receives the changes JanskyServiceState watches; a subclass overrides the ones it needs.
 */
package com.lge.jansky;

public class JanskyServiceStateListener {
	public void onDataConnectionStateChanged(boolean connected) {
	}

	public void onLoginStateChanged(boolean loggedIn) {
	}

	public void onServiceStateChanged(boolean enabled) {
	}
}
