package com.vallenex.android.throwables;

/**
 * A login was asked for while no credentials provider was set.
 */
public class MissingCredentialsProvider extends Exception {
    private static final long serialVersionUID = 1L;

    public MissingCredentialsProvider(String message) {
        super(message);
    }
}
