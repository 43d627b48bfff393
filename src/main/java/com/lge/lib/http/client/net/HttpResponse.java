/*
 * Wraps the HttpURLConnection of a finished request and exposes its status, headers and body in
 * several forms. The constructor copies the response headers once into a case-insensitive map, and
 * every header lookup uses that map. Status calls go to the connection each time. The body readers
 * either return a stream for the caller to consume, or read the whole body, convert it and
 * disconnect in a finally block. Non-2xx responses are read from the error stream instead of the
 * input stream. I/O failures are logged, disconnect the connection and are rethrown as
 * HttpClientException types.
 */
package com.lge.lib.http.client.net;

import com.lge.lib.http.client.exception.HttpClientException;
import com.lge.lib.http.client.exception.IllegalArgumentException;
import com.lge.lib.http.client.exception.NetworkErrorException;
import com.lge.lib.http.client.exception.ParseException;
import com.lge.lib.http.client.io.UnclosedInputStream;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.http.client.net.response.MultipartObject;
import com.lge.lib.http.client.net.response.XMLNode;
import com.lge.lib.http.client.unit.CharSets;
import com.lge.lib.http.client.unit.HttpHeader;
import com.lge.lib.http.client.unit.HttpStatus;
import com.lge.lib.http.client.unit.MimeType;
import com.lge.lib.http.client.util.LibRestClientLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Http response class
 */
public class HttpResponse {
	private HttpConnection  httpConn = null;
	private HttpURLConnection conn = null;
	/**
	 * Filled once by initHeaders and keyed without regard to case, so "content-type" finds
	 * "Content-Type"; a repeated field is joined with semicolons.
	 */
	private Map<String, String> headers = null;

	HttpResponse(HttpConnection httpConnection) throws HttpClientException {
		if(httpConnection == null) {
			throw new NullPointerException("Invalid HttpConnection");
		}

		httpConn = httpConnection;
		conn = httpConnection.getURLConnection();
		// Must exist before initHeaders runs, because initHeaders writes into it.
		headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		try {
			initHeaders();
			debugResponseHeader();

		} catch (IllegalStateException e) {
			// IllegalStateException comes only from initHeaders when there is no connection; it is
			// wrapped without calling disconnect, unlike the IOException path below.
			LibRestClientLog.E(e);
			throw new HttpClientException(e);

		} catch (IOException e) {
			LibRestClientLog.E(e);
			httpConn.disconnect();
			throw HttpClientException.valueOf(e);

		}
	}

	/**
	 * Get http response code
	 * @return int - http status
	 * @throws HttpClientException - If there is an exception occurs.
	 */
	public int getStatusCode() throws HttpClientException {
		try {
			// A null connection yields the HttpStatus.UNDEFINED code instead of throwing.
			return conn != null ? conn.getResponseCode() : HttpStatus.UNDEFINED.getCode();

		} catch (IOException e) {
			LibRestClientLog.E(e);
			httpConn.disconnect();
			throw HttpClientException.valueOf(e);

		}
	}

	/**
	 * Check Http response code is 2xx
	 * @return boolean - response code is 2xx
	 * @throws HttpClientException - If there is an exception occurs.
	 */
	public boolean isSuccessful() throws HttpClientException {
		// Integer division keeps the hundreds digit: 204 / 100 = 2 counts as success, while 304 /
		// 100 = 3 does not.
		return (getStatusCode() / 100) == 2;
	}

	/**
	 * Get http response status message
	 * @return String - http status message
	 * @throws HttpClientException - If there is an exception occurs.
	 */
	public String getStatusMessage() throws HttpClientException {
		try {
			return conn != null ? conn.getResponseMessage() : "Unknown message";

		} catch (IOException e) {
			LibRestClientLog.E(e);
			httpConn.disconnect();
			throw HttpClientException.valueOf(e);

		}
	}

	/**
	 * Get all http response headers have been set on a connection
	 * @return Map<String, String> - http response headers
	 */
	public Map<String, String> getHeaders() {
		// Returns the internal map itself, so changes the caller makes show up in later getHeader
		// and containHeader calls.
		return headers;
	}

