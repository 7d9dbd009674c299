/*
 * Lists the fragment kinds as plain constants with no fields or behaviour, so callers tell them
 * apart only by identity.
 */
package com.vallenex.android.itvfusion.devices.shared.constants;

public enum ItvFragmentType {
        LIVE_TV,
        VOD,
        VOD_FILTERS,
        REMOTE,
        MAIN,
        DETAILS,
        SEARCH,
        RECORDINGS,
        MULTISCREEN,
        SCHEDULES,
        SOURCES,
        RECOMMENDATIONS,
        ABOUT,
        CAST,
        APP_LIBRARY,
        VOD_STOREFRONT,
        MX_DETAILS_INFO
}
