package com.vallenex.android.utils.async;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that has already failed. get() throws a CancellationException or InterruptedException
 * as it is, so Promise.AbstractCallback routes it to onCancel or onInterrupt; any other exception
 * comes wrapped in an ExecutionException and reaches onError.
 */
public class HopelessFuture<T> implements Future<T> {
    private final Exception e;

    public HopelessFuture(Exception e) {
        this.e = e;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return e instanceof CancellationException;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        if (e instanceof CancellationException) {
            throw (CancellationException) e;
        }
        if (e instanceof InterruptedException) {
            throw (InterruptedException) e;
        }
        throw new ExecutionException(e);
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException {
        return get();
    }
}
