/*
 * Parses a multipart body from an InputStream with Apache Commons FileUpload's MultipartStream,
 * logging its I/O and format errors and rethrowing them as ParseException. A caller first calls
 * skipPreamble. For each part it then reads the headers with either readHeaders or
 * readHeadersString, consumes the body with readBodyData or discardBodyData, and calls
 * readBoundary to move on. boundaryStack tracks nested multipart sections: readHeadersString
 * pushes a boundary declared in a part's Content-Type, switches the stream to it and reads on to
 * the first nested part's headers, and readBoundary pops back to the enclosing boundary when a
 * nested section ends.
 */
package com.lge.lib.http.client.net.response;

import com.lge.lib.http.client.exception.IllegalArgumentException;
import com.lge.lib.http.client.exception.ParseException;
import com.lge.lib.http.client.util.LibRestClientLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.fileupload.MultipartStream.IllegalBoundaryException;
import org.apache.commons.fileupload.MultipartStream.MalformedStreamException;

public class MultipartObject {

	/**
	 * Set once in the constructor; every read shares its position in the input.
	 */
	private MultipartStream multipartStream = null;
	/**
	 * The bottom entry is the constructor's boundary and is never popped; the top entry is the
	 * boundary the stream currently uses.
	 */
	private Stack<byte[]> boundaryStack;

	public MultipartObject(InputStream input, byte[] boundary) throws IllegalArgumentException {

		// Either argument being null throws this package's IllegalArgumentException before any
		// stream is created.
		if ((input == null) || (boundary == null)) {

			throw new IllegalArgumentException("Invalid InputStream or boundary");
		}

		this.multipartStream = new MultipartStream(input, boundary);
		this.boundaryStack = new Stack<byte[]>();
		this.boundaryStack.push(boundary);
	}

	/**
	 * Skips the preamble section.
	 *
	 * @return <code>true</code> if there are more encapsulations in this stream;
	 *         <code>false</code> otherwise.
	 * @throws ParseException
	 *             if the stream cannot be read.
	 */
	public boolean skipPreamble() throws ParseException {

		try {

			// Must be the first read; false means the stream holds no parts.
			return this.multipartStream.skipPreamble();

		} catch (IOException e) {

			LibRestClientLog.E(e);

			throw new ParseException(e);
		}
	}

	/**
	 * Reads the next boundary. When a nested multipart ends, the enclosing
	 * boundary is restored and parsing continues.
	 *
	 * @return <code>true</code> if there are more encapsulations in this stream;
	 *         <code>false</code> otherwise.
	 * @throws ParseException
	 */
	public boolean readBoundary() throws ParseException {

		try {

			boolean nextPart = this.multipartStream.readBoundary();

			// The closing boundary of a nested section makes readBoundary return false. If a
			// parent boundary is still on the stack, it is restored and the parent's delimiter that
			// follows is read, so the caller keeps reading outer parts and only the outermost
			// closing boundary ends the loop.
			while (!nextPart && this.boundaryStack.size() > 1) {
				this.boundaryStack.pop();
				byte[] pushedBoundary = this.boundaryStack.peek();
				// setBoundary can throw IllegalBoundaryException, which is mapped to
				// ParseException below.
				this.multipartStream.setBoundary(pushedBoundary);
				nextPart = this.multipartStream.readBoundary();
			}

			return nextPart;

		} catch (MalformedStreamException e) {

			LibRestClientLog.E(e);
			throw new ParseException(e);
		} catch (IllegalBoundaryException e) {

			LibRestClientLog.E(e);
			throw new ParseException(e);
		}
	}

