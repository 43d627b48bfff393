/*
 * Builds one part of a multipart body as an ordered list of string and stream pieces. Header lines
 * come first, then a CRLF that makes the blank line ending the header block, then the body. Its
 * length is the sum of the pieces, and writing streams them in order. The encoding set on the item
 * is passed to the body, the last piece, just before it is written.
 */
package com.lge.lib.http.client.net.request;

import com.lge.lib.http.client.unit.CharSets;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The MultipartItem class for each part of MultipartContainer. 
 * This class can be added header and body as separate parts.
 */

public class MultipartItem extends HttpContent {
	
	/**
	 * Pieces are written in the order the setter calls added them, so setHeader must be called
	 * before setBody.
	 */
	private List<IHttpContent> contents = null;
	
	/**
	 * A CRLF pair taken from the container's field separator.
	 */
	private String separator = new String(MultipartContainer.FIELD_SEPARATOR, CharSets.UTF_8.getCharset());
	
	/**
	 * Creates MultipartItem
	 */
	public MultipartItem() {
		contents = new ArrayList<IHttpContent>();
	}

	/**
	 * Sets the headers.
	 * @param headers Headers has keys and values for this Multipart.
	 * @return MultipartItem object. 
	 * @throws IllegalArgumentException on invalid arguments.
	 */
	public MultipartItem setHeader(Map<String, String> headers) throws com.lge.lib.http.client.exception.IllegalArgumentException {
		
		if (headers == null) {
			throw new com.lge.lib.http.client.exception.IllegalArgumentException("Invalid headers");
		}
		
		StringBuffer buffer = new StringBuffer();
		
		// Each header becomes "key: value" CRLF, so {"A":"b"} gives "A: b\r\n". Line order follows
		// the map's key-set iteration order.
		for (String key : headers.keySet()) {
			buffer.append(key + ": " + headers.get(key) + separator);
		}
		
		contents.add(new StringContent(buffer.toString()));
		
		return this;
	}
	
	/**
	 * Sets the body for this Multipart.
	 * @param data String data.
	 * @return MultipartItem object.
	 * @throws IllegalArgumentException on invalid arguments.
	 */
	public MultipartItem setBody(String data) throws com.lge.lib.http.client.exception.IllegalArgumentException {
		// This extra CRLF, after the CRLF that ends the last header line, makes the blank line
		// separating headers from body.
		contents.add(new StringContent(separator));
		contents.add(new StringContent(data));
		return this;
	}
	
	/**
	 * Sets the body for this Multipart.
	 * @param data InputStream data.
	 * @param length The length of InputStream.
	 * @return MultipartItem object.
	 * @throws IllegalArgumentException on invalid arguments.
	 */
	public MultipartItem setBody(InputStream data, long length) throws com.lge.lib.http.client.exception.IllegalArgumentException {
		contents.add(new StringContent(separator));
		contents.add(new InputStreamContent(data, length));
		return this;
	}
	
	/**
	 * Sets the body for this Multipart.
	 * @param data InputStream data.
	 * @param start The start position in the InputStream.
	 * @param end The end position in the InputStream.
	 * @return MultipartItem object.
	 * @throws IllegalArgumentException on invalid arguments.
	 */
	public MultipartItem setBody(InputStream data, long start, long end) throws com.lge.lib.http.client.exception.IllegalArgumentException {
		contents.add(new StringContent(separator));
		contents.add(new InputStreamContent(data, start, end));
		return this;
	}
	
	@Override
	public long getContentLength() {
		
		long size = 0;
		// A gzip body's size is known only once it is compressed in writeTo, so it is unknown (-1)
		// here, as for a gzip InputStreamContent.
		if ("gzip".equalsIgnoreCase(mContentEncoding)) {
			return -1;
		}
		// Otherwise simply sums the pieces. The container checks the item total for -1.
		for (IHttpContent content : contents) {
			size += content.getContentLength();
		}
		
		return size;
	}
	
	/**
	 * This class uses contents. Thereby this function is not used. 
	 * @return null
	 */
	public InputStream getContent() {
		return null;
	}
	
	@Override
	public void writeTo(OutputStream outStream, IStreamCallback callback) throws IOException {
		
		for (IHttpContent content : contents) {
			// The item's encoding is pushed to the body right before it is written, so
			// setContentEncoding may be called any time before writeTo; header lines and the blank
			// line stay plain.
			if (mContentEncoding != null && content == contents.get(contents.size() - 1)) {
				content.setContentEncoding(mContentEncoding);
			}
			content.writeTo(outStream, callback);
		}
	}
	
	@Override
	public void setContentEncoding(String contentEncoding) throws IOException {
		// Only stored here. It takes effect in writeTo.
		mContentEncoding = contentEncoding;
	}
	
	public String getContentEncoding() {
		return mContentEncoding;
	}
}
