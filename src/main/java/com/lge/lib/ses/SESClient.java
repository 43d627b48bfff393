/*
 * Sends one JSON request per call to a single host by HTTP POST. The request body is
 * gzip-compressed, a gzip reply is unpacked, and the reply text is handed to a new SESResponse.
 * The public post methods turn a SESRequest into JSON and pass the stored host, timeout and token
 * to the private synchronized post. That method holds the live connection in mConnection only
 * while it runs, so cancel() can disconnect it, and it clears the field in its finally block.
 * Every failure reaches the caller as a SESException.
 */
package com.lge.lib.ses;

import android.text.TextUtils;

import com.lge.lib.http.client.unit.HttpStatus;
import com.lge.lib.useragent.TMOHttpUserAgent;
import com.lge.lib.util.StringUtil;
import com.lge.lib.util.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class SESClient {
    /**
     * Milliseconds, used for both the connect and the read timeout; the constructors set 30 * 1000
     * = 30000, and HttpURLConnection treats 0 as waiting indefinitely.
     */
    private int mTimeOut = 0;
    private String mHostUrl = null;
    /**
     * Sent as a bearer Authorization header only when StringUtil.empty reports it as not empty.
     */
    private String mAccessToken = null;
    /**
     * Non-null only while the private post is running; null before and after every call.
     */
    private HttpURLConnection mConnection = null;
    
    public SESClient() {
        mTimeOut = 30 * 1000; // 30s
    }
    public SESClient(String host) {
        mTimeOut = 30 * 1000; // 30s
        mHostUrl = host;
    }
    
    public void setTimeout(int timeout) {
        mTimeOut = timeout;
    }
    public void setHostUrl(String host) {
        mHostUrl = host;
    }
    public void setAccessToken(String token) {
        mAccessToken = token;
    }
    /**
     * Stores the token on the client, so it also applies to later calls to post(request).
     */
    public SESResponse post(String token, SESRequest request) throws SESException {
        setAccessToken(token);
        return post(request);
    }
    public SESResponse post(SESRequest request) throws SESException {
        try {
            if(request == null)
                throw new SESException(SESErrorCode.E1004_INVALID_REQUEST);
            String reqString = request.toJSONString();
            String responseString = post(mHostUrl, mTimeOut, mAccessToken, reqString);
            // The response is seeded with the request's messages before the raw reply text is
            // added.
            SESResponse res = new SESResponse(request.getRequestMessages());
            res.add(responseString);
            return res;
        } catch (SESException e) {
            throw e;
        } catch (Exception e) {
            Logger.E(e);
            throw SESException.newSESException(e);
        }
    }
    /**
     * Disconnects the connection of a call in progress; whatever exception that raises inside the
     * private post is wrapped there. Once a call has finished, the field is null and this does
     * nothing.
     */
    public void cancel() {
        HttpURLConnection connection = mConnection;
        if(connection != null) {
            connection.disconnect();
            mConnection = null;
        }
    }
    /**
     * Content-Length is logged as the size of the compressed buffer, not of requestString, and the
     * Authorization value is masked.
     */
    private static void printRequest(HttpURLConnection conn, String requestString, ByteArrayOutputStream out) throws IOException {
        Logger.W("REQUEST =================================================================");
        Logger.W("%s %s HTTP/1.1", conn.getRequestMethod(), conn.getURL());
        for(String key : conn.getRequestProperties().keySet()) {
            // keep the bearer token out of the log
            if("Authorization".equalsIgnoreCase(key)) {
                Logger.W(key+": ***");
                continue;
            }
            Logger.W(key+": "+conn.getRequestProperty(key));
        }
        Logger.W("Host: "+conn.getURL().getHost());
        Logger.W("Content-Length: "+out.toByteArray().length);
        Logger.W("");
        Logger.W(requestString);
        Logger.W("END =====================================================================");
    }
    private static void printResponse(HttpURLConnection conn, String responseString) throws IOException {
        Logger.W("RESPONSE =============================");
        Logger.W("HTTP/1.1 %d %s", conn.getResponseCode(), conn.getResponseMessage());
        // HttpURLConnection lists the status line under a null key; it is already printed above,
        // so it is skipped.
        for(String key : conn.getHeaderFields().keySet()) {
            if(key == null)
                continue;
            Logger.W(key+": "+conn.getHeaderField(key));
        }
        Logger.W("");
        Logger.W(responseString);
        Logger.W("END =============================");
    }
    /**
     * Synchronized, so only one call at a time owns mConnection. Returns the decoded reply body,
     * which may be empty, or throws.
     */
    private synchronized String post(String host, int timeout, String token, String reqString) throws SESException {
        InputStream in     = null;
        OutputStream out     = null;
        String response    = null;

        try {
            // A null host or body fails with E1004 before any connection is opened.
            if(host == null || reqString == null) {
                throw new SESException(SESErrorCode.E1004_INVALID_REQUEST);
            }
            URL url = new URL(host);
            mConnection = (HttpURLConnection) url.openConnection();

            mConnection.setConnectTimeout(timeout);
            mConnection.setReadTimeout(timeout);

            mConnection.setRequestMethod("POST");
            mConnection.setDoInput(true);
            mConnection.setDoOutput(true);
            mConnection.setUseCaches(false);

            mConnection.setRequestProperty("Content-Type", "application/json");
            mConnection.setRequestProperty("Content-Encoding", "gzip");
            mConnection.setRequestProperty("Accept", "application/json");
            mConnection.setRequestProperty("Accept-Encoding", "gzip");
            mConnection.setRequestProperty("X-Generic-Protocol-Version", "1.0");
            if(!StringUtil.empty(token)){
                mConnection.setRequestProperty("Authorization", "bearer "+token);
            }

            String userAgent = TMOHttpUserAgent.getUserAgent();
            if (!TextUtils.isEmpty(userAgent)) {
                mConnection.setRequestProperty("User-Agent", userAgent);
            }

            // The whole body is compressed in memory first, and finish() writes the gzip trailer,
            // so both the bytes sent and the logged length are complete.
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            GZIPOutputStream gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(reqString.getBytes());
            gzipOutputStream.finish();

            // Must run before getOutputStream connects, because HttpURLConnection throws
            // IllegalStateException from getRequestProperties once connected.
            printRequest(mConnection, reqString, byteArrayOutputStream);

            out = mConnection.getOutputStream();
            out.write(byteArrayOutputStream.toByteArray());
            out.flush();
            gzipOutputStream.close();
            byteArrayOutputStream.close();

            // Blocks until the server answers; the status decides below whether the input stream
            // or the error stream is read.
            int status = mConnection.getResponseCode();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            // The body is copied in 10 * 1024 = 10240-byte chunks.
            byte[] b = new byte[10 * 1024];
            int read;

            // Only an exact "gzip" result wraps the reply stream in a GZIPInputStream below.
            String contentEncoding = StringUtil.toLower(mConnection.getHeaderField("Content-Encoding"), "identity");

            in = (HttpStatus.isSuccessful(status)) ? mConnection.getInputStream() : mConnection.getErrorStream();
            in = contentEncoding.equals("gzip") ? new GZIPInputStream(in) : in;

            // The body is read unless Content-Length declares it empty (0); a reply without one
            // (-1, e.g. chunked) is read to its end.
            if (mConnection.getContentLength() != 0) {
                while ((read = in.read(b, 0, b.length)) != -1) {
                    bo.write(b, 0, read);
                }
            }

            response = new String( bo.toByteArray() );
            bo.close();

            // Logged before the status checks, so failing replies are printed too.
            printResponse(mConnection, response);

            // Tested before the general success check, so a 401 gets code 10 rather than E1111.
            if (status == 401) {
                //return error 10.
                throw new SESException(SESException.ERROR_UNAUTHORIZED);
            }
            // Every other non-success status becomes E1111, even though its body was read and
            // logged.
            if(!HttpStatus.isSuccessful(status)) {
                throw new SESException(SESErrorCode.E1111_SERVER_ERROR);
            }

        } catch (SESException e) {
            throw e;
        } catch (Exception e) {
            Logger.E(e);
            throw SESException.newSESException(e);
        } finally {
            if(in != null) {
                try { in.close(); } catch (Exception e) { e.printStackTrace(); }
            }
            if(out != null) {
                try { out.close(); } catch (Exception e) { e.printStackTrace(); }
            }
            if(mConnection != null) {
                try { mConnection.disconnect(); } catch (Exception e) { e.printStackTrace(); }
            }
            // Cleared in every outcome, so a later cancel() does not touch a finished connection.
            mConnection = null;
        }

        return response;
    }
}