	/**
	 * Reads the <code>multipart body-part</code> headers as a string. If a
	 * nested multipart boundary is declared, it becomes the current boundary,
	 * and the first nested part's headers follow in the string.
	 *
	 * @return The <code>body-part</code> headers
	 * @throws ParseException
	 */
	public String readHeadersString() throws ParseException {

		String ret = null;

		try {
			ret = this.multipartStream.readHeaders();

			if (ret != null && !ret.isEmpty()) {

				// Only this header reader looks for a nested boundary; readHeaders does not, so
				// nested multiparts need this method.
				String[] splitedHeaders = ret.split("\r\n");

				for (String header : splitedHeaders) {

					if (header != null && header.toLowerCase().startsWith("content-type")) {

						String cmp = "boundary=";

						int pos = header.toLowerCase().indexOf(cmp);
						if (pos >= 0) {

							// Takes the text after "boundary=" up to the next ";" without quotes, from
							// the header in its original case: "Content-Type: multipart/mixed;
							// boundary=\"xyz\"; type=a" yields xyz.
							String boundary = header.substring(pos + cmp.length()).split(";")[0].trim().replace("\"", "");

							if (boundary != null && !boundary.isEmpty()) {
								this.multipartStream.setBoundary(boundary.getBytes());
								this.boundaryStack.push(boundary.getBytes());
								// The first nested delimiter follows the blank line with no CRLF
								// before it, so the nested preamble is skipped here and the first
								// nested part's headers are read on and returned after these.
								if (this.multipartStream.skipPreamble()) {
									ret += readHeadersString();
								}
							}
						}
					}
				}
			}
		} catch (MalformedStreamException e) {
			LibRestClientLog.E(e);
			throw new ParseException(e);
		} catch (IllegalBoundaryException e) {
			LibRestClientLog.E(e);
			throw new ParseException(e);
		} catch (IOException e) {
			LibRestClientLog.E(e);
			throw new ParseException(e);
		}

		return ret;
	}

	/**
	 * Reads the <code>multipart body-part</code> headers.
	 *
	 * @return The <code>body-part</code> headers
	 * @throws ParseException
	 *             if the stream ends unexpected.
	 */

	public Map<String, List<String>> readHeaders() throws ParseException {

		Map<String, List<String>> headers = null;

		try {

			// Keys are case-insensitive, so Content-Type and content-type share one entry and a
			// later line overwrites an earlier one.
			headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);

			// This consumes the part's header block just as readHeadersString does, so call only
			// one of the two per part.
			String headersString = this.multipartStream.readHeaders();

			if (headersString != null && !headersString.isEmpty()) {

				String[] splitedHeader = headersString.split("\r\n");

				for (String header : splitedHeader) {

					String[] items = header.split(":", 2);

					// Lines without a ':' are dropped; a value keeps any further colon, as in
					// "Content-Location: http://a/b". For example, "Content-Disposition:
					// form-data; name=\"f\"" becomes key Content-Disposition with the values
					// form-data and name="f", each losing one leading whitespace character.
					if (items.length == 2) {
						List<String> valueList = new ArrayList<String>();

						String[] values = items[1].split(";");

						for (String value : values) {
							if (value.startsWith(" ")) {
								value = value.replaceFirst("\\s", "");
							}
							valueList.add(value);
						}

						headers.put(items[0], valueList);
					}
				}
			}

			return headers;

		} catch (MalformedStreamException e) {

			LibRestClientLog.E(e);
			throw new ParseException(e);
		} catch (PatternSyntaxException e) {

			LibRestClientLog.E(e);
			throw new ParseException(e);
		}
	}

	/**
	 * Returns the header string encoding scheme.
	 *
	 * @return The encoding scheme.
	 */
	public String getHeaderEncoding() {

		return this.multipartStream.getHeaderEncoding();
	}

	/**
	 * Reads body data from the current encapsulation.
	 * @param outputStream - The OutputStream to write body data
	 * @return - the number of data which was written to outputStream
	 *
	 * @throws IllegalArgumentException
	 * @throws ParseException
	 */
	public int readBodyData(OutputStream outputStream) throws IllegalArgumentException, ParseException {

		if (outputStream == null) {

			throw new IllegalArgumentException("Invalid OutputStream");
		}

		try {

			// Returns the number of body bytes copied to outputStream for the current part.
			return this.multipartStream.readBodyData(outputStream);

		} catch (MalformedStreamException e) {

			LibRestClientLog.E(e);

			throw new ParseException(e);

		} catch (IOException e) {

			LibRestClientLog.E(e);

			throw new ParseException(e);
		}

	}

	/**
	 * Reads <code>body-data</code> from the current <code>encapsulation</code> and
	 * computes the size of data discarded.
	 *
	 * @return the amount of data discarded.
	 * @throws ParseException
	 */

	public int discardBodyData() throws ParseException {

		try {

			// Consumes the body up to the next boundary without keeping it, so a part can be
			// skipped before readBoundary is called.
			return this.multipartStream.discardBodyData();

		} catch (MalformedStreamException e) {

			LibRestClientLog.E(e);

			throw new ParseException(e);

		} catch (IOException e) {

			LibRestClientLog.E(e);

			throw new ParseException(e);
		}
	}
}
