/*
 * Checks that analytics events leave in one batch. The analytics session is started with a config
 * that points at AppDriver's server and sets maxEvents to 3, then the worker thread starts and
 * three events are queued. The test then looks for the ingest POST among the requests recorded
 * after that point. Each recorded request is a "METHOD path -> status" line followed by a newline
 * and the body, which is how the batch's JSON is cut out and read.
 */
package com.vallenex.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvSession;
import com.vallenex.android.analytics.AnalyticsEventFactory.Event;
import com.vallenex.android.itvfusion.devices.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {
    /**
     * Prefix of a recorded ingest request; the status code and body follow the arrow.
     */
    private static final String INGEST = "POST /AnalyticsWS/eventApp/rest/processEvent/ingest -> ";

    /**
     * Events wait in the queue until it holds maxEvents; then they go out in one batch, signed with the key and the
     * server's time, which the endpoint accepts, and the queue is empty again.
     */
    @Test
    public void queuedEventsGoOutTogetherAtMaxEvents() throws Throwable {
        StandInServer server = AppDriver.server();
        URL address = new URL(server.getAddress());
        JSONObject config = new JSONObject().put("host", address.getHost()).put("port", address.getPort())
                .put("key", "standin-analytics-key").put("timeout", 5).put("maxEvents", 3).put("version", "2.0");
        AnalyticsDataManager analytics = ItvSession.getInstance().getAnalytics();
        // startSession runs on its own thread and is joined, so it has finished before any event
        // is queued.
        Thread start = new Thread(() -> analytics.startSession(config, "d1", "1001", "alice"));
        start.start();
        start.join();
        AnalyticsManager.startWorkerThread();
        // Requests before this index come from sign-in and the session start, so the search skips
        // them.
        int from = server.requests().size();

        analytics.addEvent(AnalyticsEventFactory.createEvent(Event.LOGIN));
        analytics.addEvent(AnalyticsEventFactory.createEvent(Event.ENTER_EPG));
        // Two events stay queued; the third reaches maxEvents 3 and empties the queue, as the next
        // assertion checks.
        assertEquals(2, analytics.size());
        analytics.addEvent(AnalyticsEventFactory.createEvent(Event.EXIT_EPG));
        assertEquals(0, analytics.size());

        String[] batch = new String[1];
        // The batch is sent off the test thread, so the test polls the server's record instead of
        // checking at once.
        AppDriver.waitUntil("the batch", () -> {
            List<String> all = server.requests();
            for (String request : all.subList(from, all.size())) {
                if (request.startsWith(INGEST)) {
                    batch[0] = request;
                    return true;
                }
            }
            return false;
        });
        // The ingest request was answered with status 200.
        assertTrue(batch[0].startsWith(INGEST + "200\n"));
        // The body starts after the first newline, and the events sit under eventHeader.event.
        JSONArray events = new JSONObject(batch[0].substring(batch[0].indexOf('\n') + 1))
                .getJSONObject("eventHeader").getJSONArray("event");
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) {
            ids.add(events.getJSONObject(i).getInt("10"));
        }
        // The values under key "10" must be 101, 1, 2, in the order LOGIN, ENTER_EPG and EXIT_EPG
        // were queued.
        assertEquals(List.of(101, 1, 2), ids);
    }
}
