/*
 * Wraps a value that is already known in a Future, so code that takes futures, such as a promise
 * callback, gets its result at once without waiting.
 */
package com.vallenex.android.utils.async;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A future that already holds its value.
 */
public class Present<T> implements Future<T> {
    private final T value;

    public Present(T value) {
        this.value = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Nothing is pending, so there is nothing to cancel; the call reports false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        // The timeout is ignored because the value is never waited for.
        return value;
    }
}
