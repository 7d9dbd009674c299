package com.vallenex.android.interfaces;

/**
 * Adds the VOD-specific unit on top of the video details.
 */
public interface VodAsset extends VideoDetails, VodAssetUnit {
	/**
	 * Method for setting VodAssetUnit properties
	 * 
	 * @param vodAssetUnit
	 */
	public void setVodAssetUnit(VodAssetUnit vodAssetUnit);

	/**
	 * Method for getting VodAssetUnit properties
	 * 
	 * @return
	 */
	public VodAssetUnit getVodAssetUnit();
}
