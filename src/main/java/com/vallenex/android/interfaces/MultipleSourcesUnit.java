package com.vallenex.android.interfaces;

import android.os.Parcelable;

import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;

import java.util.List;

/**
 * This Interface represents all MultipleSources object properties: the programs an item can be
 * watched from, grouped by source.
 */
public interface MultipleSourcesUnit extends Parcelable {

    /**
     * Returns the programs of the given sources, in the order the sources are given. Hosts pass
     * their available sources when called without an argument.
     */
    ItvSourcedProgramObject[] getSources(MultipleAvailableSources.Source... restrictTo);

    /**
     * Copies the title and images shared by all sources into each sourced program.
     */
    void setCommonSourcesFields(String title, List<ItvCommonObject.Image> images);

}
