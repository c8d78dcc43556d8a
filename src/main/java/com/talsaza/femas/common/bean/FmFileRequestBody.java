/*
 * Wraps another request body to report upload progress, keeping the wrapped body's content type
 * and length. writeTo sends the delegate's bytes through a counting sink, which calls the listener
 * after each chunk has been passed on with the running total and the full length.
 */
package com.talsaza.femas.common.bean;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * 带上传进度的请求体
 */
public class FmFileRequestBody extends RequestBody {

    public interface Listener {
        void onProgress(long bytesWritten, long total);
    }

    private final RequestBody delegate;
    private final Listener listener;

    public FmFileRequestBody(RequestBody delegate, Listener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return delegate.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // total is -1 when the delegate does not know its length.
        final long total = contentLength();
        BufferedSink counting = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                listener.onProgress(written, total);
            }
        });
        delegate.writeTo(counting);
        // Flushing pushes any bytes still held in the wrapping buffer into sink, so the last
        // progress call reports the full size.
        counting.flush();
    }
}
