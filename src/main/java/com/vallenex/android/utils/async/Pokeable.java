package com.vallenex.android.utils.async;

/**
 * Async work that a caller can ask for: a poke starts the work at the given priority if it has not
 * run, or runs it again after a failure. A fulfilled result is kept.
 */
public interface Pokeable {
    void poke(Pipeline.Priority priority);

    void poke();
}
