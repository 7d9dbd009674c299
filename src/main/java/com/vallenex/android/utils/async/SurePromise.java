package com.vallenex.android.utils.async;

/**
 * A promise of a value known from the start (see Promise.forValue).
 */
public class SurePromise<T> extends Promise<T> {
    private final T value;

    public SurePromise(T value) {
        super(null);
        this.value = value;
    }

    public T get() {
        return value;
    }

    @Override
    protected void doRequest(Pipeline.Priority maxPriority) {
        internalCallback.onFinish(new Present<Object>(value));
    }
}
