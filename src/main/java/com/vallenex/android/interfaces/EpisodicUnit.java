package com.vallenex.android.interfaces;

import android.content.Context;
import android.os.Parcelable;

/**
 * This Interface represents all Episodic object properties
 */
public interface EpisodicUnit extends Parcelable {

    /**
     * These keys use the "Episodic." prefix, not the interface name. Any lookup must use the exact
     * strings.
     */
    String EPISODE_NUMBER = "Episodic.episode_number";
    String EPISODE_TITLE = "Episodic.episode_title";
    String SEASON_NUMBER = "Episodic.season_number";

    int getEpisodeNumber();

    /**
     * Get the episode title
     */
    String getEpisodeTitle();

    /**
     * Set the episode title
     * @param episodeTitle - the episode title
     */
    void setEpisodeTitle(String episodeTitle);

    /**
     * Get the season number
     */
    int getSeasonNumber();


    /**
     * Get season and episode string
     *
     * @param context the context
     * @return returns formatted string with season number and episode number
     */
    String getSeasonEpisodeString(Context context);

}
