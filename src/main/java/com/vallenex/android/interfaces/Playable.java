package com.vallenex.android.interfaces;

/**
 * This Interface represents all Playable object properties.
 */
public interface Playable extends CommonInfo, PlayableUnit {

    /**
     * get a PlayableUnit
     *
     * @return PlayableUnit
     */
    PlayableUnit getPlayableUnit();

    /**
     * Set the PlayableUnit
     *
     * @param playableUnit - the PlayableUnit object
     */
    void setPlayableUnit(PlayableUnit playableUnit);
}
