package com.vallenex.android.interfaces;

import android.os.Parcelable;

public interface VodAssetUnit extends Parcelable {
	/**
	 * final key representing the series uri of the vod asset
	 */
	public static final String SERIES_URI = "VodAssetUnit.series_uri";
	/**
	 * Keys for the season location and series title, with the same prefix as SERIES_URI.
	 */
	public static final String SEASON_URI = "VodAssetUnit.season_uri";
	public static final String SERIES_TITLE = "VodAssetUnit.series_title";

	/**
	 * Method for retrieving the series uri location of the vod asset
	 * 
	 * @return
	 */
	public String getSeriesUri();
	/**
	 * Season location and series title that go with getSeriesUri().
	 */
	public String getSeasonUri();
	public String getSeriesTitle();


	/**
	 * Set the trailer.
	 * @param trailerPlayable
	 */
	public void setTrailerPlayable(Playable trailerPlayable);

	/**
	 * Get the trailer.
	 * @return 
	 */
	public Playable getTrailerPlayable();
}
