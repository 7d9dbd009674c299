package com.vallenex.android.interfaces;

import android.os.Parcelable;

import androidx.annotation.Nullable;

/**
 * This Interface represents all TvAsset object unit properties
 */
public interface TvAssetUnit extends Parcelable {

    /**
     * Property keys for this unit. Editing a string changes the key it names.
     */
    String SCHEDULE_TYPE = "TvAssetUnit.schedule_type";
    String SERIES_ID = "TvAssetUnit.series_id";
    String EPISODIC = "TvAssetUnit.episodic";
    String SEASON_URI = "TvAssetUnit.season_uri";
    String METADATA_ID = "TvAssetUnit.metadata_id";
    String NDVR_ENABLED = "TvAssetUnit.ndvr_enabled";

    /**
     * Get Recording series identifier.
     *
     * @return recording series identifier
     */
    String getSeriesId();

    /**
     * Returns season item of TvAsset if defined.
     * Else returns null
     * @return CommonInfo or null
     */
    @Nullable
    CommonInfo getSeasonObject();

    /**
     * Returns metadata item of TvAsset if defined.
     * Else returns null
     * @return CommonInfo or null
     */
    @Nullable
    CommonInfo getMetadataObject();

    boolean isNdvrEnabled();

    ScheduleType getScheduleType();

    /**
     * Each type maps to a short two-letter code. OTHER is the fallback for anything unmatched.
     */
    enum ScheduleType {
        MOVIE("MO"),
        EPISODE("SE"),
        SPECIAL("SS"),
        MASTER("SM"),
        ONE_TIME("OT"),
        OTHER("");

        private final String key;

        ScheduleType(String key) {
            this.key = key;
        }

        /**
         * Matching ignores case, so "se" gives EPISODE. A null or unrecognised key gives OTHER,
         * because equalsIgnoreCase(null) is false.
         */
        public static ScheduleType from(String key) {
            for (ScheduleType scheduleType : values()) {
                if (scheduleType.key.equalsIgnoreCase(key)) {
                    return scheduleType;
                }
            }
            return OTHER;
        }

        /**
         * True for EPISODE, SPECIAL and MASTER. MOVIE, ONE_TIME and OTHER give false.
         */
        public boolean isSeries() {
            switch (this) {
                case EPISODE:
                case SPECIAL:
                case MASTER:
                    return true;
                default:
                    return false;
            }
        }
    }
}
