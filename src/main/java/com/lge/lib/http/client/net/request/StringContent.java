/*
 * Holds a string as a byte array in a chosen charset, defaulting to UTF-8 and text/plain. It
 * writes those bytes to a stream and reports the count to an optional callback. Setting the
 * encoding to gzip compresses the bytes in place, so length and written data then reflect the
 * compressed form.
 */
package com.lge.lib.http.client.net.request;

import com.lge.lib.http.client.unit.CharSets;
import com.lge.lib.http.client.unit.MimeType;
import com.lge.lib.http.client.util.LibRestClientLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.GZIPOutputStream;

/**
 * The content object for string data.
 */

public class StringContent extends HttpContent {
	
	/**
	 * Replaced by its gzip form when gzip encoding is set.
	 */
	private byte[] content;
	
	/**
	 * Creates the contents of string. The default charset is UTF-8. The Default Mime Type is text/plain.
	 * @param string The string to send to the server.
	 */
	public StringContent(String string) throws com.lge.lib.http.client.exception.IllegalArgumentException {
		this(string, CharSets.UTF_8.getCharset(), MimeType.TEXT_PLAIN.toString());
	}
	
	/**
	 * Creates the contents of string. The default Mime Type is text/plain.
	 * @param string The string to send to the server. 
	 * @param charset The charset of messages.
	 */
	public StringContent(String string, Charset charset) throws com.lge.lib.http.client.exception.IllegalArgumentException {
		this(string, charset, MimeType.TEXT_PLAIN.toString());
	}
	
	/**
	 * Creates the contents of string.
	 * @param string The string to send to the server.
	 * @param charset The charset of messages.
	 * @param mime_type The mime type of messages.
	 * @throws IllegalArgumentException on invalid arguments
	 */
	public StringContent(String string, Charset charset, String mime_type) throws com.lge.lib.http.client.exception.IllegalArgumentException {
		
		if (string == null) {
			throw new com.lge.lib.http.client.exception.IllegalArgumentException("Invalid string");
		}
		
		// A null charset falls back to UTF-8.
		charset = (charset != null) ? charset : CharSets.UTF_8.getCharset();
		
		content = string.getBytes(charset);

		// With a null mime type, mContentType keeps whatever HttpContent gives it.
		if (mime_type != null) {
			mContentType = mime_type;
		}
	}
	
	@Override
	public long getContentLength() {
		return (content != null) ? content.length : -1;
	}
	
	@Override
	public InputStream getContent() {
		return new ByteArrayInputStream(content);
	}
	
	@Override
	public void writeTo(OutputStream outStream, IStreamCallback callback) throws IOException {
		
		if (outStream == null || content == null) {
			LibRestClientLog.W("Invalid OutputStream or Content");
			throw new IOException("Invalid OutputStream");
		}
		
		// Writes the whole array in one call, then reports that many bytes to the callback.
		outStream.write(content, 0, content.length);
		if (callback != null) {
			callback.onStreaming(content.length);
		}
		
		if (content != null) {
			// Logs the body decoded as UTF-8 whatever charset was used, so gzip or other charsets
			// log as raw text.
			LibRestClientLog.D("\n===== Http Request Body START =====\n" + new String(content, "utf-8") + "\n===== Http Request Body END =====\n");
		}
	}
	
	@Override
	public void setContentEncoding(String contentEncoding) throws IOException {
		
		if (contentEncoding == null) {
			LibRestClientLog.W("Invalid contentEncoding");
			return;
		}
		
		mContentEncoding = contentEncoding;
		
		// Only "gzip", in any letter case, changes the bytes. Any other value is only recorded.
		if (contentEncoding.equalsIgnoreCase("gzip")) {
			/* Replace content into gzip stream */
			ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
			GZIPOutputStream gout = new GZIPOutputStream(byteArrayOut);
			gout.write(content, 0, content.length);
			// finish writes the gzip trailer, which must be done before the buffer is read.
			gout.finish();
			gout.close();
			// From here getContentLength returns the compressed size.
			content = byteArrayOut.toByteArray();
			
			byteArrayOut.close();
		}
	}
}
