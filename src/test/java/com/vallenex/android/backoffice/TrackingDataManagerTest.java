/*
 * Checks TrackingDataManager's StreamStatusListener against a StandInServer. After sign-in, the
 * test instantiates the singleton with stream management on, requests and releases a stream, has
 * two other devices stream through WatchingTest.streams, and requests again. It then repeats the
 * request with stream management off. The listener writes each notice into heard as the limit
 * followed by the device titles, so the one expected entry shows that only the refused managed
 * request was reported. Every stream change goes through report, which waits for the server to
 * record the matching status report.
 */
package com.vallenex.android.backoffice;

import static org.junit.Assert.assertEquals;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.itvfusion.devices.AppDriver;
import com.vallenex.android.itvfusion.devices.WatchingTest;
import com.vallenex.android.utils.IdTitle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingDataManagerTest {
    private static final String REPORT = "POST /xtv-ws-client/api/user/stats/ins -> 200\n";

    /**
     * With stream management the listener hears of a refused stream, with the limit and the devices streaming, and
     * of nothing while the stream is allowed; without stream management a refusal is not reported.
     */
    @Test
    public void listenerHearsOfRefusedStreamsOnlyWithStreamManagement() throws Exception {
        StandInServer server = new StandInServer(0).start();
        try {
            AppDriver.signIn(AppDriver.startToLogin(), server.getAddress(), "alice", "alice123");
            // The singleton is released before every instantiate done in start, here and again
            // between the managed and unmanaged runs.
            TrackingDataManager.release();
            List<String> heard = new ArrayList<>();
            TrackingDataManager.StreamStatusListener listener = (maxStreams, devices) -> {
                // For a limit of 2 and the two devices added below, this builds "2 Living room box
                // Kitchen tablet".
                StringBuilder names = new StringBuilder().append(maxStreams);
                for (IdTitle device : devices) {
                    names.append(' ').append(device.getTitle());
                }
                heard.add(names.toString());
            };

            TrackingDataManager managed = start(true, listener);
            // An allowed request and its release: the listener hears nothing.
            report(server, "streaming", managed::requestStream);
            report(server, "stopped", managed::releaseStream);
            WatchingTest.streams(server, "standin-stb-1", "Living room box");
            WatchingTest.streams(server, "kitchen-tablet", "Kitchen tablet");
            // With two other devices streaming, this request is refused and reported.
            report(server, "streaming", managed::requestStream);
            TrackingDataManager.release();
            // The same request without stream management adds nothing to heard.
            report(server, "streaming", start(false, listener)::requestStream);
            assertEquals(List.of("2 Living room box Kitchen tablet"), heard);
        } finally {
            // Released again even on failure, so the singleton does not carry over into other
            // tests.
            TrackingDataManager.release();
            server.stop();
        }
    }

    private static TrackingDataManager start(boolean streamManagement, TrackingDataManager.StreamStatusListener listener)
            throws InstantiationException {
        SessionDataManager session = ItvSession.getInstance().getSessionData();
        // Builds the singleton from the signed-in session's tracking data, a TrackingInfoProvider
        // for this device's id, the session and the edge, then attaches the listener to the
        // instance getInstance returns.
        TrackingDataManager.instantiate(RuntimeEnvironment.getApplication(), session.getTrackingData(),
                new TrackingDataManager.TrackingInfoProvider(session.getDeviceId()), session,
                ItvSession.getInstance().getEdgeManager(), streamManagement);
        TrackingDataManager tracking = TrackingDataManager.getInstance();
        tracking.attachListener(listener);
        return tracking;
    }

    /** Asks for or gives up a stream, and waits until the report has been answered and any notice delivered. */
    private static void report(StandInServer server, String status, Runnable streamChange) throws Exception {
        // Counts the matching reports before the change, so the wait below ends only on a new one.
        int reports = count(server, status);
        streamChange.run();
        AppDriver.waitUntil("the report", () -> count(server, status) > reports);
        // After the report is answered, a pause and 200 ms of main-looper time let a notice posted
        // to the main thread reach the listener before the next step.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** The reports of this device with this status. */
    private static int count(StandInServer server, String status) {
        // Matches this device's id and the status inside the body, so reports from the other
        // devices are not counted.
        String report = "\"deviceID\":\"" + ItvSession.getInstance().getSessionData().getDeviceId() + "\",\"playbackStatus\":\"" + status + "\"";
        int n = 0;
        for (String request : server.requests()) {
            // Only ins POSTs answered with 200 count.
            n += request.startsWith(REPORT) && request.contains(report) ? 1 : 0;
        }
        return n;
    }
}
