package com.vallenex.android.interfaces;

/**
 * This Interface represents all ParentallyRestricted object properties
 */
public interface ParentalyRestricted extends ParentallyRestrictedUnit {

    /**
     * get a ParentallyRestrictedUnit
     *
     * @return ParentallyRestrictedUnit
     */
    ParentallyRestrictedUnit getParentallyRestrictedUnit();

    /**
     * Set the ParentallyRestrictedUnit interface
     *
     * @param parentallyRestrictedUnit - the parentallyRestrictedUnit object
     */
    void setParentallyRestrictedUnit(ParentallyRestrictedUnit parentallyRestrictedUnit);

}
