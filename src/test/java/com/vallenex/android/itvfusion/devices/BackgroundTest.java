package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.vallenex.android.ItvSession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/** The background work from the app's start: analytics events reach the analytics endpoint, the branding is fetched once. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    private static final String INGEST = "POST /AnalyticsWS/eventApp/rest/processEvent/ingest -> 200\n";
    private static final String THEME = "GET /xtv-ws-client/api/theme/default/Android_Theme.zip -> 200";

    @Test
    public void phoneSendsAnalyticsAndFetchesBrandingOnce() throws Exception {
        backgroundWork();
    }

    @Test
    @Config(qualifiers = WatchingTest.TABLET)
    public void tabletSendsAnalyticsAndFetchesBrandingOnce() throws Exception {
        backgroundWork();
    }

    /**
     * Boot (104), login (101) and a channel's tune-in (51) reach the analytics endpoint, at the latest with the timed
     * send; the branding zip is fetched and applied at the first sign-in, and not again at the next one.
     */
    private static void backgroundWork() throws Exception {
        StandInServer server = new StandInServer(0).start();
        try {
            Activity main = AppDriver.signIn(AppDriver.startToLogin(), server.getAddress(), "alice", "alice123");
            assertEquals(1, count(server, THEME));
            assertEquals("Stand-in TV", ItvSession.getInstance().getBranding().getTitle());

            WatchingTest.play(main, ItvSession.getInstance().getEpg().getChannel(0), 0);
            WatchingTest.playing(main);
            ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
            AppDriver.waitUntil("the events", () -> sentEvents(server).containsAll(List.of(104, 101, 51)));

            AppDriver.signIn(WatchingTest.logOut(main), server.getAddress(), "alice", "alice123");
            assertEquals(1, count(server, THEME));
            assertEquals("Stand-in TV", ItvSession.getInstance().getBranding().getTitle());
        } finally {
            server.stop();
        }
    }

    /** The event type ids of the event batches the analytics endpoint accepted. */
    private static List<Integer> sentEvents(StandInServer server) {
        List<Integer> ids = new ArrayList<>();
        try {
            for (String request : server.requests()) {
                if (request.startsWith(INGEST)) {
                    JSONArray events = new JSONObject(request.substring(INGEST.length())).getJSONObject("eventHeader").getJSONArray("event");
                    for (int i = 0; i < events.length(); i++) {
                        ids.add(events.getJSONObject(i).getInt("10"));
                    }
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    private static int count(StandInServer server, String request) {
        int n = 0;
        for (String r : server.requests()) {
            n += r.equals(request) ? 1 : 0;
        }
        return n;
    }
}
