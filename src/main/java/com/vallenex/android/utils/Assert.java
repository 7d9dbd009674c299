package com.vallenex.android.utils;

/**
 * Checks of conditions that callers require; a failed check throws {@link AssertionError}.
 */
public final class Assert {

    private Assert() {}

    public static void assertNotNull(Object object) {
        if (object == null) {
            throw new AssertionError("expected a non-null object");
        }
    }
}
