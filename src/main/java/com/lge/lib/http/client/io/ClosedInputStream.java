package com.lge.lib.http.client.io;

import com.lge.lib.http.client.util.LibRestClientLog;

import java.io.IOException;
import java.io.InputStream;

public class ClosedInputStream extends InputStream {

    @Override
    public int read() throws IOException {
        return -1;
    }

    @Override
    public void close() throws IOException {
        LibRestClientLog.W("Already closed");
    }
}
