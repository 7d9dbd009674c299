package com.vallenex.android.interfaces;

import android.os.Parcelable;

/**
 * This Interface represents all Multiple Available Sources object properties
 */
public interface MultipleAvailableSourcesUnit extends Parcelable {

    /**
     * SOURCES holds the typed source list. The channel id and start time together are what
     * MainSource exposes to resolve the main source.
     */
    String SOURCES = "MultipleAvailableSourcesUnit.sources";
    String MAIN_SOURCE_CHANNEL_ID = "MultipleAvailableSourcesUnit.main_source_channel_id";
    String MAIN_SOURCE_START_TIME = "MultipleAvailableSourcesUnit.main_source_start_time";

    /**
     * Returns an array of typed sources associated with current main source
     */
    MultipleAvailableSources.Source[] getAvailableSources();

    /**
     * Returns an object that contains values which will allow resolving the main source
     *
     * @return object that contains values which will allow resolving the main source
     */
    MultipleAvailableSources.MainSource getMainSource();

}
