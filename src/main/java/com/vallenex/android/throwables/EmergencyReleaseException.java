package com.vallenex.android.throwables;

/**
 * The session is gone, and the screen has to be released rather than go on.
 */
public class EmergencyReleaseException extends Exception {
    private static final long serialVersionUID = 1L;

    public EmergencyReleaseException() {
        super();
    }
}
