/*
 * Callback fired once when a wrapping stream switches to its closed state.
 */
package com.lge.lib.http.client.io;

public interface OnCloseListener {
    public void onClosed();
}
