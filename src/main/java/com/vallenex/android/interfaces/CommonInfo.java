package com.vallenex.android.interfaces;

/**
 * This Interface represents all CommonInfo object properties
 */
public interface CommonInfo extends ParentalyRestricted, CommonInfoUnit, Cloneable {

    /**
     * get a CommonInfoUnit
     *
     * @return CommonInfoUnit
     */
    CommonInfoUnit getCommonInfoUnit();

    /**
     * Set the CommonInfoUnit interface
     *
     * @param commonInfoUnit - the CommonInfoUnit object
     */
    void setCommonInfo(CommonInfoUnit commonInfoUnit);
}
