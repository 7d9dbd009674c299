package com.vallenex.android.interfaces;

/**
 * This Interface represents all NumberedItem object properties
 */
public interface NumberedItem extends NumberedItemUnit {

    /**
     * get a NumberedItemUnit
     *
     * @return NumberedItemUnit
     */
    NumberedItemUnit getNumberedItemUnit();

    /**
     * Set the NumberedItemUnit interface
     *
     * @param numberedItemUnit - the NumberedItemUnit object
     */
    void setNumberedItemUnit(NumberedItemUnit numberedItemUnit);

}
