package com.vallenex.android.multiscreen;

/**
 * Where playback goes: nowhere, this screen, or a companion device.
 */
public enum CompanionScreenType {
    UNAVAILABLE,
    LOCAL,
    COMPANION
}
