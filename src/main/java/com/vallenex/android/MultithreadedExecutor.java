/*
 * Shared, fixed-size pool of low-priority background threads used by every subclass through
 * execute. Each task is wrapped in a recycled Executable carrying two priority keys and a
 * submission sequence number. The static PriorityBlockingQueue orders waiting tasks by those
 * values. Worker threads are created through a factory that tags their network traffic and names
 * them in sequence.
 */
package com.vallenex.android;

import android.net.TrafficStats;

import androidx.annotation.NonNull;

import com.vallenex.android.interfaces.Singleton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class provide a thread pool for the child classes Which should not execute only in a single
 * thread.
 *
 */

public abstract class MultithreadedExecutor implements Singleton {
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static int threadCounter = 0;
    /**
     * Orders queued Executables with their compareTo, so the head is the highest-priority,
     * earliest-submitted task.
     */
    private static final BlockingQueue<Runnable> EXECUTOR_QUEUE = new PriorityBlockingQueue<>();

    // minimum-priority threads, tagged for traffic stats
    private static final ThreadFactory LOW_PRIORITY_THREAD_FACTORY = new ThreadFactory() {
        @Override
        public Thread newThread(@NonNull Runnable r) {
            // Wraps the pool's worker loop rather than a single task, so the fixed traffic-stats
            // tag is set once and covers every task that thread runs.
            Runnable wrapper = new Runnable() {
                @Override
                public void run() {
                    TrafficStats.setThreadStatsTag(3333);
                    r.run();
                }
            };

            final int number;
            // Locks on the class so concurrent thread creation still gets distinct numbers for the
            // thread names.
            synchronized (MultithreadedExecutor.class) {
                number = threadCounter++;
            }
            Thread thread = new Thread(wrapper, "Data Collector " + number);
            thread.setPriority(Thread.MIN_PRIORITY);
            return thread;
        }
    };

    /**
     * Core and maximum sizes are equal and the queue is unbounded, so there are never more than
     * CPU_COUNT * 2 threads. Until that many exist, a new task starts its own thread directly, and
     * priority ordering only affects tasks waiting in the queue.
     */
    protected static final ThreadPoolExecutor EXECUTOR_POOL = new ThreadPoolExecutor(
            CPU_COUNT * 2, CPU_COUNT * 2, 30L, TimeUnit.SECONDS,
            EXECUTOR_QUEUE, LOW_PRIORITY_THREAD_FACTORY);

    /**
     * Place a runnable inside the fixed thread pool for execution
     *
     * @param task to be run in a different thread
     */
    protected final void execute(Runnable task, long priority1, long priority2) {
        // Each submission records the calling executor weakly with the task, so a queued task does
        // not keep the executor alive.
        Executable executable = Executable.from(this, task, priority1, priority2);
        EXECUTOR_POOL.execute(executable);
    }

    protected final void execute(Runnable task) {
        // Both priorities are 0, so plain submissions run after higher-priority ones and in
        // submission order among themselves.
        execute(task, 0, 0);
    }

    public abstract void cleanup();

    @Override
    public Class<? extends Singleton> hashClass() {
        return getClass();
    }

    private static class Executable implements Runnable, Comparable<Executable> {
        private static final String TAG = "Executable";
        private static final ArrayList<Executable> pool = new ArrayList<>();
        private static int CREATED_COUNT = 0;
        private static final AtomicLong SEQUENCE = new AtomicLong();
        private Runnable mRunnable;
        private String hash;
        private boolean executed;
        private long priority1;
        private long priority2;
        private long order;
        private WeakReference<MultithreadedExecutor> executor;

        /**
         * Takes a pooled instance when one exists. An empty pool makes remove(0) throw
         * IndexOutOfBoundsException, which is the signal to allocate a new one. Every field is
         * then reset for the new task.
         */
        private static Executable from(MultithreadedExecutor executor, Runnable runnable, long priority1, long priority2) {
            Executable instance;
            try {
                synchronized (pool) {
                    instance = pool.remove(0);
                }
            } catch (IndexOutOfBoundsException ioob) {
                instance = new Executable();
                CREATED_COUNT++;
            }
            instance.executor = new WeakReference<>(executor);
            instance.mRunnable = runnable;
            instance.hash = Integer.toHexString(runnable.hashCode());
            instance.executed = false;
            instance.priority1 = priority1;
            instance.priority2 = priority2;
            instance.order = SEQUENCE.getAndIncrement();
            return instance;
        }

        /**
         * Drops the runnable reference before returning to the shared pool, so pooled instances do
         * not hold finished tasks.
         */
        private void recycle() {
            mRunnable = null;
            synchronized (pool) {
                pool.add(this);
            }
        }

        @Override
        public void run() {
            // Only a runnable that returns normally lets this instance be recycled.
            if (mRunnable != null) {
                mRunnable.run();
                executed = true;
                recycle();
            }
        }

        @Override
        public int compareTo(@NonNull Executable executable) {
            // Sorts descending on priority1, then priority2, then ascending on sequence. For
            // example, priority1 5 versus 2 gives Long.compare(2, 5) = -1, so the 5 is dequeued
            // first.
            if (priority1 != executable.priority1) {
                return Long.compare(executable.priority1, priority1);
            } else if (priority2 != executable.priority2) {
                return Long.compare(executable.priority2, priority2);
            } else {
                // Equal priorities run in the order they were submitted.
                return Long.compare(order, executable.order);
            }
        }
    }
}
