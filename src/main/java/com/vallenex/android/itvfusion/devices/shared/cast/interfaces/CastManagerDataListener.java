package com.vallenex.android.itvfusion.devices.shared.cast.interfaces;

import com.google.android.gms.cast.framework.CastSession;

/**
 * Receives the result of a parental check of the cast content.
 */
public interface CastManagerDataListener {

    /**
     * @param isRestricted         whether the content needs the parental PIN
     * @param timeUntilSessionStop time in ms at which the cast session must stop, or -1 for none
     * @param deviceId             this device's id
     * @param castSession          the session the check was made for; may be null
     */
    void receivedData(boolean isRestricted, long timeUntilSessionStop, String deviceId, CastSession castSession);
}