	/**
	 * Get the value of the named header field
	 * @param key - name of a header field
	 * @return value - the value of a named header field
	 */
	public String getHeader(String key) {
		// Never returns null: a null key or an absent header gives the text "Unknown header", and
		// the body readers below compare against this text.
		return key == null || headers.get(key) == null ? "Unknown header" : headers.get(key);
	}

	/**
	 * Get all http response headers as String
	 * @return String - http response headers
	 * @throws HttpClientException - If there is an exception occurs.
	 */
	public String getHeaderString() throws HttpClientException {
		StringBuffer buffer = new StringBuffer();

		// Rebuilds a raw header block in which the protocol text is fixed rather than read from
		// the response.
		buffer.append("HTTP/1.1 ");
		buffer.append(getStatusCode() + " ");
		buffer.append(getStatusMessage() + "\r\n");

		// Keys come out in the TreeMap's case-insensitive sorted order, not in the order the
		// server sent them.
		for(String key : headers.keySet()) {
			buffer.append(key + ":" + headers.get(key) + "\r\n");
		}

		return buffer.toString();
	}

	/**
	 * Check whether a http response header field exists or not
	 * @param key - name of a header field
	 * @return boolean - whether a header field is present or not
	 */
	public boolean containHeader(String key) {
		if(key == null) {
			return false;
		}

		return headers.containsKey(key);
	}

	/**
	 * Get {@link InputStream} for http response content
	 * @return {@link InputStream}
	 * @throws HttpClientException - If there is an exception occurs.
	 */
	public InputStream getContentInputStream() throws HttpClientException {
		LibRestClientLog.V("getContentInputStream, alias = " + httpConn.getAlias());

		LibRestClientLog.D("\n====== Http Response Body START ====== \n" +
				"<<<<< InputStream >>>>>" +
				"\n====== Http Response Body END =======\n");

		try {
			// Non-2xx responses get the error stream, and gzip decoding applies only to successful
			// bodies. This method disconnects only on failure.
			if(!isSuccessful()) {
				return new UnclosedInputStream(conn.getErrorStream(), httpConn);

			} else if("gzip".equalsIgnoreCase(getHeader(HttpHeader.CONTENT_ENCODING.toString()))) {
				return new GZIPInputStream(new UnclosedInputStream(conn.getInputStream(), httpConn));

			} else {
				return new UnclosedInputStream(conn.getInputStream(), httpConn);

			}

		} catch(NullPointerException e) {
			// A NullPointerException while building the stream is reported as a
			// NetworkErrorException after disconnecting.
			LibRestClientLog.E(e);
			httpConn.disconnect();
			throw new NetworkErrorException(e);

		} catch (IOException e) {
			LibRestClientLog.E(e);
			httpConn.disconnect();
			throw HttpClientException.valueOf(e);

		}

	}

	/**
	 * Get String from http response content
	 * @return String - http response content
	 * @throws HttpClientException - If there is an exception occurs.
	 */
	public String getContentString() throws HttpClientException {
		LibRestClientLog.V("getContentString");
		// UTF-8 is used unless a Content-Type segment starting with "charset" names another
		// charset. For "text/plain; charset=ISO-8859-1", splitting on "=" yields "ISO-8859-1".
		Charset charSet = CharSets.UTF_8.getCharset();

		String contentType = getHeader(HttpHeader.CONTENT_TYPE.toString());
		if(contentType != null) {
			String[] contentTypeValues = contentType.split(";");
			for(String value : contentTypeValues) {
				if(value != null && value.trim().toLowerCase().startsWith("charset")) {
					String[] charsetValue   = value.split("=");
					charSet   = Charset.forName(charsetValue[1].trim());
				}
			}
		}

		boolean isGzip = "gzip".equalsIgnoreCase(getHeader(HttpHeader.CONTENT_ENCODING.toString()));
		BufferedReader reader = null;

		try {
			StringBuffer strBuf = new StringBuffer();

			InputStream is;
			// Makes the same stream choice as getContentInputStream, but here the body is read in
			// full.
			if(!isSuccessful()) {
				is = conn.getErrorStream();
				// A non-2xx reply without a body has no error stream.
				if(is == null) {
					return "";
				}

			} else {
				is = isGzip ? new GZIPInputStream(conn.getInputStream()) : conn.getInputStream();

			}

			// Get content from http response
			reader = new BufferedReader(new InputStreamReader(is, charSet));

			int len;
			char[] buffer = new char[1024];
			// Reads 1024 chars at a time until end of stream, so the whole body is held in memory.
			while((len = reader.read(buffer)) != -1) {
				strBuf.append(buffer, 0, len);
			}

			return strBuf.toString();

		} catch(NullPointerException e) {
			LibRestClientLog.E(e);
			httpConn.disconnect();
			throw new NetworkErrorException(e);

		} catch (IOException e) {
			LibRestClientLog.E(e);
			httpConn.disconnect();
			throw HttpClientException.valueOf(e);

		} finally {
			// Closes the reader and calls disconnect on success and on failure alike;
			// getContentJSON and getContentUrlEncoded read through this method.
			try {
				if(reader != null) {
					reader.close();
				}

			} catch (IOException e) {
				LibRestClientLog.E(e);

			}
			httpConn.disconnect();
		}

	}

