/*
 * Builds a URL-based communicator on top of AbsUrlCommunicator and registers it as a singleton
 * keyed by the RemoteSchedulerCommunicator interface, adding no behaviour of its own.
 */
package com.vallenex.android.remotescheduler;

import android.content.Context;

import com.vallenex.android.AbsUrlCommunicator;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.interfaces.Singleton;

public class RemoteSchedulerUrlCommunicator extends AbsUrlCommunicator implements RemoteSchedulerCommunicator {

    private static final String TAG = "RemoteSchedulerUrlCommunicator";

    public static RemoteSchedulerUrlCommunicator instantiate(Context ctx, int commTimeoutMillisec) {
        Context appCtx = ctx.getApplicationContext();
        RemoteSchedulerUrlCommunicator rsc = new RemoteSchedulerUrlCommunicator(appCtx, commTimeoutMillisec);
        // Registration happens right after construction; the private constructor makes this
        // factory the only way to create an instance.
        ItvFusionApp.onSingletonInstantiated(rsc);
        return rsc;
    }

    private RemoteSchedulerUrlCommunicator(Context ctx, int commTimeout) {
        super(ctx, commTimeout);
    }

    @Override
    public Class<? extends Singleton> hashClass() {
        return RemoteSchedulerCommunicator.class;
    }

    @Override
    public void cleanup() {
        // Nothing at the moment
    }
}
