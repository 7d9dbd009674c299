package com.vallenex.android.constants;

/**
 * Recording state of a program: not scheduled, scheduled as a single or series recording (enabled
 * or not), in conflict, or recorded as an asset.
 */
public enum Task {
    UNSCHEDULED,
    SINGLE_RECORDING,
    SERIES_RECORDING,
    SINGLE_RECORDING_DISABLED,
    SERIES_RECORDING_DISABLED,
    CONFLICTING_RECORDING,
    SINGLE_ASSET,
    SERIES_ASSET,
    FAILED_ASSET
}
