/*
 * Tests DailyEpgCacheProvider, LinearEpgCacheProvider and EpgDataManager's filter step against
 * FakeEdge, an ItvEdgeManager that builds its answers locally. FakeEdge returns one channel and
 * generates one-hour TV_SCHEDULE entries for any page or time frame. setUp starts a TestSession,
 * builds the edge and an EpgDataManager over it, and takes the manager's lineup. collect walks a
 * cache through the manager's steps for a two-hour window on row 0. FakeEdge counts getNextEpgPage
 * calls in pages, which shows how far the linear cache paged.
 */
package com.vallenex.android.backoffice.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.core.util.Pair;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.TestSession;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

/**
 * The EPG caches against an edge that serves one-hour programs on every channel.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgCacheProviderTest {
    private static final long HOUR = 3600 * 1000L;
    /**
     * The window length in seconds (7200), while HOUR is in milliseconds.
     */
    private static final int SPAN = 2 * 3600;

    private FakeEdge edge;
    private EpgDataManager epg;
    private TvChannel[] lineup;

    /**
     * Pages of 50 programs from the hour the session started, and time frames of any range.
     */
    private static class FakeEdge extends ItvEdgeManager {
        /**
         * The current time truncated to a whole hour, e.g. 10:37:12 becomes 10:00:00.
         */
        final long base = System.currentTimeMillis() / HOUR * HOUR;
        /**
         * Counts getNextEpgPage calls; the linear test reads it.
         */
        int pages;

        FakeEdge(ItvSession session) {
            super("127.0.0.1", "7780", false, session.getBus(), session.getSessionData(), session.getDbHelper());
        }

        @Override
        public ItvRootObject getRoot(ItvObjectType type) {
            try {
                return ItvJSONParser.parse(ItvRootObject.class, new JSONObject()
                        .put("contentType", "LIVE_TV").put("uri", "/live").put("children", "/live/channels"));
            } catch (Exception e) {
                // Checked exceptions are wrapped so the overrides keep the parent's signatures.
                throw new AssertionError(e);
            }
        }

        @Override
        public JSONArray getAll(CommonInfo parent, boolean restricted, boolean showAdultContent, int pageSize, boolean groupBy) {
            try {
                return new JSONArray().put(new JSONObject().put("contentType", "TV_CHANNEL").put("uri", "/ch/7")
                        .put("children", "/ch/7/schedules").put("contentId", 7).put("number", "7").put("title", "Seven"));
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public JSONArray getNextEpgPage(TvChannel channel) {
            // The post-increment makes call n (from 0) cover hours base + 50n up to base + 50n +
            // 49.
            return hours(channel, base + (pages++) * 50 * HOUR, 50);
        }

        @Override
        public JSONArray getTimeFrame(long from, long to, TvChannel channel) {
            // Rounds from down to its hour and takes the ceiling of the hours to to; e.g. from
            // 10:30 and to 12:15 give three programs, starting 10:00, 11:00 and 12:00.
            long first = from / HOUR * HOUR;
            return hours(channel, first, (int) ((to - first + HOUR - 1) / HOUR));
        }

        /**
         * Consecutive programs of 3600 s each; the start time in the uri makes every uri distinct.
         */
        private static JSONArray hours(TvChannel channel, long first, int count) {
            JSONArray json = new JSONArray();
            try {
                for (int i = 0; i < count; i++) {
                    long start = first + i * HOUR;
                    json.put(new JSONObject().put("contentType", "TV_SCHEDULE").put("uri", "/s/" + start)
                            .put("channelId", channel.getChannelId()).put("startDateTime", start).put("duration", 3600));
                }
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
            return json;
        }
    }

    @Before
    public void setUp() throws Exception {
        ItvSession session = TestSession.start();
        edge = new FakeEdge(session);
        epg = new EpgDataManager(RuntimeEnvironment.getApplication(), session.getSessionData(), edge,
                new ParentalControlManager(RuntimeEnvironment.getApplication(), session.getSessionData(), false));
        lineup = epg.getAllChannels();
    }

    /**
     * Does what the manager does for a window that is not collected, running the browse at once.
     */
    private void collect(EpgCacheProvider cache, long start) {
        // The window must start uncollected, be marked as requested, and be collected after the
        // browse runnable runs on this thread; it then holds two one-hour programs.
        assertFalse(cache.isEpgCollected(0, start, SPAN));
        cache.setEpgBeingRequestedFor(0, start, SPAN);
        assertTrue(cache.isEpgBeingRequestedFor(0, start, SPAN));
        cache.getChannelBrowseRunnable(lineup[0], start, SPAN, ItvProgramObject.class).run();
        assertTrue(cache.isEpgCollected(0, start, SPAN));
        assertEquals(2, cache.getTimeSpan(0, start, SPAN).size());
    }

    @Test
    public void dailyCacheFetchesWholeDays() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Tomorrow at 10:00 local time.
        long tomorrow = day.getTimeInMillis();
        DailyEpgCacheProvider cache = new DailyEpgCacheProvider(edge, epg, lineup);

        collect(cache, tomorrow);
        // The daily cache holds all 24 hours of the day, not only the two requested.
        assertEquals(24, cache.getChannelEpg(0).size());
    }

    @Test
    public void linearCachePagesForward() {
        LinearEpgCacheProvider cache = new LinearEpgCacheProvider(edge, epg, lineup);
        // soon (hour 2) falls in page 0; later (hour 240) falls in page 4, which covers hours 200
        // to 249.
        long soon = edge.base + 2 * HOUR;
        long later = edge.base + 240 * HOUR;

        collect(cache, soon);
        assertEquals(1, edge.pages);
        collect(cache, later);
        // Reaching hour 240 takes pages 0 to 4, five calls in all.
        assertEquals(5, edge.pages);
        // Page 4's last program starts at hour 249, which is later plus nine hours.
        assertEquals(later, cache.getLastProgramStartTime(0) - 9 * HOUR);
    }

    @Test
    public void anAccountWithoutChannelsStaysOnItsEmptyLineupWhenTheFilterIsSwitched() throws Exception {
        // The edge has no channels for the account.
        FakeEdge empty = new FakeEdge(ItvSession.getInstance()) {
            @Override
            public JSONArray getAll(CommonInfo parent, boolean restricted, boolean showAdultContent, int pageSize, boolean groupBy) {
                return new JSONArray();
            }
        };
        EpgDataManager none = new EpgDataManager(RuntimeEnvironment.getApplication(), ItvSession.getInstance().getSessionData(), empty,
                new ParentalControlManager(RuntimeEnvironment.getApplication(), ItvSession.getInstance().getSessionData(), false));

        // Stepping on from ALL with an empty lineup stays on ALL and yields no channels.
        Pair<EpgDataManager.ChannelFilter, TvChannel[]> next = none.getNextFilteredLineup(EpgDataManager.ChannelFilter.ALL);
        assertSame(EpgDataManager.ChannelFilter.ALL, next.first);
        assertEquals(0, next.second.length);
    }
}
