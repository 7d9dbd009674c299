/*
 * Translates numeric playback status codes into named results and back.
 */
package com.vallenex.android.constants;

public enum PlayStatus {
    OK(0),
    STANDBY(1),
    PARENTAL(2),
    NOT_PURCHASED(3),
    RESTRICTED(4),
    NO_CONTENT(5),
    CANNOT_EXECUTE(6),
    REQUEST_REJECTED(7),
    TECHNICALLY_UNPLAYABLE(8),
    DEVICE_TYPE_DENIED(99),
    UNKNOWN_ERROR(-1);

    private final int mValue;

    private PlayStatus(int v) {
        mValue = v;
    }

    /**
     * Unknown codes such as 42 fall back to UNKNOWN_ERROR, as does -1 itself.
     */
    public static PlayStatus parse(int status) {
        for (PlayStatus it : PlayStatus.values()) {
            if (it.mValue == status) {
                return it;
            }
        }
        return UNKNOWN_ERROR;
    }

    public int getValue() {
        return mValue;
    }
}
