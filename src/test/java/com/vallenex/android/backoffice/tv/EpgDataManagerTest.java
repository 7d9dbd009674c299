/*
 * Signs in through AppDriver before each test and checks the app's EpgDataManager against the
 * server's data. The first test requests guide windows of rows 1 to 3 of the catch-up lineup,
 * waits until optEpgPage returns programmes covering each window, and checks each row's channel
 * and that its programmes follow on without gaps. The second checks stepping through the lineup
 * with and without wrap-around. covered is the wait condition, and midnight builds the window
 * starts from local midnights.
 */
package com.vallenex.android.backoffice.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.devices.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

/**
 * The guide's time windows and channel steps, as the signed-in app has them from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class EpgDataManagerTest {
    private static final long HOUR = 3600 * 1000L;

    private EpgDataManager epg;

    @Before
    public void signIn() throws Exception {
        AppDriver.signIn("alice", "alice123");
        epg = ItvSession.getInstance().getEpg();
    }

    @Test
    public void aWindowIsLoadedOnRequestAndHoldsTheProgrammesThatCoverIt() {
        // Rows 1 to 3 of the catch-up channels, for two hours: tomorrow from 10:00, then across a
        // midnight still further on.
        TvChannel[] catchup = epg.getChannelLineupForFilter(EpgDataManager.ChannelFilter.CATCHUP_ENABLED);
        // midnight(1) + 10 h is tomorrow at 10:00; midnight(3) − 1 h is 23:00 two days on, so that
        // window runs past midnight to 01:00.
        for (long start : new long[]{midnight(1) + 10 * HOUR, midnight(3) - HOUR}) {
            // 7200 is the window in seconds; row 1 is empty before the window is requested.
            assertTrue(epg.optEpgPage(1, 3, start, 7200, catchup).getChannelWithIndex(1).isEmpty());
            // The load runs in the background and its return value is not used; the wait polls
            // optEpgPage until the rows cover the window.
            epg.getMultithreadedEpgPage(1, 3, start, 7200, catchup);
            AppDriver.waitUntil("the window's programmes", () -> covered(epg.optEpgPage(1, 3, start, 7200, catchup), start));
            EpgPage page = epg.optEpgPage(1, 3, start, 7200, catchup);
            for (int row = 1; row <= 3; row++) {
                List<TvProgram> programmes = page.getChannelWithIndex(row);
                for (int i = 0; i < programmes.size(); i++) {
                    // Rows use absolute lineup indexes, so row 1 must hold catchup[1]'s
                    // programmes.
                    assertEquals(catchup[row].getChannelId(), programmes.get(i).getChannelId());
                    if (i > 0) {
                        // Each programme must start exactly where the previous one ends.
                        assertEquals(programmes.get(i - 1).getEndDateTime(), programmes.get(i).getStartDateTime());
                    }
                }
            }
        }
    }

    @Test
    public void zappingStepsToTheNextChannelAndWrapsOnlyWhenAsked() {
        TvChannel[] lineup = epg.getChannelLineup();
        int last = lineup.length - 1;
        // With wrap set, the step after the last channel is the first and the step before the
        // first is the last; without it, both ends give null.
        assertSame(lineup[1], epg.getNextPlayableChannel(0, true));
        assertSame(lineup[0], epg.getNextPlayableChannel(last, true));
        assertSame(lineup[last], epg.getPrevPlayableChannel(0, true));
        assertNull(epg.getNextPlayableChannel(last, false));
        assertNull(epg.getPrevPlayableChannel(0, false));
    }

    /** Whether each row's programmes run from the window's start to its end, two hours on. */
    private static boolean covered(EpgPage page, long start) {
        for (int row = 1; row <= 3; row++) {
            List<TvProgram> programmes = page.getChannelWithIndex(row);
            // A row fails if it is empty, starts after the window's start, or ends before start
            // plus two hours (the 7200 s window).
            if (programmes.isEmpty() || programmes.get(0).getStartDateTime() > start
                    || programmes.get(programmes.size() - 1).getEndDateTime() < start + 2 * HOUR) {
                return false;
            }
        }
        return true;
    }

    private static long midnight(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        // Today's midnight is set first and the days added after, so Calendar carries over month
        // and year ends.
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return day.getTimeInMillis();
    }
}
