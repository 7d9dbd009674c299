package com.vallenex.android.interfaces;

/**
 * Being Playable, a channel also exposes all CommonInfo and PlayableUnit properties.
 */
public interface TvChannel extends Playable, TvChannelUnit {

    /**
     * Get the TvChannelUnit
     *
     * @return the TvChannelUnit object
     */
    TvChannelUnit getTvChannelUnit();

    /**
     * Set the TvChannelUnit.
     *
     * @param unit - the TvChannelUnit object
     */
    void setTvChannelUnit(TvChannelUnit unit);

}