	/**
	 * Get {@link XMLNode} from http response content
	 * @return {@link XMLNode}
	 * @throws HttpClientException - If there is an exception occurs.
	 */
	public XMLNode getContentXML() throws HttpClientException {
		LibRestClientLog.V("getContentXML");

		boolean isGzip = "gzip".equalsIgnoreCase(getHeader(HttpHeader.CONTENT_ENCODING.toString()));
		InputStream	in = null;

		try {
			in = new BufferedInputStream(isSuccessful() ? conn.getInputStream() : conn.getErrorStream());

			if(!isSuccessful()) {
				in = new BufferedInputStream(conn.getErrorStream());

			} else {
				in = isGzip ? new GZIPInputStream(conn.getInputStream()) : new BufferedInputStream(conn.getInputStream());

			}

			// Create XML Node
			XMLNode node = XMLNode.parse(in);
			LibRestClientLog.D("\n====== Http Response Body START ======\n" +
					node.toString(4) +
					"\n====== Http Response Body END ======\n");
			in.close();
			return node;

		} catch (XmlPullParserException e) {
			// Parser errors become ParseException and a NullPointerException becomes
			// NetworkErrorException; in this method the finally block does the disconnect.
			LibRestClientLog.E(e);
			throw new ParseException(e);

		} catch(NullPointerException e) {
			LibRestClientLog.E(e);
			throw new NetworkErrorException(e);

		} catch (IOException e) {
			LibRestClientLog.E(e);
			throw HttpClientException.valueOf(e);

		} finally {
			// Closes the stream and disconnects on every path.
			try {
				if(in != null) {
					in.close();
				}

			} catch (IOException e) {
				LibRestClientLog.E(e);

			}
			httpConn.disconnect();
		}

	}

	/**
	 * Get {@link JSONObject} from http response content
	 * @return {@link JSONObject}
	 * @throws HttpClientException - If there is an exception occurs.
	 */
	public JSONObject getContentJSON() throws HttpClientException {
		LibRestClientLog.V("getContentJSON");
		try {
			// Reads the body through getContentString, which already disconnects. JSONException or
			// NullPointerException from parsing becomes ParseException, while an
			// HttpClientException from reading is passed on unchanged.
			return new JSONObject(getContentString());

		} catch (JSONException | NullPointerException e) {
			LibRestClientLog.E(e);
			throw new ParseException(e);

		} catch (HttpClientException e) {
			LibRestClientLog.E(e);
			throw e;

		} finally {
			httpConn.disconnect();
		}
	}

