package com.vallenex.android;

/**
 * Told when the session ends at once and the screen holding it has to let go of it.
 *
 * @see ItvFusionApp#emergencyRelease()
 */
public interface SessionExpireListener {
    void release();
}
