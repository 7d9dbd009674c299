package com.vallenex.android.interfaces;

/**
 * One episode of a TV show, with the sources it can be watched from.
 */
public interface TvEpisode extends MultipleSources, Episodic {

    /**
     * Get the URI of the season the episode belongs to
     */
    String getSeasonUri();

}
