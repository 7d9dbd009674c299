package com.vallenex.android.itvfusion.devices;

import static com.vallenex.android.itvfusion.devices.LiveTvTest.TABLET;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.shown;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitFor;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitForView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/** Next episode: at an episode's end the binge card counts down and plays the next one; a tap plays it at once. */
@RunWith(RobolectricTestRunner.class)
public class BingeTest {

    /** The tracking manager of an earlier test's main screen outlives it and would report for this one. */
    @Before
    public void endEarlierMainScreens() {
        TrackingDataManager.release();
    }

    @Test
    public void phonePlaysTheNextEpisode() throws Exception {
        nextEpisode();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPlaysTheNextEpisode() throws Exception {
        nextEpisode();
    }

    /**
     * Plays a series' first episode from its details; near its end the card counts down from 10 seconds and the
     * second episode plays; near the end of that one a tap on the card plays the third at once, with no time passing.
     */
    private static void nextEpisode() throws Exception {
        // A server of its own: the series starts unwatched.
        StandInServer server = new StandInServer(0).start();
        try {
            Activity main = AppDriver.signIn(AppDriver.startToLogin(), server.getAddress(), "alice", "alice123");
            MinervaPlayer player = ((SharedMain) main).getPlayer();
            touch(main, waitForText(main, "on demand"));
            ViewGroup stripe = (ViewGroup) waitForView(main, R.id.vod_expanded_single_gallery_gallery);
            // The storefront's first stripe: Iron Meridian, Harbor Lights, ...
            waitFor(main, "Harbor Lights", () -> stripe.getChildCount() > 1);
            touch(main, stripe.getChildAt(1));
            touch(main, waitForView(main, R.id.details_play_btn));
            waitFor(main, "the first episode", () -> episode(main, player) == 1);

            // The episodes last 45 and 46 minutes in the data, the series' end credits one.
            ShadowLooper.idleMainLooper(44, TimeUnit.MINUTES);
            TextView card = (TextView) waitForView(main, R.id.binge_suggestion_tv);
            assertEquals("Next episode starts in 10 seconds", card.getText().toString());
            waitFor(main, "the second episode", () -> episode(main, player) == 2);

            ShadowLooper.idleMainLooper(45, TimeUnit.MINUTES);
            touch(main, waitForView(main, R.id.binge_play_iv));
            AppDriver.waitUntil("the third episode", () -> episode(main, player) == 3);
        } finally {
            server.stop();
        }
    }

    /** The number of the episode that plays on screen, or 0. */
    private static int episode(Activity main, MinervaPlayer player) {
        return player.getPlaybackCopy() instanceof Episodic && !player.isPaused() && shown(main.findViewById(R.id.von_player_parent))
                ? ((Episodic) player.getPlaybackCopy()).getEpisodeNumber() : 0;
    }

    private static View waitForText(Activity main, String text) {
        View[] found = new View[1];
        waitFor(main, text, () -> (found[0] = BrowseTest.text(main.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    /**
     * A finger on the view's middle, scrolled into sight, through the activity as the screen delivers it: the
     * activity sees the user act, and the card counts down only for a user active of late.
     */
    private static void touch(Activity main, View v) {
        v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
        ShadowLooper.idleMainLooper();
        int[] at = new int[2];
        v.getLocationInWindow(at);
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            assertTrue(main.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0)));
        }
        ShadowLooper.idleMainLooper();
    }
}
