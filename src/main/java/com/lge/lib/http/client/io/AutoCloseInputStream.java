/*
 * Wraps a response stream so that reaching end of stream closes it automatically. On the first
 * close, the wrapped stream is closed and replaced by a ClosedInputStream, so later reads report
 * end of stream; the optional listener is then told once. Later close calls only log. If closing
 * the wrapped stream throws, the flag stays unset and the listener is not called.
 */
package com.lge.lib.http.client.io;

import com.lge.lib.http.client.util.LibRestClientLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class AutoCloseInputStream extends ProxyInputStream {

    private OnCloseListener listener = null;
    private AtomicBoolean isClosed;

    public AutoCloseInputStream(InputStream proxy) {
        super(proxy);
        isClosed = new AtomicBoolean(false);
    }

    public AutoCloseInputStream(InputStream proxy, OnCloseListener listener) {
        super(proxy);
        this.listener = listener;
        isClosed = new AtomicBoolean(false);
    }

    @Override
    protected void afterRead(int n) throws IOException {
        // A read returning 0, for example into an empty buffer, does not close; only -1 does.
        if (n == -1) {
            LibRestClientLog.D("afterRead, n = %d, InputStream will be closed automatically.", n);
            close();
        }
    }

    @Override
    public void close() throws IOException {
        LibRestClientLog.D("close");
        if (!isClosed.get()) {
            in.close();
            in = new ClosedInputStream();
            isClosed.set(true);
            if (listener != null) {
                listener.onClosed();
            }
        } else {
            LibRestClientLog.D("Already closed");
        }
    }

    public void setListener(OnCloseListener listener) {
        this.listener = listener;
    }
}
