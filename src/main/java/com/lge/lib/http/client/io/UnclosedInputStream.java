/*
 * Works like AutoCloseInputStream but never closes the wrapped stream. On end of stream or on
 * close(), it drops the wrapped stream, substitutes a ClosedInputStream, and notifies the listener
 * once. After that, reads report end of stream and further close calls only log.
 */
package com.lge.lib.http.client.io;

import com.lge.lib.http.client.util.LibRestClientLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class UnclosedInputStream extends ProxyInputStream {

    private OnCloseListener listener = null;
    private AtomicBoolean isClosed;

    public UnclosedInputStream(InputStream proxy) {
        super(proxy);
        isClosed = new AtomicBoolean(false);
    }

    public UnclosedInputStream(InputStream proxy, OnCloseListener listener) {
        super(proxy);
        this.listener = listener;
        isClosed = new AtomicBoolean(false);
    }

    @Override
    protected void afterRead(int n) throws IOException {
        if (n == -1) {
            LibRestClientLog.D("afterRead = %d, close sliently.", n);
            close();
        }
    }

    @Override
    public void close() throws IOException {
        LibRestClientLog.D("Cannot close explicitly. It will be withdrawed by system.");
        if (!isClosed.get()) {
            in = new ClosedInputStream();
            isClosed.set(true);
            if (listener != null) {
                LibRestClientLog.D("OnCloseListener.onClosed() will be launced.");
                listener.onClosed();
            }
        } else {
            LibRestClientLog.D("Already closed. It will be closed by system.");
        }
    }
}
