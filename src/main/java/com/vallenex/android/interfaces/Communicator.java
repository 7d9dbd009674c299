/*
 * Declares an HTTP client contract with post, put and get, each returning an HttpResponse that
 * wraps the status code, body stream and backing HttpURLConnection. A caller either calls read(),
 * which decodes the body once, caches it and then closes the response, or calls close() directly.
 * After read() the public stream is closed, so callers should reuse the cached string rather than
 * the stream. Content type and encoding come from constructor values, falling back to the live
 * connection when those are null.
 */
package com.vallenex.android.interfaces;

import androidx.annotation.Nullable;

import com.vallenex.android.utils.ItvLog;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public interface Communicator {

    HttpResponse post(URL url, Map<String, String> headers, String body) throws IOException;

    HttpResponse put(URL url, Map<String, String> headers, String body) throws IOException;

    HttpResponse get(URL url, Map<String, String> headers) throws IOException;

    /**
     * Owns the stream and the connection; close() releases both, and read() calls close() itself.
     */
    class HttpResponse implements Closeable {
        public final int code;
        public final InputStream stream;
        private String contentEncoding;
        private String mimeType;
        private final HttpURLConnection connection;
        private String body = null;

        public HttpResponse(int code, InputStream stream, HttpURLConnection connection, String contentEncoding, String mimeType) {
            this.code = code;
            this.stream = stream;
            this.contentEncoding = contentEncoding;
            this.mimeType = mimeType;
            this.connection = connection;
        }

        /**
         * Both stream and connection may be null; with a null connection the encoding and MIME
         * type start as null.
         */
        public HttpResponse(int code, @Nullable InputStream stream, @Nullable HttpURLConnection connection) {
            this(code, stream, connection, (connection != null ? connection.getContentEncoding() : null), (connection != null ? connection.getContentType() : null));
        }

        /**
         * The first call reads the whole stream with the platform default charset in 1024-char
         * chunks and caches it; later calls return the cache without touching the stream.
         */
        public String read() {
            if (body == null) {
                // Setting the cache before reading means a read failure leaves "" cached,
                // discarding any partial text, and later calls do not retry.
                body = "";
                if (stream != null) {
                    try {
                        int read;
                        final char[] buffer = new char[1024];
                        StringBuilder out = new StringBuilder();
                        final InputStream in = stream;
                        InputStreamReader reader = new InputStreamReader(in);
                        while ((read = reader.read(buffer, 0, buffer.length)) > 0) {
                            out.append(buffer, 0, read);
                        }
                        body = out.toString();
                    } catch (IOException e) {
                        ItvLog.w(getClass().getSimpleName(), e.toString());
                    } finally {
                        // Closing here runs whether or not reading failed, so the stream and
                        // connection are released after the first read().
                        try {
                            close();
                        } catch (IOException e) {
                            ItvLog.w(getClass().getSimpleName(), "closing response failed " + e.toString());
                        }
                    }
                } else {
                    try {
                        close();
                    } catch (IOException e) {
                        ItvLog.w(getClass().getSimpleName(), "closing response failed " + e.toString());
                    }
                }
            }
            return body;
        }

        @Override
        public String toString() {
            // The body is null until read() has run, so before that this prints e.g. "200 ::
            // null".
            return code + " :: " + body;
        }

        @Override
        public final void close() throws IOException {
            // The stream error is held back so that disconnect() still runs, then rethrown
            // afterwards.
            IOException exception = null;
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                exception = e;
            }
            if (connection != null) {
                connection.disconnect();
            }
            if (exception != null) {
                throw exception;
            }
        }

        public String getMimeType() {
            // A null stored value triggers a fresh lookup on the connection; with no connection
            // the result is null.
            return mimeType == null && connection != null ? connection.getContentType() : mimeType;
        }

        public String getContentEncoding() {
            return contentEncoding == null && connection != null ? connection.getContentEncoding() : contentEncoding;
        }

        public boolean isSuccess() {
            // True only for 2xx codes: 204 gives true, 304 and 199 give false.
            return 200 <= code && code < 300;
        }
    }
}
