package com.vallenex.android.throwables;

/**
 * A device reported a screen type that no ItvScreenType has.
 */
public class UnknownScreenTypeException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnknownScreenTypeException(String deviceType) {
        super("Unknown screen type " + deviceType);
    }
}
