package com.vallenex.android.utils;

import android.os.Looper;

import com.vallenex.android.throwables.CalledFromWrongThreadException;

import java.util.ArrayDeque;

/**
 * This class is needed for creating thread that not exits as soon as run() finishes.
 * It allows you to set a queue of whatever you need that is synchronized. Thus you won't need
 * to care about synchronization issues from manager side
 * Also this class ensures that it will be created only from main thread as it provides callback for setting whatever you need.
 *
 */
@SuppressWarnings("ALL")
public class QueuedThread<E> extends Thread {
    private static final String TAG = "QueuedThread";
    private final ArrayDeque<E> queue;
    private Runnable<E> mRunnable;
    private volatile boolean mRunning;

    /**
     * Constructs a new {@code Object} with the runnable instance for callback
     *
     * @param runnable Runnable instance to be called on every potential element in a queue
     * @throws CalledFromWrongThreadException if instantiated from non-main thread
     */
    public QueuedThread(Runnable<E> runnable) throws CalledFromWrongThreadException {
        // Only the main thread's looper equals the main looper.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new CalledFromWrongThreadException(TAG + " must be instantiated from main thread");
        }
        this.queue = new ArrayDeque<E>();
        mRunnable = runnable;
    }

    @Override
    public void start() {
        // Set before super.start so that run sees true on its first check.
        mRunning = true;
        super.start();
    }

    @Override
    public void run() {
        while (mRunning) {
            // The worker waits on the queue's monitor; add, unlock and stopRunning notify that
            // same monitor.
            synchronized (queue) {
                if (queue.size() == 0 && mRunning) {
                    try {
                        // An interrupt just sends the loop back to recheck mRunning and the queue.
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            E element;
            boolean hasElement;
            synchronized (queue) {
                hasElement = queue.size() != 0;
                element = queue.poll();
            }
            if (hasElement) {
                // The callback runs on this worker thread, one element at a time.
                mRunnable.run(element);
            }
        }
    }

    /**
     * Add element to a queue.
     *
     * @param element Element to be added to a queue
     * @param first   Flag shows, wheather to push it to a top or to the tail
     */
    public synchronized void add(E element, boolean first) {
        // first puts the element at the head, so it is handled before everything already queued.
        synchronized (queue) {
            if (first) {
                queue.addFirst(element);
            } else {
                queue.addLast(element);
            }
        }
        unlock();
    }

    /**
     * Add element to a tail of a queue.
     *
     * @param element Element to be added to a queue
     */
    public synchronized void add(E element) {
        add(element, false);
    }

    public synchronized void unlock() {
        synchronized (queue) {
            queue.notifyAll();
        }
    }

    public synchronized void stopRunning() {
        // Pending elements are discarded. An element already handed to the callback still
        // finishes, and then the thread exits.
        synchronized (queue) {
            queue.clear();
        }
        mRunning = false;
        unlock();
    }

    public interface Runnable<E> {
        void run(E element);
    }
}
