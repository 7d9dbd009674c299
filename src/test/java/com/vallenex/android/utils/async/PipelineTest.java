/*
 * Checks that a prioritized Pipeline with one worker runs queued work in order of priority. A
 * first task holds the only worker while four more are queued at mixed priorities, one of them
 * raised later through subscribe. The task names are recorded as each task runs.
 */
package com.vallenex.android.utils.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PipelineTest {

    @Test
    public void runsMoreUrgentWorkFirst() throws Exception {
        // With a single worker, the blocking task below takes it over, so everything posted after
        // it waits in the queue.
        Pipeline pipeline = new Pipeline("TEST", new Pipeline.Options().setPrioritized(true).setWorkers(1));
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(4);
        final List<String> order = Collections.synchronizedList(new ArrayList<String>());
        try {
            // The blocker signals when it starts, then holds the worker until release opens.
            pipeline.makePromise(new Callable<Promise<Void>>() {
                @Override
                public Promise<Void> call() throws Exception {
                    started.countDown();
                    release.await();
                    return null;
                }
            }).poke(Pipeline.Priority.CRITICAL);
            // Waiting until the worker is busy makes the next tasks queue instead of running at
            // once.
            assertTrue(started.await(5, TimeUnit.SECONDS));

            pipeline.makePromise(record("offline", order, done)).poke(Pipeline.Priority.OFFLINE);
            pipeline.makePromise(record("medium", order, done)).poke(Pipeline.Priority.MEDIUM);
            pipeline.makePromise(record("critical", order, done)).poke(Pipeline.Priority.CRITICAL);
            // Queued at OFFLINE, then asked for at CRITICAL while still waiting.
            Promise<Void> raised = pipeline.makePromise(record("raised", order, done));
            // Poked at OFFLINE first; subscribing at CRITICAL while it still waits is expected to
            // move it up, right after the task that was already queued at CRITICAL.
            raised.poke(Pipeline.Priority.OFFLINE);
            raised.subscribe(new Promise.Callback<Void>() {
                @Override
                public void onFinish(Future<Void> what) {
                }
            }, Pipeline.Priority.CRITICAL);

            // Frees the worker, so the queued tasks run one at a time.
            release.countDown();
            assertTrue(done.await(5, TimeUnit.SECONDS));
            assertEquals(Arrays.asList("critical", "raised", "medium", "offline"), order);
        } finally {
            // Opening the latch again is harmless when it is already open, and it frees the worker
            // if an assertion failed first, so shutdown is not held up by the blocked task.
            release.countDown();
            pipeline.shutdown(5, TimeUnit.SECONDS);
        }
    }

    /**
     * Returns a task that records its name and counts down done; it returns no promise.
     */
    private static Callable<Promise<Void>> record(final String name, final List<String> order, final CountDownLatch done) {
        return new Callable<Promise<Void>>() {
            @Override
            public Promise<Void> call() {
                order.add(name);
                done.countDown();
                return null;
            }
        };
    }
}
