/*
 * Builds the communicator for multi-screen requests on the shared URL communicator; the
 * constructor replaces the caller's timeout with a fixed one.
 */
package com.vallenex.android.multiscreen;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;

/**
 * @hide
 */
class MscsUrlCommunicator extends AbsUrlCommunicator implements MscsCommunicator {

    private static final String TAG = MscsUrlCommunicator.class.getSimpleName();

    public static MscsUrlCommunicator instantiate(Context context, int timeoutInMillis) {
        return new MscsUrlCommunicator(context, timeoutInMillis);
    }

    private MscsUrlCommunicator(Context context, int timeoutInMillis) {
        super(context, timeoutInMillis);
        // Overrides the value passed to super: 90 * 1000 ms is 90 seconds, whatever
        // timeoutInMillis was.
        mTimeout = 90 * 1000;
    }
}
