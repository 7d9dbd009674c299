/*
 * Tests EpgPage directly, on hourly TV_SCHEDULE programmes that programs() parses into an ItvList;
 * setUp starts a TestSession before each test. One test checks lookup by absolute channel index
 * and by time. The other merges two pages through EpgPage.EpgData and checks the container, rows
 * and start of the result.
 */
package com.vallenex.android.backoffice.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Rect;

import com.vallenex.android.ItvList;
import com.vallenex.android.TestSession;
import com.vallenex.android.interfaces.TvProgram;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EpgPageTest {
    private static final long HOUR = 3600 * 1000L;

    @Before
    public void setUp() throws Exception {
        TestSession.start();
    }

    /**
     * Hourly programs of one channel, the first starting at the given time.
     */
    private static ItvList<TvProgram> programs(int channelId, long start, int count) throws Exception {
        JSONArray json = new JSONArray();
        for (int i = 0; i < count; i++) {
            long begin = start + i * HOUR;
            json.put(new JSONObject().put("contentType", "TV_SCHEDULE").put("uri", "/s/" + channelId + "/" + begin)
                    .put("channelId", channelId).put("startDateTime", begin).put("duration", 3600));
        }
        return new ItvList<TvProgram>().parseFromJSONArray(json, ItvProgramObject.class);
    }

    @Test
    public void rowsAreFoundByAbsoluteChannelIndexAndTime() throws Exception {
        // Three rows for channel indexes 5 to 7; row 0 is index 5 and row 2 is index 7, while row
        // 1 (index 6) is left unset.
        EpgPage page = new EpgPage(5, 3, 10 * HOUR);
        ItvList<TvProgram> first = programs(1, 9 * HOUR, 3);
        page.set(0, first);
        page.set(2, programs(3, 10 * HOUR, 2));

        assertSame(first, page.getChannelWithIndex(5));
        assertNull(page.getChannelWithIndex(6));
        // Index 8 lies past the page's three rows, so it is null.
        assertNull(page.getChannelWithIndex(8));
        // 11 h + 1 ms falls in the second programme of row 2, which started at 11 h.
        assertEquals("/s/3/" + 11 * HOUR, page.getProgram(7, 11 * HOUR + 1).getUri());
        assertNull(page.getProgram(6, 11 * HOUR));
        // The page reports the span of its programmes, not the 10 h it was made with: the earliest
        // start is 9 h in row 0, and both rows end at 12 h.
        assertEquals(9 * HOUR, page.getStartDateTime());
        assertEquals(12 * HOUR, page.getEndDateTime());
    }

    @Test
    public void mergeJoinsTheChannelsAndProgramsOfBothPages() throws Exception {
        // older covers indexes 0 and 1 and newer covers 1 and 2; index 1 has programmes at 8 h and
        // 9 h in older and at 9 h and 10 h in newer.
        EpgPage older = new EpgPage(0, 2, 8 * HOUR);
        older.set(1, programs(2, 8 * HOUR, 2));
        EpgPage newer = new EpgPage(1, 2, 9 * HOUR);
        newer.set(0, programs(2, 9 * HOUR, 2));
        newer.set(1, programs(3, 9 * HOUR, 1));
        Rect container = new Rect(1, 0, 2, 7200);

        EpgPage.EpgData merged = new EpgPage.EpgData(container, newer).mergeWith(new EpgPage.EpgData(new Rect(), older));

        // The merge keeps the receiver's container.
        assertSame(container, merged.getContainer());
        // Index 1 holds 8 h, 9 h and 10 h; the 9 h programme present in both pages appears once,
        // and the earliest comes first.
        assertEquals(3, merged.getData().getChannelWithIndex(1).size());
        assertEquals(8 * HOUR, merged.getData().getChannelWithIndex(1).get(0).getStartDateTime());
        assertEquals(1, merged.getData().getChannelWithIndex(2).size());
        // Index 0 is null because older never set its row 0.
        assertNull(merged.getData().getChannelWithIndex(0));
        // The merged page starts at 8 h, taken from older's programmes.
        assertEquals(8 * HOUR, merged.getData().getStartDateTime());
    }
}
