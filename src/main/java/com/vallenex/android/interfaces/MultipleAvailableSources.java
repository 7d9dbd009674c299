package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * This Interface represents all MultiAssets object properties
 */
public interface MultipleAvailableSources extends MultipleAvailableSourcesUnit {

    /**
     * get a MultipleAvailableSourcesUnit
     *
     * @return MultipleAvailableSourcesUnit
     */
    MultipleAvailableSourcesUnit getMultipleAvailableSourcesUnit();

    /**
     * Set the MultipleAvailableSourcesUnit interface
     *
     * @param multipleAvailableSourcesUnit - the MultipleAvailableSourcesUnit object
     */
    void setMultipleAvailableSourcesUnit(MultipleAvailableSourcesUnit multipleAvailableSourcesUnit);

    /**
     * Enum of supported extra sources
     */
    enum Source {
        /**
         * Reordering these constants changes their ordinal values. That matters wherever ordinals
         * are stored or compared.
         */
        LIVE_TV, FUTURE_LIVE_TV, CATCHUP_TV, RECORDINGS, UNKNOWN
    }

    /**
     * Interface of the main source
     */
    interface MainSource extends Parcelable {

        /**
         * Get the channel id of main source
         */
        int getChannelId();

        /**
         * Get the start date time of the main source
         */
        long getStartDateTime();
    }
}
