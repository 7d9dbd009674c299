package com.vallenex.android.interfaces;

/**
 * The VodBundleUnit contains the member declarations of a VOD bundle.
*/
public interface VodBundle extends VodBundleUnit {
	/**
	 * Method for setting VodBundleUnit properties
	 * 
	 * @param vodBundleUnit
	 */
	public void setVodBundleUnit(VodBundleUnit vodBundleUnit);

	/**
	 * Method for getting VodBundleUnit properties
	 * 
	 * @return
	 */
	public VodBundleUnit getVodBundleUnit();
}
