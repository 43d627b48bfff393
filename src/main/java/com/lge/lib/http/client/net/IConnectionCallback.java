package com.lge.lib.http.client.net;

/**
 * Http Connection Callback
 */
public interface IConnectionCallback {

	/**
	 * Connection callback
	 * @param id - id
	 * @param result - result of Http connection
	 */
	public void onProgressCompleted(int id, Object... result);

	/**
	 * Called when connection is connected
	 * @param id - Object
	 * @param alias - String
	 */
	public void onConnected(Object id, String alias);

	/**
	 * Called when http request is disconnected
	 */
	public void onDisconnected();

	/**
	 * Called when progress of http request is started
	 * @param id - Object
	 * @param alias - String
	 */
	public void onProgressStarted(Object id, String alias);

	/**
	 * Called when progress of http request is progressing
	 * @param id - Object
	 * @param sentBytes - sent bytes
	 * @param totalBytes - total bytes
	 */
	public void onProgressing(Object id, long sentBytes, long totalBytes);

}
