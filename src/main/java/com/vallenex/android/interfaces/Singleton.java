package com.vallenex.android.interfaces;

/**
 * An object kept once per process by ItvFusionApp, in a registry keyed by {@link #hashClass()}.
 */
public interface Singleton {

    /**
     * @return the key this instance is registered under; the instance must be of that type
     */
    Class<? extends Singleton> hashClass();

    /**
     * Releases what the instance holds. Called when it is released or replaced in the registry.
     */
    void cleanup();

}
