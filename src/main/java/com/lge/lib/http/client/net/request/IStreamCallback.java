package com.lge.lib.http.client.net.request;

/**
 * Http stream callback
 */
public interface IStreamCallback {

	/**
	 * Notify stream progress
	 * @param bytes - The number of written bytes
	 */
	public void onStreaming(long bytes);
}
