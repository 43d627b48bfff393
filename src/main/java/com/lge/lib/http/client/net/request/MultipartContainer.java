/*
 * Holds an ordered list of MultipartItem parts and streams them as one multipart/form-data body,
 * with each part framed by the boundary string. The content type carries that boundary, so
 * setBoundary and setContentType must stay in step. getContentLength works out the exact byte
 * count of the writeTo output in the same order: "--" boundary CRLF before each part, CRLF CRLF
 * between parts, and CRLF "--" boundary "--" CRLF at the end.
 */
package com.lge.lib.http.client.net.request;

import com.lge.lib.http.client.unit.CharSets;
import com.lge.lib.http.client.unit.MimeType;
import com.lge.lib.http.client.util.LibRestClientLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The container class for multiparts. 
 * This class can be added multiparts (ex. param=value pairs).
 */

public class MultipartContainer extends HttpContent {

	/*
	 * A byte for Carriage Return 
	 */
	static final byte CR = 13;
	/*
	 * A byte for Line Feed
	 */
	static final byte LF = 10;
	/*
	 * Multipart Field separator
	 */
	static final byte[] FIELD_SEPARATOR = { CR, LF };
	/**
	 * The "-" byte; two of them open each part marker and close the final one.
	 */
	private final byte DASH = 45;
	/*
	 * Multipart Header separator
	 */
	private final byte[] HEADER_SEPARATOR = { CR, LF, CR, LF};
	
	/**
	 * Two dashes, written before each part's boundary and after the closing boundary.
	 */
	private final byte[] STREAM_TERMINATOR = { DASH, DASH };
	/**
	 * Opens the closing boundary. The leading CRLF ends the last part's data.
	 */
	private final byte[] BOUNDARY_PREFIX = { CR, LF, DASH, DASH };
	
	/**
	 * Encoded as UTF-8 on the wire. It must not occur inside any part's data.
	 */
	private String boundary;
	
	/**
	 * Parts are written in insertion order. Nulls never get in, because addMultipartItem skips
	 * them.
	 */
	private List<MultipartItem> items = null;
	
	/**
	 * Creates MultipartContainer.
	 */
	public MultipartContainer() {
		
		// Default boundary built from the current time, so two containers made in the same
		// millisecond get the same value.
		boundary = "boundary" + System.currentTimeMillis() + "boundary";
		
		// setBoundary also sets the content type, which embeds the boundary just assigned.
		setBoundary(boundary);
		items = new ArrayList<MultipartItem>();
	}
	
	/**
	 * Creates MultipartContainer if it needs the boundary.
	 * @param boundary Boundary will be used if necessary.
	 */
	public MultipartContainer(String boundary) {
		
		// Assigned first so that a null argument still leaves a usable boundary.
		this.boundary = "boundary" + System.currentTimeMillis() + "boundary";
		
		// setBoundary also sets the content type, for the default boundary too.
		setBoundary(boundary != null ? boundary : this.boundary);
		items = new ArrayList<MultipartItem>();
	}
	
	/**
	 * Sets the boundary of multipart request
	 * @param boundary The boundary value of this content stream.
	 */
	public void setBoundary(String boundary) {
		if (boundary != null) {
			this.boundary = boundary;
			// The type is rebuilt here because the boundary is baked into the content-type string.
			setContentType(MimeType.MULTIPART_FORM_DATA.toString());
		}
	}
	
	/**
	 * Returns the boundary of the stream.
	 * @return The boundary value of this message stream.
	 */ 
	public String getBoundary() {
		return boundary;
	}
	
	@Override
	public void setContentType(String contentType) {
		if (contentType != null) {
			// Uses the current boundary. A later setBoundary call rebuilds this string, so the two
			// stay in step.
			mContentType =  contentType + "; boundary=" + boundary;
		}
	}
	
	@Override
	public long getContentLength() {
		
		// Example with boundary "abc" and two 10-byte items: each item costs 2+3+2+10 = 17, plus 4
		// between them, giving 38. The closing marker adds 4+3+2+2 = 11, for a total of 49.
		long sendSize = 0;
		IHttpContent item;
		
		for (int i=0; i < items.size(); i++) {
			item = items.get(i);
			sendSize += STREAM_TERMINATOR.length;
			sendSize += boundary.getBytes(CharSets.UTF_8.getCharset()).length;
			sendSize += FIELD_SEPARATOR.length;
			
			// If any part's length is unknown, the whole length is unknown. It returns -1 at once.
			if (item.getContentLength() == -1) {
				LibRestClientLog.I("Certain MultipartItem has no contentLength info.");
				return -1;
			}
			sendSize += item.getContentLength();
			
			// The separator goes only between parts, to match writeTo.
			if (i != items.size()-1) {
				sendSize += HEADER_SEPARATOR.length;
			}
		}
		
		// This closing marker is counted even when there are no items, so an empty container
		// reports boundary length + 8.
		sendSize += BOUNDARY_PREFIX.length;
		sendSize += boundary.getBytes(CharSets.UTF_8.getCharset()).length;
		sendSize += STREAM_TERMINATOR.length;
		sendSize += FIELD_SEPARATOR.length;
		
		return sendSize;
	}
	
	@Override
	public void setContentEncoding(String contentEncoding) throws IOException {
		// Support feature: Not supported.
		throw new IOException("Not support feature. Uses MultipartItem.setContentEncoding");
	}
	
	@Override
	public void writeTo(OutputStream outStream, IStreamCallback callback) throws IOException {
		
		if (outStream == null) {
			throw new IllegalArgumentException("Invalid OutputStream");
		}
		
		IHttpContent item;
		for (int i=0; i < items.size(); i++) {
			
			item = items.get(i);
			outStream.write(STREAM_TERMINATOR, 0, STREAM_TERMINATOR.length);
			outStream.write(boundary.getBytes(CharSets.UTF_8.getCharset()));
			outStream.write(FIELD_SEPARATOR, 0, FIELD_SEPARATOR.length);
			if (callback != null) {
				// Reports the framing bytes to the callback separately from the bytes the item
				// reports itself.
				callback.onStreaming(STREAM_TERMINATOR.length + boundary.getBytes().length + FIELD_SEPARATOR.length);
			}
			item.writeTo(outStream, callback);
			
			if (i != items.size()-1) {
				outStream.write(HEADER_SEPARATOR, 0, HEADER_SEPARATOR.length);
				if (callback != null) {
					callback.onStreaming(HEADER_SEPARATOR.length);
				}
			}
		}
		
		// The closing boundary is written whether or not any items exist.
		outStream.write(BOUNDARY_PREFIX, 0, BOUNDARY_PREFIX.length);
		outStream.write(boundary.getBytes(CharSets.UTF_8.getCharset()));
		outStream.write(STREAM_TERMINATOR, 0, STREAM_TERMINATOR.length);
		outStream.write(FIELD_SEPARATOR, 0, FIELD_SEPARATOR.length);
		if (callback != null) {
			callback.onStreaming(BOUNDARY_PREFIX.length + boundary.getBytes().length + STREAM_TERMINATOR.length + FIELD_SEPARATOR.length);
		}
	}
	
	/**
	 * Not supported; the content is written through writeTo.
	 * @return null
	 */
	public InputStream getContent() {
		return null;
	}
	
	/**
	 * Adds an item to multipart.
	 * @param item  MultipartItem object
	 */
	public void addMultipartItem(MultipartItem item) {
		if (item != null) {
			items.add(item);
		}
	}
	
}
