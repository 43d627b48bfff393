package com.lge.lib.http.client.net.request;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Http content interface
 */
public interface IHttpContent {
	/**
	 * Get content length
	 * @return long - -1 means that chunked transfer encoding will be used.
	 */
	public long getContentLength();

	/**
	 * Get content type
	 * @return content type string
	 */
	public String getContentType();

	/**
	 * Get content encoding type
	 * @return content encoding type string
	 */
	public String getContentEncoding();

	/**
	 * Get {@link InputStream}
	 * @return {@link InputStream}
	 */
	public InputStream getContent();

	/**
	 * Set content type
	 * @param contentType - content type string
	 */
	public void setContentType(String contentType);

	/**
	 * Set http content encoding
	 * @param contentEncoding - content encoding type string
	 * @throws IOException - If there is an exception occurs.
	 */
	public void setContentEncoding(String contentEncoding)
			throws IOException;

	/**
	 * Write content to http connection OutputStream
	 * @param outStream http connection OutputStream
	 * @param callback callback to notify write-progress
	 * @throws IOException - If there is an exception occurs.
	 */
	void writeTo(OutputStream outStream, IStreamCallback callback) throws IOException;

}
