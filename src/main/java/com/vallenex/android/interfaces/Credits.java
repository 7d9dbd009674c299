package com.vallenex.android.interfaces;

/**
 * This Interface represents all Credits object properties
 */
public interface Credits extends CreditsUnit {

    /**
     * get a CreditsUnit
     *
     * @return CreditsUnit
     */
    CreditsUnit getCreditsUnit();

    /**
     * Set the CreditsUnit interface
     *
     * @param creditsUnit - the CreditsUnit object
     */
    void setCreditsUnit(CreditsUnit creditsUnit);

}
