/*
 * Owns the shared HTTP communicator and three prioritised worker pipelines. The network pipeline
 * gets twice the available processors (4 cores gives 8), serial has a single worker, and cpu has
 * two.
 */
package com.vallenex.android;

import android.content.Context;

import com.vallenex.android.backoffice.EdgeUrlCommunicator;
import com.vallenex.android.utils.async.Pipeline;

import java.util.concurrent.TimeUnit;

public class Bus {
    public final Pipeline network;
    public final Pipeline serial;
    private final Pipeline cpu;
    public final EdgeUrlCommunicator http;

    private static final int DEFAULT_WORKERS = 3;

    public Bus(final Context context, final int oldCertRes) {
        final int workers = Runtime.getRuntime().availableProcessors();
        this.http = new EdgeUrlCommunicator(context, oldCertRes);

        this.network = new Pipeline("NET", new Pipeline.Options()
                .setPrioritized(true)
                .setWorkers(workers * 2));

        this.serial = new Pipeline("SERIAL", new Pipeline.Options()
                .setPrioritized(true)
                .setWorkers(1));

        this.cpu = new Pipeline("CPU", new Pipeline.Options()
                .setPrioritized(true)
                .setWorkers(2));
    }

    /**
     * Stops cpu first with a 5-second limit, then network and serial with 30 seconds each.
     */
    public void shutdown() {
        this.cpu.shutdown(5, TimeUnit.SECONDS);
        this.network.shutdown(30, TimeUnit.SECONDS);
        this.serial.shutdown(30, TimeUnit.SECONDS);
    }
}
