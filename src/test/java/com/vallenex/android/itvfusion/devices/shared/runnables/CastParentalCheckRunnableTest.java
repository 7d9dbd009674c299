package com.vallenex.android.itvfusion.devices.shared.runnables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.cast.framework.CastSession;
import com.vallenex.android.ItvSession;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.itvfusion.devices.AppDriver;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.multiscreen.StbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/**
 * The parental check a cast receiver's session-update request runs, for bob (the kids account) on the stand-in
 * server: while locked, an adult channel and a restricted asset are restricted; a channel session ends after the
 * restricted-cast limit (2 h), an asset's never (-1); unlocked (with the primary account's PIN), nothing is restricted.
 */
@RunWith(RobolectricTestRunner.class)
public class CastParentalCheckRunnableTest {

    private static final long LIMIT = TimeUnit.HOURS.toMillis(2);

    @Before
    @After
    public void releaseMultiscreen() {
        StbManager.release();
    }

    @Test
    public void restrictsWhatParentalControlBlocksWhileLocked() throws Exception {
        SharedMain main = (SharedMain) AppDriver.signIn("bob", "bob123");
        String device = ItvSession.getInstance().getSessionData().getDeviceId();

        long now = System.currentTimeMillis();
        Answer adultChannel = check(main, "/api/content/live/channels/8");
        assertTrue(adultChannel.restricted);
        assertTrue(adultChannel.until >= now + LIMIT && adultChannel.until <= System.currentTimeMillis() + LIMIT);
        assertEquals(device, adultChannel.deviceId);
        assertEquals("true -1", check(main, "/api/content/vod/assets/m3").restrictedUntil());
        assertEquals("false -1", check(main, "/api/content/vod/assets/m2").restrictedUntil());

        assertTrue(ItvSession.getInstance().getParental().unlock("1234"));
        assertEquals(false, check(main, "/api/content/live/channels/8").restricted);
        assertEquals("false", check(main, "/api/content/vod/assets/m3").restrictedUntil().split(" ")[0]);
    }

    /** An item the server does not know still gets an answer: restricted only while locked, with no end time. */
    @Test
    public void answersAnUnknownItemRestrictedOnlyWhileLocked() throws Exception {
        SharedMain main = (SharedMain) AppDriver.signIn("bob", "bob123");
        assertEquals("true -1", check(main, "/api/content/vod/assets/m99").restrictedUntil());

        assertTrue(ItvSession.getInstance().getParental().unlock("1234"));
        assertEquals("false -1", check(main, "/api/content/vod/assets/m99").restrictedUntil());
    }

    private static final class Answer {
        boolean restricted;
        long until;
        String deviceId;

        String restrictedUntil() {
            return restricted + " " + until;
        }
    }

    /** Runs the check on its own thread, as the request does, and returns the answer given on the main thread. */
    private static Answer check(SharedMain main, String uri) {
        Answer[] answer = new Answer[1];
        new Thread(new CastParentalCheckRunnable(main, ExternalSourceType.BACKOFFICE, uri, new CastManagerDataListener() {
            @Override
            public void receivedData(boolean restricted, long until, String deviceId, CastSession session) {
                Answer a = new Answer();
                a.restricted = restricted;
                a.until = until;
                a.deviceId = deviceId;
                answer[0] = a;
            }
        }, null)).start();
        AppDriver.waitUntil("the answer for " + uri, () -> answer[0] != null);
        return answer[0];
    }
}
