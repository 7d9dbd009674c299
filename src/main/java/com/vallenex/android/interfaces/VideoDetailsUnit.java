package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * This Interface represents all VideoDetails object properties
 */
public interface VideoDetailsUnit extends Parcelable {

    /**
     * Same signature as PlayableUnit.getDuration and TvProgramUnit.getDuration, which the hosts
     * also implement.
     */
    int getDuration();

    boolean isHD();

    boolean isCC();

    String getYear();

    /**
     * True when a trailer URI is set
     */
    boolean hasTrailer();

    /**
     * Get the trailer URI, "" when there is none
     */
    String getTrailer();

}
