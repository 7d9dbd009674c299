package com.vallenex.android;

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
}
