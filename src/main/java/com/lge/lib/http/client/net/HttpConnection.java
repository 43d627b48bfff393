/*
 * Builds and sends one HTTP request over HttpURLConnection, then tears itself down. The caller
 * first sets the timeout, caching, chunking, headers and body contents. request() then opens the
 * URL and applies properties, then headers, then either streams every content or connects
 * directly, before wrapping itself in an HttpResponse. reset() returns all settings to their
 * defaults after a failed request or a disconnect. The owning HttpConnectionFactory keeps the
 * instance pooled under its alias until cleanUp runs, and onClosed lets a response stream trigger
 * that disconnect.
 */
package com.lge.lib.http.client.net;

import android.text.TextUtils;

import com.lge.lib.http.client.exception.HttpClientException;
import com.lge.lib.http.client.exception.IllegalArgumentException;
import com.lge.lib.http.client.io.OnCloseListener;
import com.lge.lib.http.client.net.request.IHttpContent;
import com.lge.lib.http.client.net.request.IStreamCallback;
import com.lge.lib.http.client.net.request.InputStreamContent;
import com.lge.lib.http.client.net.request.JSONContent;
import com.lge.lib.http.client.net.request.MultipartContainer;
import com.lge.lib.http.client.net.request.StringContent;
import com.lge.lib.http.client.net.request.UrlEncodedFormContent;
import com.lge.lib.http.client.net.request.XMLContent;
import com.lge.lib.http.client.net.response.JSONObject;
import com.lge.lib.http.client.net.response.XMLNode;
import com.lge.lib.http.client.unit.HttpHeader;
import com.lge.lib.http.client.unit.HttpMethod;
import com.lge.lib.http.client.util.LibRestClientLog;
import com.lge.lib.useragent.TMOHttpUserAgent;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class HttpConnection implements OnCloseListener {
    private HttpConnectionFactory httpFactory = null;
    private HttpURLConnection conn = null;
    private HttpMethod method = HttpMethod.GET;
    private String alias = null;

    /**
     * Connect and read timeout in milliseconds. setTimeout ignores zero and negative values, so
     * the value stays positive.
     */
    private int timeout = 30000;
    private boolean keepAlive = true;
    private boolean useCaches = false;
    private boolean chunked = false;

    private IConnectionCallback callback = null;
    /**
     * Bytes written so far in setupContents, updated by the anonymous streaming callback. Zero
     * means no progress has been counted yet.
     */
    private long progressed = 0;

    private List<IHttpContent> contents = null;
    /**
     * The default TreeMap compares names case-insensitively, so "content-type" and "Content-Type"
     * share one entry and the containsKey checks in setupHeaders match either spelling.
     */
    private Map<String, Object> headers = null;

    /**
     * Package-private: HttpConnectionFactory creates instances and pools them under the same
     * alias. A null alias gets "DEFAULT" plus nanoTime. reset() sets every default before the
     * first request.
     */
    HttpConnection(String alias, HttpConnectionFactory httpFactory) {
        if (alias == null) {
            alias = "DEFAULT" + System.nanoTime();
        }

        LibRestClientLog.V("HttpConnection,  alias = " + alias);
        this.alias = alias;
        this.httpFactory = httpFactory;

        headers = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
        contents = new ArrayList<IHttpContent>();
        reset();
    }

    public void setCallback(IConnectionCallback callback) {
        this.callback = callback;
    }

    public void setKeepAlive(boolean alive) {
        keepAlive = alive;
    }

    public void setChunkedMode(boolean chunked) {
        this.chunked = chunked;
    }

    public void setTimeout(int timeoutMillis) {
        if (timeoutMillis > 0) {
            timeout = timeoutMillis;
        }
    }

    public void setUseCaches(boolean cache) {
        useCaches = cache;
    }

    public void setHeader(String name, String value) {
        if (name != null && value != null) {
            headers.put(name, value != null ? value : "");
        }
    }

    /**
     * The supplied map is kept by reference, so reset() after the request clears the caller's map.
     * Header lookups then follow that map's own key comparison.
     */
    public void setHeaders(Map<String, Object> headers) {
        if (headers != null) {
            this.headers = headers;
        }
    }

    public String getAlias() {
        return this.alias;
    }

    /**
     * Each addContent overload appends one body part; the parts are written in the order they were
     * added.
     */
    public void addContent(String content) throws HttpClientException {
        if (content == null) {
            throw new IllegalArgumentException("Invalid content");
        }
        contents.add(new StringContent(content));
    }

    public void addContent(Map<String, Object> content) throws HttpClientException {
        if (content == null) {
            throw new IllegalArgumentException("Invalid content");
        }
        try {
            contents.add(new UrlEncodedFormContent(content));
        } catch (UnsupportedEncodingException e) {
            LibRestClientLog.E(e);
            throw new HttpClientException(e);
        }
    }

    public void addContent(InputStream in, long size) throws HttpClientException {
        if (in == null) {
            throw new IllegalArgumentException("Invalid InputStream");
        }
        contents.add(new InputStreamContent(in, size));
    }

    /**
     * Rejects negative bounds and an end before the start; start equal to end passes this check.
     */
    public void addContent(InputStream in, long start, long end) throws HttpClientException {
        if (in == null || start < 0 || end < 0 || end < start) {
            throw new IllegalArgumentException("Invalid InputStream");
        }
        contents.add(new InputStreamContent(in, start, end));
    }

    public void addContent(XMLNode node) throws HttpClientException {
        if (node == null) {
            throw new IllegalArgumentException("Invalid XMLNode");
        }
        // The node is turned into a string now, so later changes to it are not sent.
        contents.add(new XMLContent(node.toString()));
    }

    public void addContent(JSONObject obj) throws HttpClientException {
        if (obj == null) {
            throw new IllegalArgumentException("Invalid JSONObject");
        }
        contents.add(new JSONContent(obj.toString()));
    }

    public void addContent(MultipartContainer container) throws HttpClientException {
        if (container == null) {
            throw new IllegalArgumentException("Invalid MultipartContainer");
        }
        // Stored as is, because the container is itself an IHttpContent.
        contents.add(container);
    }

    public HttpResponse request(HttpMethod method, String uri) throws HttpClientException {
        LibRestClientLog.V("request, uri = " + uri);
        if (uri == null) {
            throw new IllegalArgumentException("Invalid uri");
        }
        
        // A null method keeps the previous one, which is GET after construction or reset.
        if (method != null) {
            this.method = method;
        }
        boolean isSuccess = false;
        try {
            // A malformed uri throws MalformedURLException, an IOException, so valueOf turns it
            // into NetworkErrorException. A socket timeout while connecting or writing becomes
            // NetworkTimeoutException.
            URL url = new URL(uri);            
            conn = (HttpURLConnection)url.openConnection();
            setupConnection();
            isSuccess = true;
            return new HttpResponse(this);
        } catch (IllegalStateException e) {
            LibRestClientLog.E(e);
            throw new HttpClientException(e);
        } catch (IOException e) {
            LibRestClientLog.E(e);
            throw HttpClientException.valueOf(e);
        } finally {
            // Runs on the failure path only: it drops this connection from the pool and resets it.
            // On success the instance stays pooled until disconnect.
            if (isSuccess == false && httpFactory != null) {
                httpFactory.cleanUp(alias);
                reset();
            }
        }
    }

    /**
     * The callback is notified before reset() clears it. A second call finds conn and callback
     * null and only repeats cleanUp and reset.
     */
    public void disconnect() {
        LibRestClientLog.V("disconnect, alias = " + alias);
        if (conn != null) {
        	conn.disconnect();	
        }        
        if (callback != null) {
            callback.onDisconnected();
        }
        if (httpFactory != null) {
            httpFactory.cleanUp(alias);
        }
        reset();
    }

    /**
     * Order matters: HttpURLConnection rejects property and header changes once connected.
     * Properties, headers and the header dump must therefore all come before getOutputStream or
     * connect opens the connection.
     */
    private void setupConnection() throws IOException, IllegalStateException, ProtocolException {
        if (conn == null) {
            throw new IllegalStateException("HttpURLConnection is not ready");
        }
        setupProperties();
        setupHeaders();
        debugRequestHeader();

        if (contents.size() > 0) {
            setupContents();
        } else {
            // It should be called in case that there is no content(e.g. GET and
            // DELETE)
            conn.connect();
        }

        if (callback != null) {
            LibRestClientLog.D("IConnectionCallback.onConnected");
            // onConnected fires after the body has been written, or right after connect when there
            // is no body.
            callback.onConnected(alias, conn.getURL().toString());
        }
    }

    private void setupProperties() throws ProtocolException, IllegalStateException {
        if (timeout >= 0) {
            conn.setConnectTimeout(timeout);
        }
        if (timeout >= 0) {
            conn.setReadTimeout(timeout);
        }
        conn.setUseCaches(useCaches);
        conn.setDoInput(true);
        // setRequestMethod throws ProtocolException for a method name the platform does not
        // accept.
        conn.setRequestMethod(method.toString());
        // Output is enabled only when the method reports a body, and HttpURLConnection allows
        // getOutputStream only with output enabled.
        if (method.hasRequestBody()) {
            conn.setDoOutput(true);
        }
    }

    private void setupHeaders() throws IllegalStateException, IOException {
        // Caller headers are applied first, so the defaults below only fill gaps.
        for (String key : headers.keySet()) {
            Object value = headers.get(key);
            conn.setRequestProperty(key, value != null ? String.valueOf(value) : "");
        }
        if (!headers.containsKey(HttpHeader.ACCEPT_ENCODING.toString())) {
            // Without a caller Accept-Encoding, identity asks the server not to compress the
            // response.
            conn.setRequestProperty(HttpHeader.ACCEPT_ENCODING.toString(), "identity");
        }
        if (!headers.containsKey(HttpHeader.CONTENT_TYPE.toString())) {
            // DELETE and PUT send an empty Content-Type, unless a single content supplies its own
            // type, which then overwrites it.
            if (HttpMethod.DELETE.equals(method) || HttpMethod.PUT.equals(method)) {
                conn.setRequestProperty(HttpHeader.CONTENT_TYPE.toString(), "");
            }
            // With two or more contents no type is set automatically; it must come from the
            // caller's headers.
            if (contents.size() == 1) {
                String contentType = contents.get(0).getContentType();
                if (contentType != null) {
                    conn.setRequestProperty(HttpHeader.CONTENT_TYPE.toString(), contentType);
                }
            }
        }

        // A caller Content-Encoding is passed to every content. Otherwise only a single content
        // can advertise its own encoding.
        if (headers.containsKey(HttpHeader.CONTENT_ENCODING.toString())) {
            Object encodingValue = headers.get(HttpHeader.CONTENT_ENCODING.toString());
            String contentEncoding = encodingValue != null ? String.valueOf(encodingValue) : "";
            for (IHttpContent content : contents) {
                content.setContentEncoding(contentEncoding);
            }
        } else {
            if (contents.size() == 1) {
                String contentEncoding = contents.get(0).getContentEncoding();
                if (contentEncoding != null) {
                    conn.setRequestProperty(HttpHeader.CONTENT_ENCODING.toString(), contentEncoding);
                }
            }
        }
        
        // Set last, so a non-empty agent from TMOHttpUserAgent replaces any User-Agent the caller
        // supplied.
        String userAgent = TMOHttpUserAgent.getUserAgent();
        if(!TextUtils.isEmpty(userAgent)){
        	conn.setRequestProperty(HttpHeader.USER_AGENT.toString(), userAgent);
        }
    }

    private void setupContents() throws IOException, IllegalStateException {
        if (contents == null || contents.size() <= 0) {
            LibRestClientLog.V("There is no content to flush.");
            return;
        }
        final long contentLength = getContentLength();

        // A chunk length of 0 lets HttpURLConnection pick its default chunk size.
        if (chunked) {
            conn.setChunkedStreamingMode(0);
        } else {
            // Fixed-length mode needs the exact total: parts of 100 and 50 bytes give 150. An
            // unknown total (-1) falls back to chunked streaming.
            if (contentLength > 0) {
                conn.setFixedLengthStreamingMode(contentLength);
                conn.setRequestProperty(HttpHeader.CONTENT_LENGTH.toString(),
                        String.valueOf(contentLength));
            } else {
                conn.setChunkedStreamingMode(0);
            }
        }
        BufferedOutputStream outStream = new BufferedOutputStream(conn.getOutputStream());
        // Reset so the callback below counts only this request's bytes.
        progressed = 0;
        for (IHttpContent content : contents) {
            content.writeTo(outStream, new IStreamCallback() {
                @Override
                public void onStreaming(long sent) {
                    // onProgressStarted fires on the first report, and again on any later report
                    // made while nothing has been counted yet, that is, while every sent so far
                    // was 0.
                    if (callback != null && progressed == 0) {
                        callback.onProgressStarted(alias, conn.getURL().toString());
                    }

                    progressed += sent;

                    // Progress needs a known total, so uploads of unknown length get no
                    // onProgressing calls.
                    if (callback != null && contentLength > 0) {
                        LibRestClientLog.D("onStreaming, sent = " + sent + " progressed = "
                                + progressed + " contentLength = " + contentLength);
                        callback.onProgressing(alias, progressed, contentLength);
                    }
                }
            });
        }
        // Pushes any bytes still held in the buffer out to the connection before the response is
        // read.
        outStream.flush();

        if (callback != null) {
            // getResponseCode waits for the server's status line, so with a callback set,
            // request() blocks until the response head arrives.
            callback.onProgressCompleted(conn.getResponseCode());
        }

    }

    /**
     * Restores every setting to its default and empties headers and contents. Alias and factory
     * are kept.
     */
    private void reset() {
        timeout = 30000;
        keepAlive = true;
        callback = null;
        conn = null;
        progressed = 0;
        method = HttpMethod.GET;

        useCaches = false;
        chunked = false;

        if (headers != null) {
            headers.clear();
        }
        if (contents != null) {
            contents.clear();
        }
    }

    /**
     * Example: lengths 100 and 50 give 150. Lengths 100, 0 and 50 stop at the 0 and give -1, and
     * an empty list also gives -1.
     */
    private long getContentLength() {
        long contentLength = 0;
        for (IHttpContent content : contents) {
            long len = content.getContentLength();
            if (len > 0) {
                contentLength += len;
            } else {
                // 하나의 content 라도 len 이 0 이하인 경우 전체 -1;
                contentLength = -1;
                break;
            }
        }
        return contentLength > 0 ? contentLength : -1;
    }

    /**
     * Exposes the live connection to this package. It is null before request() and after reset().
     */
    HttpURLConnection getURLConnection() {
        return conn;
    }

    @Override
    public void onClosed() {
        LibRestClientLog.V("InputStream is closed");
        disconnect();
    }

    /**
     * Logs the method, the URL and each request property. It must run before connecting, because
     * getRequestProperties throws once the connection is open.
     */
    private void debugRequestHeader() throws IOException {
        if (conn != null) {
            StringBuffer buf = new StringBuffer();
            buf.append(conn.getRequestMethod() + " " + conn.getURL().toString() + "\n");
            Set<String> keySet = conn.getRequestProperties().keySet();
            for (String key : keySet) {
                buf.append(key + ":" + conn.getRequestProperty(key) + "\n");
            }
            LibRestClientLog
                    .D("\n====== Http Request header START ======\n" + buf.toString()
                            + "====== Http Request header END ======\n");
        }
    }
}
