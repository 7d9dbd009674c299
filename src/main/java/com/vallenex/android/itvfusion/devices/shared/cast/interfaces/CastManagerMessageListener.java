package com.vallenex.android.itvfusion.devices.shared.cast.interfaces;

import android.app.PendingIntent;

/**
 * Implemented by the activity in front, which CastManager asks to act for it.
 */
public interface CastManagerMessageListener {

    /**
     * Asks for a parental check of the content with this uri and external source type; the result
     * goes to listener.
     */
    void onUpdateReceived(String uri, String type, CastManagerDataListener listener);

    void onRestrictedMiniControllerClicked();

    void onCastActivityRestart(PendingIntent intent);
}
