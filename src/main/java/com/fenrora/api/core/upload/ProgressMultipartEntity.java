/*
 * Extends the Apache multipart entity so that sending it reports progress: writeTo routes the body
 * through a CountingOutputStream, which passes every write on unchanged and then calls the
 * listener with the total bytes written so far. The total covers everything the entity writes,
 * boundaries and headers as well as file data. The listener is called without a null check, so
 * each constructor needs a non-null one.
 */
package com.fenrora.api.core.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

@SuppressWarnings("deprecation")
public class ProgressMultipartEntity extends MultipartEntity {

	public ProgressMultipartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

    public ProgressMultipartEntity(final HttpMultipartMode mode,final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    public ProgressMultipartEntity(HttpMultipartMode mode,final String boundary, final Charset charset,final ProgressListener listener) {
        super(mode, boundary, charset);
        this.listener = listener;
    }

    private final ProgressListener listener;

    @Override
    public void writeTo(final OutputStream outstream) throws IOException {
        // A new counting stream is made per call, so each writeTo counts again from 0.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    public static interface ProgressListener {
        /**
         * Receives the cumulative byte count, not the size of the latest write.
         */
        void onProgress(long available);
    }

    public static class CountingOutputStream extends FilterOutputStream {

        private final ProgressListener listener;
        private long count;
        byte[] buffer = new byte[8 * 1024];

        public CountingOutputStream(final OutputStream out,
                final ProgressListener listener) {
            super(out);
            this.listener = listener;
            this.count = 0;

        }

        /**
         * Single-byte writes add 1 and report each time.
         */
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            count++;
            listener.onProgress(this.count);
        }

        /**
         * Overriding this matters because FilterOutputStream would otherwise send an array one
         * byte at a time through write(int); writes of 8192 then 100 bytes report 8192, then 8292.
         */
        public void write(byte[] bytes, int offset, int len) throws IOException {
            out.write(bytes, offset, len);
            count += len;
            listener.onProgress(this.count);
        }
    }
}
