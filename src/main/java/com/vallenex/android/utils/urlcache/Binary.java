package com.vallenex.android.utils.urlcache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * A cached response body with its mime type, whether it is gzipped, and when it was stored.
 */
public class Binary {
    private final String mimeType;
    private final byte[] payload;
    private final boolean gzipped;
    private final long timestamp;

    public Binary(String mimeType, byte[] payload, boolean gzipped, long timestamp) {
        this.mimeType = mimeType;
        this.payload = payload;
        this.gzipped = gzipped;
        this.timestamp = timestamp;
    }

    /**
     * @return when the payload was stored, in milliseconds since the epoch
     */
    public long getTimestamp() {
        return timestamp;
    }

    public boolean isGzipped() {
        return gzipped;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * @return the payload, already gunzipped when it is gzipped
     */
    public InputStream getPayloadStream() throws IOException {
        InputStream input = new ByteArrayInputStream(payload);
        return gzipped ? new GZIPInputStream(input) : input;
    }

    /**
     * The payload as stored, for writing it back to the cache.
     */
    byte[] getPayload() {
        return payload;
    }
}
