/*
 * Maps recording schedule status strings to constants split into task states and asset states,
 * with INVALID for anything unrecognised.
 */
package com.vallenex.android.constants;

public enum ScheduleStatus {
    TASK_PENDING("IDLE.READY"),
    TASK_DISABLED("IDLE.ATRISK"),
    TASK_RECORDING("ACTIVE.RECORDING.FROMSTART.OK"),
    ASSET_WRITABLE("WRITABLE"),
    ASSET_PROTECTED("PROTECTED"),
    ASSET_FULL("DONE_FULL"),
    ASSET_FAILED("DONE_EMPTY"),
    ASSET_UNKNOWN("UNKNOWN"),
    ASSET_INGESTED("INGESTED"),
    ASSET_DONE_FAILED("FAILED"),
    INVALID("");


    private final String mStatus;

    private ScheduleStatus(String status) {
        mStatus = status;
    }

    /**
     * Exact, case-sensitive match: an empty string matches INVALID's own value, unknown strings
     * also give INVALID, and null throws NullPointerException.
     */
    public static ScheduleStatus parse(final String status) {
        for (ScheduleStatus it : ScheduleStatus.values()) {
            if (status.equals(it.mStatus)) {
                return it;
            }
        }
        return INVALID;
    }

    /**
     * INVALID belongs to neither group, so both checks return false for it.
     */
    public boolean isTaskStatus() {
        return this == TASK_PENDING || this == TASK_DISABLED || this == TASK_RECORDING;
    }

    public boolean isAssetStatus() {
        return this == ASSET_WRITABLE || this == ASSET_PROTECTED || this == ASSET_FULL ||
                this == ASSET_FAILED || this == ASSET_UNKNOWN || this == ASSET_INGESTED ||
                this == ASSET_DONE_FAILED;
    }
}
