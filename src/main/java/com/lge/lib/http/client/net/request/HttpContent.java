/*
 * Base of every request body. It holds the content type and content encoding (both null until a
 * subclass or caller sets them) and answers the interface's type and encoding getters; length,
 * stream, encoding change and writing are left to each subclass. The type is set by field, not
 * through setContentType, because MultipartContainer overrides that method.
 */
package com.lge.lib.http.client.net.request;

public abstract class HttpContent implements IHttpContent {
	protected String mContentType = null;
	protected String mContentEncoding = null;

	@Override
	public String getContentType() {
		return mContentType;
	}

	@Override
	public void setContentType(String contentType) {
		mContentType = contentType;
	}

	@Override
	public String getContentEncoding() {
		return mContentEncoding;
	}
}
