/*
 * Parcelable season contract that exposes its numbered episodes and finds an episode's position by
 * its episode number.
 */
package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface TvSeasonUnit extends Parcelable {

	final static String SEASON_TITLE = "TvSeasonUnit.title";

	final static String EPISODES = "TvSeasonUnit.episodes";

	public NumberedItem[] getEpisodes();

	public int indexOfEpisode(int episodeNumber);
}
