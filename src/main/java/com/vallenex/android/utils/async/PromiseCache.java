package com.vallenex.android.utils.async;

/**
 * Told by a promise whenever its result appears, is forgotten or is handed to a subscriber, so a
 * cache of promises can keep the results that are used and forget the others.
 */
public interface PromiseCache<K, T> {
    void resultAppeared(Promise<T> promise);

    void resultDisappeared(Promise<T> promise);

    void resultAccessed(Promise<T> promise);
}
