package com.vallenex.android.utils;

/**
 * An id together with the title shown for it.
 */
public class IdTitle {
    private final String id;
    private final String title;

    public IdTitle(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}
