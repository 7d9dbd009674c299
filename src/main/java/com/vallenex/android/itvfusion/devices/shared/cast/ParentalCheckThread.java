package com.vallenex.android.itvfusion.devices.shared.cast;

import com.google.android.gms.cast.framework.CastSession;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerMessageListener;
import com.vallenex.android.utils.ItvLog;

/**
 * Finds out whether the content being cast needs the parental PIN and stores the answer as
 * CastManager's content restriction. The look-up itself is the one the registered message listener
 * runs (CastParentalCheckRunnable). Only the uri is known here, so the content is looked up as a
 * back-office item.
 */
public class ParentalCheckThread extends Thread {

    private static final String TAG = ParentalCheckThread.class.getSimpleName();

    private final String uri;

    public ParentalCheckThread(String uri) {
        this.uri = uri;
    }

    @Override
    public void run() {
        final CastManager castManager = CastManager.getInstance();
        CastManagerMessageListener listener = castManager.mListener.get();
        if (listener == null) {
            ItvLog.d(TAG, "No listener to check " + uri);
            return;
        }
        listener.onUpdateReceived(uri, ExternalSourceType.BACKOFFICE.getType(), new CastManagerDataListener() {
            @Override
            public void receivedData(boolean isRestricted, long timeUntilSessionStop, String deviceId, CastSession castSession) {
                castManager.setContentParentalRestricted(isRestricted);
            }
        });
    }
}
