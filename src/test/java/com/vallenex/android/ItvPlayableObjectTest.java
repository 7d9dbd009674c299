package com.vallenex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ItvPlayableObjectTest {

    /** The player skips a bookmark equal to the last one: the same title, less than 5 seconds apart. */
    @Test
    public void bookmarksOfATitleLessThanFiveSecondsApartAreTheSame() {
        ItvPlayableObject at100 = new ItvPlayableObject("/api/content/vod/assets/m5", 100);
        assertTrue(ItvPlayableObject.bookmarkEquals(at100, new ItvPlayableObject("/api/content/vod/assets/m5", 104)));
        assertTrue(ItvPlayableObject.bookmarkEquals(at100, new ItvPlayableObject("/api/content/vod/assets/m5", 96)));
        assertFalse(ItvPlayableObject.bookmarkEquals(at100, new ItvPlayableObject("/api/content/vod/assets/m5", 105)));
        assertFalse(ItvPlayableObject.bookmarkEquals(at100, new ItvPlayableObject("/api/content/vod/assets/m2", 100)));
        assertFalse(ItvPlayableObject.bookmarkEquals(at100, null));
    }

    /** A copy of a playable that has played carries over how long it played, as the player's copies do. */
    @Test
    public void aCopyOfAPlayedPlayableKeepsItsPlaybackDuration() throws Exception {
        ItvPlayableObject played = new ItvPlayableObject("/api/content/vod/assets/m5", 0);
        played.setPlaybackUrl("http://127.0.0.1:7780/media/vod/m5.m3u8");
        played.startPlayback();
        Thread.sleep(2000);
        played.stopPlayback();
        assertTrue(played.getPlaybackDuration() > 0);

        assertEquals(played.getPlaybackDuration(), new ItvPlayableObject(played).getPlaybackDuration());
    }
}
