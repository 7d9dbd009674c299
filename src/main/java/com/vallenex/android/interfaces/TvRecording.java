package com.vallenex.android.interfaces;

/**
 * Represents a program that is recorded
 */
public interface TvRecording extends TvAsset, TvRecordingUnit, Episodic {
	/**
	 * Method for retrieving the TvRecordingUnit data
	 * 
	 * @return TvRecordingUnit data
	 */
	public TvRecordingUnit getTvRecordingUnit();

	/**
	 * Method for setting the TvRecordingUnit data
	 * 
	 * @param data
	 *            TvRecordingUnit data
	 */
	public void setTvRecordingUnit(TvRecordingUnit data);
}
