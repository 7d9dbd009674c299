package com.vallenex.android.interfaces;

import android.os.Parcelable;

import androidx.annotation.IntDef;

import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.constants.ItvObjectType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This Interface represents all ParentallyRestricted object properties
 */
public interface ParentallyRestrictedUnit extends Parcelable {

    /**
     * The prefix is spelled "ParentalyRestricted." with a single l. Keys must match it as written.
     */
    String ADULT = "ParentalyRestricted.adult";
    String RATING_DATA = "ParentalyRestricted.rating_data";
    String TYPE = "ParentalyRestricted.type";

    int IS_ADULT = 1;
    int NON_ADULT = 2;
    int UNKNOWN = 3;

    /**
     * SOURCE retention means lint checks this only at compile time. Any int can still arrive at
     * runtime.
     */
    @IntDef({IS_ADULT, NON_ADULT, UNKNOWN})
    @Retention(RetentionPolicy.SOURCE)
    @interface Adult {
    }

    boolean isRestricted();

    boolean isMarkedAsRestricted();

    /**
     * Get ItvObjectType that contain adult flag
     */
    ItvObjectType getType();

    /**
     * Get an adult flag
     *
     * @return if ADULT = 1, NON_ADULT = 2, UNKNOWN = 3 if no such info present
     */
    @Adult
    int getAdult();

    /**
     * Get an Rating
     *
     * @return rating
     */
    String getRating();

    /**
     * Get the response object for this ParentallyRestrictedUnit (the response object that contained it)
     *
     * @return the ParentalControlManager.Response object that contains this ParentallyRestrictedUnit object, NULL if was not set
     */
    ParentalControlManager.Response getParentalResponseObject();

    /**
     * Returns an object that represents an age and type-of-content parental restriction (rating) for an asset element.
     *
     * @return rating data
     */
    ParentalControlManager.AssetParentalData getRatingData();

}
