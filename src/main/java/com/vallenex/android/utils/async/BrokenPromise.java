package com.vallenex.android.utils.async;

/**
 * A promise that fails with the exception it was made with (see Promise.forError).
 */
public class BrokenPromise<T> extends Promise<T> {
    private final Exception e;

    public BrokenPromise(Exception e) {
        super(null);
        this.e = e;
    }

    @Override
    protected void doRequest(Pipeline.Priority maxPriority) {
        internalCallback.onFinish(new HopelessFuture<Object>(e));
    }
}
