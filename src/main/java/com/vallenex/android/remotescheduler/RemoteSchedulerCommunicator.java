package com.vallenex.android.remotescheduler;

import android.content.Context;

import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.interfaces.Singleton;

/**
 * Sends the remote scheduler's HTTP requests. The implementation registers itself as a singleton
 * under this interface.
 */
public interface RemoteSchedulerCommunicator extends Communicator, Singleton {

    public class Builder {
        /**
         * The int is the certificate resource that the URL communicator is built with.
         */
        public static RemoteSchedulerCommunicator initialize(Context context, int certificateRes) {
            return RemoteSchedulerUrlCommunicator.instantiate(context, certificateRes);
        }
    }
}
