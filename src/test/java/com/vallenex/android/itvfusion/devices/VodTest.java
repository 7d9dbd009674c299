package com.vallenex.android.itvfusion.devices;

import static com.vallenex.android.itvfusion.devices.LiveTvTest.click;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.shown;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitFor;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitForDialog;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitForPlayback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

import standin.server.StandInServer;

/**
 * Video on demand: renting or buying a title, and playing, resuming, restarting a title and its trailer. The
 * storefront's first stripe holds Iron Meridian, Harbor Lights (a series), Paper Planets (free) and Cold Summit.
 */
@RunWith(RobolectricTestRunner.class)
public class VodTest {
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    /** Each test rents and bookmarks on a server of its own, as the data file starts it. */
    private StandInServer server;

    /** The tracking manager of an earlier test's main screen, never paused here, would report for this one. */
    @Before
    public void startServer() throws Exception {
        TrackingDataManager.release();
        server = new StandInServer(0).start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void phoneRentsWithThePinAndPlaysAFreeTitleAtOnce() {
        rentWithThePin();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRentsWithThePinAndPlaysAFreeTitleAtOnce() {
        rentWithThePin();
    }

    @Test
    public void phoneRentsAfterThePricePromptUpToThePurchaseLimit() {
        rentUpToTheLimit();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRentsAfterThePricePromptUpToThePurchaseLimit() {
        rentUpToTheLimit();
    }

    @Test
    public void phonePlaysResumesRestartsAndPlaysTheTrailer() throws Exception {
        playResumeRestartAndTrailer();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPlaysResumesRestartsAndPlaysTheTrailer() throws Exception {
        playResumeRestartAndTrailer();
    }

    /**
     * An episode stopped after ten minutes is bookmarked there: Resume plays on from it, a title's trailer
     * plays as a trailer, Play starts the episode over and, once its end credits start, it is marked watched.
     */
    private void playResumeRestartAndTrailer() throws Exception {
        Activity main = signIn("alice", "alice123");
        tap(waitForText(main, "on demand"));
        tap(poster(main, 1));
        click(button(main, R.id.details_play_btn));
        Playable episode = waitForPlayback(main, null, MinervaPlayer.PlayMode.VOD);
        MinervaPlayer player = ((SharedMain) main).getPlayer();
        assertTrue(player.getPosition() < 5);
        idle(Duration.ofMinutes(10));
        stop(main);

        main.onBackPressed();
        tap(poster(main, 1));
        click(button(main, R.id.details_resume_btn));
        waitForPlayback(main, episode, MinervaPlayer.PlayMode.VOD);
        assertEquals(600, player.getPosition(), 5);
        stop(main);

        main.onBackPressed();
        tap(poster(main, 2));
        click(button(main, R.id.details_trailer_btn));
        waitForPlayback(main, null, MinervaPlayer.PlayMode.TRAILER);
        stop(main);

        main.onBackPressed();
        tap(poster(main, 1));
        button(main, R.id.details_resume_btn);
        // Play starts over though the episode has a bookmark.
        click(button(main, R.id.details_play_btn));
        waitForPlayback(main, episode, MinervaPlayer.PlayMode.VOD);
        assertTrue(player.getPosition() < 5);
        // The episode lasts 45 minutes in the data, the series' end credits one: they start at 44:00.
        idle(Duration.ofSeconds(2630));
        assertFalse(watched(episode));
        idle(Duration.ofSeconds(20));
        waitFor(main, "the watched mark", () -> watched(episode));
        assertEquals(episode.getUri(), player.getPlaybackCopy().getUri());
    }

    /** Alice's account asks for her PIN: a wrong one leaves the prompt with its hint, hers rents and plays. */
    private void rentWithThePin() {
        Activity main = signIn("alice", "alice123");
        tap(waitForText(main, "on demand"));
        View paperPlanets = poster(main, 2);
        CommonInfo free = (CommonInfo) paperPlanets.getTag();
        tap(paperPlanets);
        click(button(main, R.id.details_play_btn));
        waitForPlayback(main, free, MinervaPlayer.PlayMode.VOD);
        stop(main);

        main.onBackPressed();
        View ironMeridian = poster(main, 0);
        CommonInfo rented = (CommonInfo) ironMeridian.getTag();
        tap(ironMeridian);
        click(button(main, R.id.details_rent_btn));
        AlertDialog prompt = waitForDialog(main, R.string.confirm_purchase);
        EditText pin = LiveTvTest.find(prompt.getWindow().getDecorView(), EditText.class);
        pin.setText("0000");
        click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(main, "the hint", () -> main.getString(R.string.wrong_pin).contentEquals(pin.getHint()));
        assertTrue(prompt.isShowing());
        pin.setText("1234");
        click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        waitForPlayback(main, rented, MinervaPlayer.PlayMode.VOD);
    }

    /**
     * Hana's account asks no PIN and may have one rental: the price prompt rents a title that plays, and
     * another (priced under one) hits the limit, as does a title not playable here once its warning is accepted.
     */
    private void rentUpToTheLimit() {
        Activity main = signIn("hana", "hana123");
        tap(waitForText(main, "on demand"));
        View ironMeridian = poster(main, 0);
        CommonInfo rented = (CommonInfo) ironMeridian.getTag();
        tap(ironMeridian);
        click(button(main, R.id.details_rent_btn));
        click(waitForDialog(main, R.string.purchase_prompt_message).getButton(DialogInterface.BUTTON_POSITIVE));
        waitForPlayback(main, rented, MinervaPlayer.PlayMode.VOD);
        stop(main);

        main.onBackPressed();
        tap(poster(main, 3));
        waitForText(main, "Rent for $0.99 for 3 days");
        click(button(main, R.id.details_rent_btn));
        click(waitForDialog(main, R.string.purchase_prompt_message).getButton(DialogInterface.BUTTON_POSITIVE));
        click(waitForDialog(main, R.string.limit_exceeded).getButton(DialogInterface.BUTTON_POSITIVE));

        main.onBackPressed();
        // Garden of Clocks streams only as DASH.
        tap(allTitle(main, "Garden of Clocks"));
        click(button(main, R.id.details_rent_btn));
        click(waitForDialog(main, R.string.video_not_hls).getButton(DialogInterface.BUTTON_POSITIVE));
        waitForDialog(main, R.string.limit_exceeded);
    }

    // ---------------------------------------------------------------- helpers

    private Activity signIn(String user, String password) {
        return AppDriver.signIn(AppDriver.startToLogin(), server.getAddress(), user, password);
    }

    /** The poster at the index of the storefront's first stripe. */
    private static View poster(Activity main, int index) {
        RecyclerView stripes = (RecyclerView) LiveTvTest.waitForView(main, R.id.vod_expanded_galleries);
        View[] found = new View[1];
        waitFor(main, "poster " + index, () -> {
            RecyclerView.ViewHolder stripe = stripes.findViewHolderForAdapterPosition(0);
            RecyclerView items = stripe == null ? null : stripe.itemView.findViewById(R.id.vod_expanded_single_gallery_gallery);
            if (items == null || items.getAdapter() == null || items.getAdapter().getItemCount() <= index) {
                return false;
            }
            items.scrollToPosition(index);
            RecyclerView.ViewHolder item = items.findViewHolderForAdapterPosition(index);
            return item != null && (found[0] = item.itemView).getTag() instanceof CommonInfo;
        });
        return found[0];
    }

    /** The title in the storefront's "All titles", opened by its "See all". */
    private static View allTitle(Activity main, String title) {
        RecyclerView stripes = (RecyclerView) LiveTvTest.waitForView(main, R.id.vod_expanded_galleries);
        waitFor(main, "All titles", () -> {
            stripes.scrollToPosition(2);
            RecyclerView.ViewHolder h = stripes.findViewHolderForAdapterPosition(2);
            return h != null && h.itemView.isShown();
        });
        tap(stripes.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.show_all));
        RecyclerView grid = (RecyclerView) LiveTvTest.waitForView(main, R.id.vod_filters_content_recycler_view);
        View[] found = new View[1];
        waitFor(main, title, () -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                View v = grid.getChildAt(i);
                if (v.getTag() instanceof CommonInfo && title.equals(((CommonInfo) v.getTag()).getTitle())) {
                    found[0] = v;
                    return true;
                }
            }
            grid.scrollBy(0, 200);
            return false;
        });
        return found[0];
    }

    /** The details button, shown and enabled. */
    private static View button(Activity main, int id) {
        return LiveTvTest.waitForView(main, id);
    }

    private static void stop(Activity main) {
        MinervaPlayer player = ((SharedMain) main).getPlayer();
        if (!shown(main.findViewById(R.id.player_controls))) {
            View holder = main.findViewById(R.id.main_player_holder);
            LiveTvTest.tap(holder, holder.getWidth() / 2f, holder.getHeight() / 2f);
        }
        waitFor(main, "the player's controls", () -> shown(main.findViewById(R.id.player_controls)));
        click(main.findViewById(R.id.hls_controls_stop));
        waitFor(main, "the stop", () -> !player.isActive());
    }

    private static View waitForText(Activity main, String text) {
        View[] found = new View[1];
        waitFor(main, "\"" + text + "\"", () -> (found[0] = BrowseTest.text(main.getWindow().getDecorView(), text)) != null);
        return found[0];
    }

    /** Whether the server has the title marked watched, as the app reads its details. */
    private static boolean watched(Playable title) {
        try {
            return ((Playable) ItvSession.getInstance().getVodCategoriesManager().get(title)).isWatched();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** Taps the view, or the nearest ancestor that takes taps. */
    private static void tap(View v) {
        View target = v;
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        assertTrue("tap on " + v, target.performClick());
    }
}
