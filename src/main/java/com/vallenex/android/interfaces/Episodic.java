package com.vallenex.android.interfaces;

/**
 * This Interface represents all Episodic object properties
 */
public interface Episodic extends EpisodicUnit {

    /**
     * get a EpisodicUnit
     *
     * @return EpisodicUnit
     */
    EpisodicUnit getEpisodicUnit();

    /**
     * Set the EpisodicUnit interface
     *
     * @param episodicUnit - the EpisodicUnit object
     */
    void setEpisodicUnit(EpisodicUnit episodicUnit);

}
