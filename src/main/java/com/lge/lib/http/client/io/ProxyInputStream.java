/*
 * Base class for streams that react to each read. Every read variant forwards to the wrapped
 * stream and passes the result, a byte count or -1 at end, to afterRead. Any IOException from the
 * read or from afterRead is logged and passed on, so a failed read is not taken for end of stream.
 */
package com.lge.lib.http.client.io;

import com.lge.lib.http.client.util.LibRestClientLog;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class ProxyInputStream extends FilterInputStream {

    public ProxyInputStream(InputStream proxy) {
        super(proxy);
    }

    @Override
    public int read() throws IOException {
        try {
            int len = in.read();
            // The single-byte read returns the byte value itself, so afterRead is given 1 per byte
            // instead, or -1 at end.
            afterRead(len != -1 ? 1 : -1);
            return len;
        } catch (IOException e) {
            LibRestClientLog.E(e);
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        try {
            // Reads into the wrapped stream directly rather than through the three-argument read,
            // so afterRead runs only once per call.
            int len = in.read(buffer);
            afterRead(len);
            return len;
        } catch (IOException e) {
            LibRestClientLog.E(e);
            throw e;
        }
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        try {
            int len = in.read(buffer, byteOffset, byteCount);
            afterRead(len);
            return len;
        } catch (IOException e) {
            LibRestClientLog.E(e);
            throw e;
        }
    }

    protected abstract void afterRead(int n) throws IOException;

}
