/*
 * Passes reads and skips through to the wrapped stream and, after each call that moves the
 * position, sends the running byte total to a ProgressListener.
 */
package com.fenrora.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProgressInputStream extends FilterInputStream {

    protected ProgressInputStream(InputStream in) {
        super(in);
    }
    ProgressListener listener;
    public ProgressInputStream(InputStream in,ProgressListener listener){
        super(in);
        this.listener=listener;
    }
    private long bytesRead;

    /**
     * Only positive counts are added, so end of stream (-1) and zero-byte reads or skips send no
     * callback. The listener gets cumulative totals, for example 4096 then 8192, not each
     * increment.
     */
    private void reportProgress(long read) {
        if (read > 0) {
            bytesRead += read;
            listener.onProgress(bytesRead);
        }
    }

    @Override
    public int read() throws IOException {
        int r = in.read();
        // read() returns the byte value, so one byte was consumed unless at end of stream
        if (r != -1) {
            reportProgress(1);
        }
        return r;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        int r = in.read(buffer);
        reportProgress(r);
        return r;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int r = in.read(buffer, offset, length);
        reportProgress(r);
        return r;
    }

    @Override
    public long skip(long n) throws IOException {
        long t = in.skip(n);
        reportProgress(t);
        return t;
    }
}
