/*
 * Signs in, fetches the episode following a parsed first-season asset through the session's edge
 * manager, then drives a BingeController built on an inflated binge card against the main screen's
 * player. A listener records each playback start instead of playing. The main looper is advanced
 * to exact clock times, so the countdown text and the count of starts can be checked after each
 * showBinge call. One controller, view and list serve all five calls, so the start count carries
 * from one case to the next.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.AppDriver;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.LoggablePlayerListener;
import com.vallenex.android.utils.async.Promise;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The binge card's timing. */
@RunWith(RobolectricTestRunner.class)
public class BingeControllerTest {

    /**
     * The countdown lasts one second less than what is left of the episode, at most 10 seconds, and then plays the
     * next episode; with a second or less left it plays at once; an idle user gets no countdown; a tap during the
     * countdown plays it at once, and the countdown does not play it again.
     */
    @Test
    public void theCountdownRunsOneSecondShortOfTheEndAtMostTenAndOnlyForAnActiveUser() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        // A minimal asset with content ID s1e1 in season 1; the first start below is expected to
        // be s1e2.
        Playable episode = (Playable) ItvJSONParser.parse(new JSONObject()
                .put("contentType", "ASSET").put("contentId", "s1e1").put("seasonNumber", 1), false);
        // The one-element array carries the callback's result out of the anonymous class, and
        // waitUntil polls it.
        BingeObject[] next = new BingeObject[1];
        ItvSession.getInstance().getSessionData().getEdgeManager().createBingePromise(episode, false)
                .subscribe(new Promise.UICallback<BingeObject>(main) {
                    @Override
                    protected void onArrival(BingeObject binge) {
                        next[0] = binge;
                    }

                    @Override
                    protected void onError(Exception e) {
                        // A fetch error is rethrown as an assertion failure.
                        throw new AssertionError(e);
                    }
                });
        AppDriver.waitUntil("the next episode", () -> next[0] != null);

        // The card view is created on its own and handed to the controller; its suggestion text is
        // read back to check the countdown.
        View view = LayoutInflater.from(main).inflate(R.layout.player_binge_view, null);
        TextView text = view.findViewById(R.id.binge_suggestion_tv);
        BingeController binge = new BingeController(view, ItvSession.getInstance().getImageManager(), ItvSession.getInstance().getSessionData());
        List<Playable> started = new ArrayList<>();
        // Overriding startPlayback records each next-episode start instead of playing, so the list
        // size counts how often the countdown or the tap fired.
        binge.setPlayer((HlsPlayer) ((SharedMain) main).getPlayer(), new LoggablePlayerListener(null) {
            @Override
            public void startPlayback(Playable playable, int position, boolean notifyStopListener) {
                started.add(playable);
            }
        });

        // With 60 seconds left the countdown is capped at 10: it reads 10 at once and still 1 at
        // 9999 ms, and the start comes at 10000 ms.
        binge.showBinge(next[0], episode, 60, false);
        long shown = SystemClock.uptimeMillis();
        idleUntil(shown);
        assertEquals("Next episode starts in 10 seconds", text.getText().toString());
        idleUntil(shown + 9999);
        assertEquals("Next episode starts in 1 second", text.getText().toString());
        assertEquals(0, started.size());
        idleUntil(shown + 10000);
        assertEquals("s1e2", started.get(0).getContentId());

        // With 5 seconds left the countdown is 4 seconds: no new start at 3999 ms, and the second
        // start at 4000 ms.
        binge.showBinge(next[0], episode, 5, false);
        shown = SystemClock.uptimeMillis();
        idleUntil(shown + 3999);
        assertEquals(1, started.size());
        idleUntil(shown + 4000);
        assertEquals(2, started.size());

        // With 1 second left, playback starts as soon as the looper runs, with no time advanced.
        binge.showBinge(next[0], episode, 1, false);
        idleUntil(SystemClock.uptimeMillis());
        assertEquals(3, started.size());

        // The true flag is the idle-user case: after a full minute the text is still "Next
        // episode" and nothing has started.
        binge.showBinge(next[0], episode, 60, true);
        idleUntil(SystemClock.uptimeMillis() + 60000);
        assertEquals("Next episode", text.getText().toString());
        assertEquals(3, started.size());

        // A tap three seconds in starts playback at once; a further minute adds no start.
        binge.showBinge(next[0], episode, 60, false);
        idleUntil(SystemClock.uptimeMillis() + 3000);
        view.findViewById(R.id.binge_play_iv).performClick();
        assertEquals(4, started.size());
        idleUntil(SystemClock.uptimeMillis() + 60000);
        assertEquals(4, started.size());
    }

    /** Runs the main looper until the clock reads this time (the card's entrance animation moves the clock too). */
    private static void idleUntil(long time) {
        // Clamped to zero when the clock is already past the target, so no negative time is passed
        // to the looper.
        ShadowLooper.idleMainLooper(Math.max(0, time - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
    }
}
