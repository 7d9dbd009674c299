/*
 * Signals a failed server exchange and can carry a request URI, a raw response code or an
 * EdgeCommError, each set by a different constructor. getError substitutes a shared default with
 * code -1 when no error was given, so it never returns null.
 */
package com.vallenex.android.throwables;

import java.net.URI;

public class EdgeCommException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * One instance shared by all exceptions, built with code -1 and an empty message.
     */
    private static final EdgeCommError DEFAULT = new EdgeCommError(-1, "");

    private URI uri = null;
    private EdgeCommError error;

    private int code = -1;

    public EdgeCommException(String str) {
        super(str);
    }

    public EdgeCommException(Exception e) {
        super(e);
    }

    public EdgeCommException(String msg, URI uri) {
        super(msg);
        this.uri = uri;
    }

    public EdgeCommException(int code) {
        // Only this constructor sets code. The error stays unset, so getError still returns
        // DEFAULT.
        super("Code: " + code);
        this.code = code;
    }

    public EdgeCommException(EdgeCommError error) {
        // String.valueOf gives "null" for a null error, otherwise the error's "Code: … Message: …
        // Name: …" text.
        super(String.valueOf(error));
        this.error = error;
    }

    /**
     * Expired token, reported with code 403.
     */
    public static class TokenExpired extends EdgeCommException {
        public TokenExpired() {
            super(403);
        }
    }

    public URI getUri() {
        return uri;
    }

    public EdgeCommError getError() {
        return error == null ? DEFAULT : error;
    }

    public void setError(EdgeCommError error) {
        this.error = error;
    }

    public int getResponseCode() {
        return code;
    }

}
