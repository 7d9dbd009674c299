package com.vallenex.android.interfaces;

/**
 * This Interface represents all MultipleSources object properties
 */
public interface MultipleSources extends MultipleAvailableSources, MultipleSourcesUnit {

    /**
     * get a MultipleSourcesUnit
     *
     * @return MultipleSourcesUnit
     */
    MultipleSourcesUnit getMultipleSourcesUnit();

    /**
     * Set the MultipleSourcesUnit interface
     *
     * @param multipleSourcesUnit - the MultipleSourcesUnit object
     */
    void setMultipleSourcesUnit(MultipleSourcesUnit multipleSourcesUnit);

}
