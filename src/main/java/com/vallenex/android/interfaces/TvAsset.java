package com.vallenex.android.interfaces;

/**
 * This Interface represents all TvAsset object properties
 */
public interface TvAsset extends TvProgram, VideoDetails, TvAssetUnit {

    /**
     * get a TvAssetUnit
     *
     * @return TvAssetUnit
     */
    TvAssetUnit getTvAssetUnit();

    /**
     * Set the TvAssetUnit interface
     *
     * @param assetUnit - the TvAssetUnit object
     */
    void setTvAssetUnit(TvAssetUnit assetUnit);

}
