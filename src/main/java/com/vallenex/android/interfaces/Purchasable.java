package com.vallenex.android.interfaces;

/**
 * This Interface represents all Purchasable object properties
 */
public interface Purchasable extends PurchasableUnit {

    /**
     * get a PurchasableUnit
     *
     * @return PurchasableUnit
     */
    PurchasableUnit getPurchasableUnit();

    /**
     * Set the PurchasableUnit interface
     *
     * @param purchasableUnit - the PurchasableUnit object
     */
    void setPurchasableUnit(PurchasableUnit purchasableUnit);
}
