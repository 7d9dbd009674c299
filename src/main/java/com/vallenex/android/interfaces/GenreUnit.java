package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * This Interface represents all Genre object properties
 */
public interface GenreUnit extends Parcelable {

    /**
     * Get the genres as one display string, for example "Drama, Comedy"
     */
    String getGenre();

    /**
     * Set the genre string
     * @param genre - the genres as one display string
     */
    void setGenre(String genre);

}
