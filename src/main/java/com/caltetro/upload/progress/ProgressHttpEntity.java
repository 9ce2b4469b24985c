/*
 * Extends MultipartEntity so that writing the request body reports how many bytes have gone out.
 * writeTo wraps the target stream in a ProgressOutputStream. That stream forwards each write and
 * then calls the listener with the running byte count and the enclosing entity's
 * getContentLength().
 */
package com.caltetro.upload.progress;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * ProgressHttpEntity 包装了需要上传的 entity 并在 writeTo 被调用的时候通知上传的进度
 * ProgressHttpEntity wraps the entity for upload and notify the progress
 * when writeTo is called 
 */
public class ProgressHttpEntity extends MultipartEntity {

    public interface ProgressListener {
        void onProgress(long progress, long total);
    }

    private final ProgressListener listener;

    public ProgressHttpEntity(final HttpMultipartMode mode, final ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        // A new wrapper is made for each writeTo, so the count starts at zero and a repeated write
        // reports from the beginning.
        super.writeTo(new ProgressOutputStream(out, listener));
    }

    public class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;

        public ProgressOutputStream(final OutputStream out, final ProgressListener listener) {
            super(out);
            this.listener = listener;
            bytesWritten = 0L;
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            // A null listener is allowed, and bytes are still counted.
            if(listener != null) {
            	listener.onProgress(bytesWritten, getContentLength());
            }
        }

        /**
         * The array form is overridden so that a whole chunk is forwarded at once, since
         * FilterOutputStream would otherwise split it into single-byte writes. Example: a
         * 4096-byte chunk adds 4096 to the count and fires one callback.
         */
        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {            
            out.write(buffer, offset, length);            
            bytesWritten += length;
            if(listener != null) {
            	listener.onProgress(bytesWritten, getContentLength());
            }
        }
    }
}
