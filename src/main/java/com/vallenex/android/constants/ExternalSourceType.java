package com.vallenex.android.constants;

/**
 * Where a content item comes from. Parcels store the ordinal, so the order of the constants must
 * not change.
 */
public enum ExternalSourceType {
    BACKOFFICE("BACKOFFICE"),
    LOCAL_RECORDING("LOCAL_RECORDING"),
    NETWORK_RECORDING("NETWORK_RECORDING"),
    TRANSCODED_CONTENT("TRANSCODED_CONTENT");

    private final String mType;

    private ExternalSourceType(String type) {
        mType = type;
    }

    /**
     * The inverse of {@link #getType()}. Null and unknown types give BACKOFFICE, the source of an
     * item that names none.
     */
    public static ExternalSourceType parse(String type) {
        for (ExternalSourceType it : ExternalSourceType.values()) {
            if (it.mType.equals(type)) {
                return it;
            }
        }
        return BACKOFFICE;
    }

    /**
     * @return the type string sent to other devices
     */
    public String getType() {
        return mType;
    }
}
