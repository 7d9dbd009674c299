package com.vallenex.android.interfaces;

/**
 * This Interface represents all TvSeason object properties
 */
public interface TvSeason extends TvSeasonUnit {

    /**
     * get a TvSeasonUnit
     *
     * @return TvSeasonUnit
     */
    TvSeasonUnit getTvSeasonUnit();

    /**
     * Set the TvSeasonUnit interface
     *
     * @param tvSeasonUnit - the TvSeasonUnit object
     */
    void setTvSeasonUnit(TvSeasonUnit tvSeasonUnit);

}
