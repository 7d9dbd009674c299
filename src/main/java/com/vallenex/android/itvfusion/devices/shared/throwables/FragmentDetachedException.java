package com.vallenex.android.itvfusion.devices.shared.throwables;

/**
 * Thrown when a fragment or the main activity is needed but is no longer attached.
 */
public class FragmentDetachedException extends Exception {

    public FragmentDetachedException(String message) {
        super(message);
    }
}
