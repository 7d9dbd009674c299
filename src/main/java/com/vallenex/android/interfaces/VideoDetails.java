package com.vallenex.android.interfaces;

/**
 * Combines common info, credits and genre with VideoDetailsUnit fields, which are set as one
 * block.
 */
public interface VideoDetails extends CommonInfo, Credits, Genre,
		VideoDetailsUnit {
	/**
	 * Method for setting VideoDetailsUnit properties
	 * 
	 * @param videoDetailsUnit
	 */
	public void setVideoDetailsUnit(VideoDetailsUnit videoDetailsUnit);

	/**
	 * Method for getting VideoDetailsUnit properties
	 * 
	 * @return
	 */
	public VideoDetailsUnit getVideoDetailsUnit();
}
