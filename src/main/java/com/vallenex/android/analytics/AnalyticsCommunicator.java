/*
 * Declares the analytics communicator contract, combining Communicator and Singleton, with a
 * Builder whose initialize passes the application context and certificate resource to
 * AnalyticsUrlCommunicator.instantiate.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

interface AnalyticsCommunicator
    extends Communicator, Singleton
{

    public static class Builder
    {
        public static void initialize(Context context, int certificateRes)
        {
            AnalyticsUrlCommunicator.instantiate(context.getApplicationContext(), certificateRes);
        }
    }

    static final String TAG = AnalyticsCommunicator.class.getSimpleName();

}
