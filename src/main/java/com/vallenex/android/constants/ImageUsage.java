package com.vallenex.android.constants;

/**
 * What an image is meant for. The names are the server's "usage" values, and parcels store the
 * ordinal, so neither the names nor their order may change.
 */
public enum ImageUsage {
    BROWSE,
    CH_LOGO,
    DETAILS,
    S_DESC
}
