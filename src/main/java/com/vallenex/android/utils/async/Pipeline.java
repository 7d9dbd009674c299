package com.vallenex.android.utils.async;

import com.vallenex.android.utils.ItvLog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A named pool of worker threads that runs the work of its promises. A prioritized pipeline takes
 * the queued work by Priority, and in order of request within one priority; otherwise work runs in
 * order of request.
 */
public class Pipeline {
    private static final String TAG = "Pipeline";

    private final String name;
    private final boolean prioritized;
    private final ThreadPoolExecutor executor;
    private final AtomicInteger threadCounter = new AtomicInteger();
    /**
     * Request order, so work of equal priority keeps first come, first served.
     */
    private final AtomicLong sequence = new AtomicLong();

    public Pipeline(String name, Options opts) {
        this.name = name;
        this.prioritized = opts.prioritized;
        BlockingQueue<Runnable> queue = prioritized ? new PriorityBlockingQueue<Runnable>() : new LinkedBlockingQueue<Runnable>();
        // Core and maximum sizes are equal: with an unbounded queue the pool never grows beyond
        // its core size anyway.
        executor = new ThreadPoolExecutor(opts.workers, opts.workers, 30L, TimeUnit.SECONDS, queue, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, Pipeline.this.name + " " + threadCounter.incrementAndGet());
            }
        });
    }

    /**
     * The promise runs the callable on a worker when it is first requested, at the priority of
     * that request. The callable's result, a promise, is then followed; an exception it throws
     * fails the promise.
     */
    public <T> Promise<T> makePromise(Callable<Promise<T>> callable) {
        return new PipelinePromise<T>(callable);
    }

    /**
     * Queued work that has not started is dropped. Waits up to the timeout for running work, then
     * interrupts it.
     */
    public void shutdown(long timeout, TimeUnit unit) {
        executor.shutdown();
        try {
            if (!executor.awaitTermination(timeout, unit)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    private void submit(Job job) {
        try {
            executor.execute(job);
        } catch (RejectedExecutionException e) {
            // The pipeline has been shut down.
            ItvLog.w(TAG, name + " rejected work", e);
            job.callback.onFinish(new HopelessFuture<Object>(e));
        }
    }

    /**
     * A job still queued is queued again at the more urgent priority; one already taken by a worker
     * is left alone.
     */
    private void raise(Job job, Priority priority) {
        if (!prioritized || priority.compareTo(job.priority) >= 0) {
            return;
        }
        if (executor.remove(job)) {
            job.priority = priority;
            submit(job);
        }
    }

    /**
     * Earlier constants are more urgent: CRITICAL work runs first and OFFLINE work last.
     */
    public enum Priority {
        CRITICAL, MEDIUM, OFFLINE
    }

    public static class Options {
        private boolean prioritized;
        private int workers = 1;

        public Options setPrioritized(boolean prioritized) {
            this.prioritized = prioritized;
            return this;
        }

        public Options setWorkers(int workers) {
            this.workers = workers;
            return this;
        }
    }

    private final class Job implements Runnable, Comparable<Job> {
        private final Callable<?> callable;
        private final Promise.Callback<Object> callback;
        private final long order;
        private volatile Priority priority;
        private volatile boolean cancelled;

        Job(Callable<?> callable, Promise.Callback<Object> callback, Priority priority) {
            this.callable = callable;
            this.callback = callback;
            this.priority = priority;
            this.order = sequence.getAndIncrement();
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            Object result;
            try {
                result = callable.call();
            } catch (Exception e) {
                callback.onFinish(new HopelessFuture<Object>(e));
                return;
            }
            // A promise as the value is followed by the promise's internal callback.
            callback.onFinish(new Present<Object>(result));
        }

        @Override
        public int compareTo(Job other) {
            int c = priority.compareTo(other.priority);
            return c != 0 ? c : Long.compare(order, other.order);
        }
    }

    private final class PipelinePromise<T> extends Promise<T> {
        private Job job;

        PipelinePromise(Callable<Promise<T>> producer) {
            super(producer);
        }

        @Override
        protected void doRequest(Priority maxPriority) {
            // The job answers the callback of this run; after cancel() that callback ignores it.
            Job j = new Job(producer, internalCallback, maxPriority);
            synchronized (this) {
                job = j;
            }
            submit(j);
        }

        @Override
        protected void request(Priority priority) {
            super.request(priority);
            Job j;
            synchronized (this) {
                j = job;
            }
            if (j != null) {
                raise(j, maxPriority);
            }
        }

        @Override
        protected void doCancel() {
            Job j;
            synchronized (this) {
                j = job;
                job = null;
            }
            if (j != null) {
                j.cancelled = true;
                executor.remove(j);
            }
        }
    }
}
