/*
 * Adapts the shared URL communicator to the analytics communicator role, with a factory that also
 * reports each new instance to the application's singleton registry.
 */
package com.vallenex.android.analytics;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Singleton;

class AnalyticsUrlCommunicator extends AbsUrlCommunicator implements AnalyticsCommunicator {

    public static AnalyticsUrlCommunicator instantiate(Context context, int compressionFlags) {
        AnalyticsUrlCommunicator communicator = new AnalyticsUrlCommunicator(context, compressionFlags);

        ItvFusionApp.onSingletonInstantiated(communicator);

        return communicator;
    }

    AnalyticsUrlCommunicator(Context context, int compressionFlags) {
        super(context, compressionFlags);
    }

    /**
     * Reports the AnalyticsCommunicator interface, not the concrete class, as its hash class.
     */
    @Override
    public Class<? extends Singleton> hashClass() {
        return AnalyticsCommunicator.class;
    }

    @Override
    public void cleanup() {
        // nothing relevant to cleanup
    }

}
