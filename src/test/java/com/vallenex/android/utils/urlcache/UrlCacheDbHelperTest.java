/*
 * Checks that UrlCacheDbHelper stores and returns cached responses by URL, keeping the mime type,
 * gzip flag and timestamp. It also checks that entries are forgotten on delete and on clear. The
 * put, delete and clear calls are posted to a one-worker pipeline and take effect later, so each
 * test polls getCachedEntry with awaitStored before asserting.
 */
package com.vallenex.android.utils.urlcache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.utils.IOUtils;
import com.vallenex.android.utils.async.Pipeline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UrlCacheDbHelperTest {
    private static final String URL_A = "http://edge/a";
    private static final String URL_B = "http://edge/b";

    private Pipeline pipeline;
    private UrlCacheDbHelper helper;

    @Before
    public void setUp() {
        // The helper runs its posted writes on this pipeline; with one worker, they run one after
        // another in priority order.
        pipeline = new Pipeline("TEST", new Pipeline.Options().setPrioritized(true).setWorkers(1));
        helper = new UrlCacheDbHelper(RuntimeEnvironment.getApplication(), pipeline);
    }

    @After
    public void tearDown() {
        // The pipeline is shut down first, waiting up to five seconds, so no queued task is left
        // to use the helper after close.
        pipeline.shutdown(5, TimeUnit.SECONDS);
        helper.close();
    }

    @Test
    public void returnsWhatItStored() throws Exception {
        byte[] json = "{\"a\":1}".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
        // The stored payload for URL_A is the gzip of json; try-with-resources closes the stream,
        // which writes the gzip trailer before the bytes are read.
        try (GZIPOutputStream out = new GZIPOutputStream(gzipped)) {
            out.write(json);
        }
        // The Binary arguments are the mime type, payload bytes, whether the payload is gzipped,
        // and a timestamp, as the getters below read them back.
        helper.postPut(URL_A, new Binary("application/json", gzipped.toByteArray(), true, 1234L), Pipeline.Priority.MEDIUM);
        helper.postPut(URL_B, new Binary("text/plain", json, false, 5678L), Pipeline.Priority.MEDIUM);
        awaitStored(URL_A, true);
        awaitStored(URL_B, true);

        Binary a = helper.getCachedEntry(URL_A);
        assertEquals("application/json", a.getMimeType());
        assertTrue(a.isGzipped());
        assertEquals(1234L, a.getTimestamp());
        // Reading the gzipped entry's payload stream gives the original json bytes, not the
        // compressed ones.
        assertArrayEquals(json, IOUtils.toByteArray(a.getPayloadStream()));

        Binary b = helper.getCachedEntry(URL_B);
        assertFalse(b.isGzipped());
        assertEquals(5678L, b.getTimestamp());
        // An entry stored without gzip gives back its bytes unchanged.
        assertArrayEquals(json, IOUtils.toByteArray(b.getPayloadStream()));
    }

    @Test
    public void forgetsOnDeleteAndOnClear() throws Exception {
        byte[] payload = "x".getBytes(StandardCharsets.UTF_8);
        helper.postPut(URL_A, new Binary("text/plain", payload, false, 1L), Pipeline.Priority.MEDIUM);
        helper.postPut(URL_B, new Binary("text/plain", payload, false, 1L), Pipeline.Priority.MEDIUM);
        awaitStored(URL_A, true);
        awaitStored(URL_B, true);

        // Deleting URL_A leaves URL_B in place.
        helper.postDelete(URL_A);
        awaitStored(URL_A, false);
        assertNotNull(helper.getCachedEntry(URL_B));

        // Clearing the cache removes the remaining entry too.
        helper.postClearCache();
        awaitStored(URL_B, false);
    }

    /**
     * Polls every 10 ms, for up to five seconds, until the entry's presence matches stored. It
     * then asserts once more, so a timeout fails with the URL in the message.
     */
    private void awaitStored(String url, boolean stored) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while ((helper.getCachedEntry(url) != null) != stored && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        if (stored) {
            assertNotNull(url + " was not stored", helper.getCachedEntry(url));
        } else {
            assertNull(url + " was not forgotten", helper.getCachedEntry(url));
        }
    }
}
