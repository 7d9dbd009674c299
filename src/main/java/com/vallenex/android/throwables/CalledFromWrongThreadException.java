package com.vallenex.android.throwables;

/**
 * A method that must run on a given thread was called from another one.
 */
public class CalledFromWrongThreadException extends Exception {
    private static final long serialVersionUID = 1L;

    public CalledFromWrongThreadException(String message) {
        super(message);
    }
}