	/**
	 * Get {@link Map} of String key/value from http "application/x-www-form-urlencoded" content
	 * @return Map<String, String> - Content
	 * @throws HttpClientException - If there is an exception occurs.
	 */
	public Map<String, String> getContentUrlEncoded() throws HttpClientException {
		LibRestClientLog.V("getContentUrlEncoded");
		String contentType = null;
		// Uses the connection's Content-Type directly and accepts only values that begin with the
		// form-urlencoded MIME type, so "application/x-www-form-urlencoded; charset=UTF-8" passes.
		contentType = conn.getContentType();

		if(contentType == null || !contentType.startsWith(MimeType.APPLICATION_FORM_URLENCODED.toString())) {
			throw new ParseException("Fails to parse content, Cotent-Type = " + contentType);

		}

		String contents = getContentString();
		HashMap<String, String> urlEncodedMap = new HashMap<String, String>();
		if(contents == null) {
			return urlEncodedMap;

		}

		try {
			// Only pairs with exactly one "=" are kept, and keys and values are URL-decoded. For
			// "a=1&b&c=2=3&d=" a=1 and d="" survive, because "b" splits into one element and
			// "c=2=3" into three. A repeated key keeps its last value.
			String[] pairs = contents.split("&");
			for(String s : pairs) {
				String[] keyValue = s.split("=", -1);
				if(keyValue.length == 2) {
					urlEncodedMap.put(URLDecoder.decode(keyValue[0], CharSets.UTF_8.getName()),
							URLDecoder.decode(keyValue[1], CharSets.UTF_8.getName()));
				}
			}

		} catch(NullPointerException | PatternSyntaxException | UnsupportedEncodingException e) {
			LibRestClientLog.E(e);
			throw new ParseException(e);

		}

		return urlEncodedMap;
	}

	/**
	 * Get {@link MultipartObject} from http response multipart content
	 * @return {@link MultipartObject}
	 * @throws HttpClientException - If there is an exception occurs.
	 */
	public MultipartObject getContentMultipart() throws HttpClientException {
		LibRestClientLog.V("getContentMultipart");

		String boundary = getBoundary();
		// getHeader returns text rather than null, so null here means only that "boundary=" was
		// absent.
		if(boundary == null) {
			throw new ParseException("Invalid boundary");
		}

		try {
			// The boundary is passed as bytes in the platform default charset. The stream comes
			// from getContentInputStream, so a non-2xx response parses the error body.
			return new MultipartObject(getContentInputStream(), boundary.getBytes());

		} catch(IllegalArgumentException e) {
			LibRestClientLog.E(e);
			throw new ParseException(e);

		}
	}

	private String getBoundary() {
		LibRestClientLog.V("getBoundary");
		String contentType = getHeader("Content-Type");
		int pos = contentType != null ? contentType.toLowerCase().indexOf("boundary=") : -1;
		// Takes the text after "boundary=" up to the next ";" without quotes, so "multipart/mixed;
		// boundary=\"xyz\"; type=a" yields "xyz"; case is ignored only when finding the marker.
		return pos >= 0 ? contentType.substring("boundary=".length() + pos).split(";")[0].trim().replace("\"", "") : null;
	}

	private void debugResponseHeader() throws IOException {
		if(conn != null) {
			StringBuffer buf = new StringBuffer();
			Set<String> keySet = conn.getHeaderFields().keySet();
			for (String key : keySet) {
				// HttpURLConnection uses a null key for the status line, and that entry is printed
				// without a name prefix.
				buf.append((key != null ? (key + ":") : "") + conn.getHeaderField(key) + "\n");
			}
			LibRestClientLog.D("\n====== Http Response header START ======\n" +
					buf.toString() +
					"\n====== Http Response header END ======\n");
		}
	}

	/**
	 * Throws IllegalStateException when there is no connection, and the constructor turns that
	 * into HttpClientException.
	 */
	private void initHeaders() throws IllegalStateException {
		String key = null;
		Map<String, List<String>> headerFields = null;
		if(conn == null) {
			throw new IllegalStateException("Invalid connection state");
		} else {
			headerFields = conn.getHeaderFields();
		}

		Set<String> keys = headerFields.keySet();
		for(Iterator<String> iter = keys.iterator(); iter.hasNext();) {
			key = iter.next();

			// Skip entries without a field name
			if(key == null || key.isEmpty()) {
				continue;
			}

			StringBuffer valueBuffer = new StringBuffer();
			// Values of a repeated field are joined with ";", so two Set-Cookie values a and b are
			// stored as "a;b".
			for(String value : headerFields.get(key)) {
				if(valueBuffer.length() > 0) {
					valueBuffer.append(";");
				}
				valueBuffer.append(value);
			}
			// put replaces any earlier entry whose name differs only in case.
			headers.put(key, valueBuffer.toString());
		}

	}
}
