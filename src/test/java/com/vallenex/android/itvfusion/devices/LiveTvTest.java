/*
 * Drives the signed-in main screen under Robolectric to check the programme guide, live playback,
 * zapping, the PIN prompt and programmes played from their details, on phone and tablet layouts.
 * Each scenario opens the guide, taps its cells at pixel positions worked out from ROW, CHANNELS
 * and SLOT, and then polls with waitFor. waitFor runs the main looper in 50 ms steps and fires
 * surfaceCreated for newly shown SurfaceViews, since nothing else hands the player its surface
 * here. Drawing records what EpgView paints onto its canvas so tests can read the guide's texts
 * and logos. The static CREATED set and the ItvSession singleton are shared by every helper, and
 * openGuide must run before any tap on the guide.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;

import com.visualon.OSMPPlayer.VOCommonPlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Live TV from the app's start against the stand-in server: the programme guide, a live channel,
 * and past or running programmes from their details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LiveTvTest {

    /** A 10" tablet: at sw600dp-land the action bar folds the main screen's tabs into a list, which fails under Robolectric. */
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    /** The height of the guide's header and rows and the width of its channel column, in pixels (EpgView's defaults). */
    static final int ROW = 48;
    /**
     * Pixel x at which the programme grid starts. tapProgramme maps times onto x from here, and
     * the default-style test lays the guide out 150 + 4 × 225 wide so that each 30-minute slot is
     * exactly 225 pixels.
     */
    private static final int CHANNELS = 150;
    /** The guide shows four slots of 30 minutes. */
    private static final long SLOT = 30 * 60 * 1000L;

    /**
     * Each scenario runs twice, once as a phone and once with the TABLET qualifiers; the
     * qualifiers change how openGuide reaches the guide (a tab rather than the live TV tile).
     */
    @Test
    public void phoneGuideShowsChannelsAndProgrammesByDayAndFilter() throws Exception {
        guide(AppDriver.signIn("alice", "alice123"));
    }

    /**
     * Signed in as bob, because watchLive expects the fourth channel to be above this account's
     * rating and to ask for a PIN.
     */
    @Test
    public void phoneWatchesLiveChannelsZapsAndAsksPinForRestricted() throws Exception {
        watchLive(AppDriver.signIn("bob", "bob123"));
    }

    @Test
    public void phoneWatchesRunningAndPastProgrammesFromTheirDetails() throws Exception {
        watchProgrammes(AppDriver.signIn("alice", "alice123"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletGuideShowsChannelsAndProgrammesByDayAndFilter() throws Exception {
        guide(AppDriver.signIn("alice", "alice123"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletWatchesLiveChannelsZapsAndAsksPinForRestricted() throws Exception {
        watchLive(AppDriver.signIn("bob", "bob123"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletWatchesRunningAndPastProgrammesFromTheirDetails() throws Exception {
        watchProgrammes(AppDriver.signIn("alice", "alice123"));
    }

    /**
     * Checks that the channel last played comes back after logging out and signing in again, not
     * only the first channel of the lineup.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletPlaysTheLastChannelAtStart() throws Exception {
        Activity main = AppDriver.signIn("carol", "carol123");
        TvChannel[] lineup = ItvSession.getInstance().getEpg().getChannelLineup();
        // Before any choice is made, the first channel plays at start.
        waitForPlayback(main, lineup[0], MinervaPlayer.PlayMode.LIVE);
        // y = 48 + 96 + 24 = 168: past the header row, the middle of the third channel row, so the
        // third channel (lineup[2]) is chosen.
        tap(openGuide(main), 10, ROW + 2 * ROW + ROW / 2);
        waitForPlayback(main, lineup[2], MinervaPlayer.PlayMode.LIVE);

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_logout));
        // Logging out starts the login activity; its intent is replayed into a fresh activity so
        // the second sign-in goes through the app's own login screen.
        Intent login = shadowOf(main).getNextStartedActivity();
        Activity again = AppDriver.signIn(Robolectric.buildActivity(Initializer.getLoginClass(main.getResources()), login).setup().get(),
                AppDriver.serverAddress(), "carol", "carol123");
        // The lineup is read again from the session after the new sign-in rather than reused from
        // before it.
        waitForPlayback(again, ItvSession.getInstance().getEpg().getChannelLineup()[2], MinervaPlayer.PlayMode.LIVE);
    }

    /** Built in code with a default style, the guide keeps its four slots of 30 minutes: begun a slot before now, it goes to now a quarter of its grid along, headed "Now". */
    @Test
    public void guideBuiltWithADefaultStyleHasItsTimeSlots() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        // A null attribute set and a default style of 0, so only EpgView's built-in defaults
        // apply.
        EpgView epg = new EpgView(main, null, 0);
        epg.setChannelLineup(ItvSession.getInstance().getEpg().getChannelLineup(), EpgDataManager.ChannelFilter.ALL);
        epg.setMaxSlots(8);
        // Floors the current time to its half hour and goes back one slot. For example, at 10:47
        // the grid begins at 10:00, so the current slot (10:30) begins one slot, 225 pixels,
        // along.
        epg.setBeginTime(System.currentTimeMillis() / SLOT * SLOT - SLOT);
        // 150 + 900 pixels wide gives four 225-pixel slots; 5 × 48 high gives the header plus four
        // rows.
        epg.layout(0, 0, CHANNELS + 4 * 225, 5 * ROW);
        epg.setTime(-1);
        // The first scroll position is expected at 225, which is one slot in, a quarter of the
        // 900-pixel grid.
        assertEquals(225, epg.getScrollPositions()[0]);
        assertTrue(new Drawing(epg).texts.contains(main.getString(R.string.now)));
    }

    /**
     * Checks the logo and the current programme of the first channel, then the tomorrow tab, then
     * the channel filter that a tap on the header's left corner selects.
     */
    private static void guide(Activity main) {
        EpgView epg = openGuide(main);
        EpgDataManager epgData = ItvSession.getInstance().getEpg();
        TvChannel first = epgData.getChannelLineup()[0];
        String now = currentProgramme(epgData, first).getTitle();
        // Logos and EPG data arrive asynchronously, so the test polls until both the first
        // channel's thumbnail and its current title are drawn.
        waitFor(main, "the first channel's logo and programme now", () -> epg.isThumbnailReceived(first)
                && new Drawing(epg).texts.contains(now));
        Drawing drawing = new Drawing(epg);
        // When a logo is received, the call sign is not drawn as text.
        assertFalse("a logo in place of the call sign", drawing.texts.contains(first.getCallSign()));
        assertTrue(drawing.bitmaps.stream().anyMatch(logo -> logo.getWidth() == (int) epg.getThumbnailWidth()
                && logo.getHeight() == (int) epg.getThumbnailHeight()));
        assertTrue(drawing.texts.contains(main.getString(R.string.now)));

        long tomorrow = midnight(1);
        click(dayTab(main, R.string.tomorrow));
        // The tab's selected state alone is not enough; the cached EPG must also hold a programme
        // that starts at or after tomorrow's midnight.
        waitFor(main, "tomorrow's programmes", () -> dayTab(main, R.string.tomorrow).isSelected()
                && startsAfter(epgData.getCachedEpg(first), tomorrow));
        assertFalse(dayTab(main, R.string.today).isSelected());

        // The text "3" is drawn under the ALL filter and is expected to disappear once only
        // catch-up channels remain.
        assertTrue(new Drawing(epg).texts.contains("3"));
        // The point (10, 10) lies in the header above the channel column; tapping it switches the
        // filter.
        tap(epg, 10, 10);
        assertEquals(EpgDataManager.ChannelFilter.CATCHUP_ENABLED, epg.getChannelFilter());
        waitFor(main, "only catch-up channels", () -> !new Drawing(epg).texts.contains("3"));
    }

    private static void watchLive(Activity main) {
        EpgView epg = openGuide(main);
        TvChannel[] lineup = ItvSession.getInstance().getEpg().getChannelLineup();
        // y = 48 + 24 = 72 is the middle of the first channel row.
        tap(epg, 10, ROW + ROW / 2);
        waitForPlayback(main, lineup[0], MinervaPlayer.PlayMode.LIVE);

        click(main.findViewById(R.id.hls_controls_fullscreen));
        waitFor(main, "full screen", () -> fullScreen(main));
        View player = main.findViewById(R.id.main_player_holder);
        // Swiping up moves to the next channel in the lineup, and the next fling, downward, comes
        // back to the first.
        fling(player, -1);
        waitForPlayback(main, lineup[1], MinervaPlayer.PlayMode.LIVE);
        fling(player, 1);
        waitForPlayback(main, lineup[0], MinervaPlayer.PlayMode.LIVE);
        click(main.findViewById(R.id.hls_controls_fullscreen));
        waitFor(main, "half screen", () -> !fullScreen(main));

        // Cinema One is above Bob's movie rating; the primary account's PIN unlocks it.
        assertEquals("CINE1", lineup[3].getCallSign());
        // y = 48 + 144 + 24 = 216 is the middle of the fourth row, lineup[3].
        tap(epg, 10, ROW + 3 * ROW + ROW / 2);
        AlertDialog pin = waitForDialog(main, R.string.unlock_title);
        // The dialog's first EditText takes the PIN before the positive button is pressed.
        find(pin.getWindow().getDecorView(), EditText.class).setText("1234");
        click(pin.getButton(AlertDialog.BUTTON_POSITIVE));
        waitForPlayback(main, lineup[3], MinervaPlayer.PlayMode.LIVE);

        // A connection failure reported by the SDK must raise the playback error dialog and leave
        // the player inactive.
        sdkEvent(main, VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_SRC_CB_CONNECTION_FAIL, 0);
        waitForDialog(main, R.string.playback_error);
        assertFalse(((SharedMain) main).getPlayer().isActive());
    }

    /**
     * Restarts the running programme, seeks one minute into it, and then catches up yesterday's
     * first programme from the guide.
     */
    private static void watchProgrammes(Activity main) throws InterruptedException {
        TvChannel first = ItvSession.getInstance().getEpg().getChannelLineup()[0];
        restartProgrammeNow(main);
        // Restarted from a minute in, not from now.
        HlsPlayer player = (HlsPlayer) ((SharedMain) main).getPlayer();
        Playable running = (Playable) currentProgramme(ItvSession.getInstance().getEpg(), first);
        // A minute in must have aired: in a programme's first minute the test waits until it has.
        Thread.sleep(Math.max(0, 65_000 - (System.currentTimeMillis() - ((TvProgram) running).getStartDateTime())));
        // The position is set in seconds; the check below allows 2 seconds either way.
        running.setPosition(60);
        assertTrue(player.setItvObject(running));
        waitForPlayback(main, running, MinervaPlayer.PlayMode.RESTART_TV);
        assertEquals(60, player.getPosition(), 2);

        EpgView epg = backToGuide(main);
        long yesterday = midnight(-1);
        click(dayTab(main, R.string.yesterday));
        // Yesterday's data loads asynchronously, so the test waits until a programme covers 00:01
        // yesterday and its title is drawn. Looking one minute past midnight skips a programme
        // that ends exactly at midnight.
        waitFor(main, "yesterday's first programme", () -> dayTab(main, R.string.yesterday).isSelected()
                && programmeAt(ItvSession.getInstance().getEpg().getCachedEpg(first), yesterday + 60000) != null
                && new Drawing(epg).texts.contains(programmeAt(ItvSession.getInstance().getEpg().getCachedEpg(first), yesterday + 60000).getTitle()));
        TvProgram past = programmeAt(ItvSession.getInstance().getEpg().getCachedEpg(first), yesterday + 60000);
        // Passes yesterday's midnight as the left edge, expecting the guide on the yesterday tab
        // to begin there.
        tapProgramme(epg, 0, yesterday, past);
        click(waitForView(main, R.id.details_play_btn));
        // Any item may match here, because the URI comparison below checks which programme is
        // playing.
        TvProgram caughtUp = (TvProgram) waitForPlayback(main, null, MinervaPlayer.PlayMode.CUTV);
        assertEquals(past.getUri(), caughtUp.getUri());
        // Caught up from its start.
        assertEquals(0, player.getPosition(), 2);
    }

    /**
     * Finds the first programme whose half-open range [start, end) holds the time; a programme
     * ending exactly at that time does not match. Returns null when none does.
     */
    private static TvProgram programmeAt(List<TvProgram> programmes, long time) {
        for (TvProgram programme : programmes) {
            if (programme.getStartDateTime() <= time && time < programme.getEndDateTime()) {
                return programme;
            }
        }
        return null;
    }

    /** Taps the middle of the programme's cell in the row, the guide's left edge being at the time given. */
    private static void tapProgramme(EpgView epg, int row, long leftEdge, TvProgram programme) {
        // Clips the programme to the four visible slots so a programme that runs over either edge
        // is still tapped inside the grid.
        long from = Math.max(programme.getStartDateTime(), leftEdge);
        long to = Math.min(programme.getEndDateTime(), leftEdge + 4 * SLOT);
        // For example, with the left edge at L, a programme running from L − 10 min to L + 45 min
        // and a width of 1050: the clipped middle is L + 22.5 min, and x = 150 + 22.5/120 × 900 =
        // 318.75. y is the middle of the row.
        tap(epg, CHANNELS + ((from + to) / 2 - leftEdge) * (epg.getWidth() - CHANNELS) / (4f * SLOT), ROW + row * ROW + ROW / 2);
    }

    // ---------------------------------------------------------------- driving the app

    /** From the guide, restarts the first channel's programme now from its details. */
    public static TvProgram restartProgrammeNow(Activity main) {
        EpgView guide = openGuide(main);
        TvChannel first = ItvSession.getInstance().getEpg().getChannelLineup()[0];
        TvProgram now = currentProgramme(ItvSession.getInstance().getEpg(), first);
        waitFor(main, "the programme now", () -> new Drawing(guide).texts.contains(now.getTitle()));
        // The current half hour is taken as the guide's left edge today.
        tapProgramme(guide, 0, System.currentTimeMillis() / SLOT * SLOT, now);
        click(waitForView(main, R.id.details_restart_btn));
        TvProgram running = (TvProgram) waitForPlayback(main, null, MinervaPlayer.PlayMode.RESTART_TV);
        // Playback copies are compared by URI, since the object that plays is not the guide's
        // programme object.
        assertEquals(now.getUri(), running.getUri());
        return running;
    }

    /** Presses back until the guide shows again. */
    static EpgView backToGuide(Activity main) {
        // Presses back at most three times; each waitFor with an always-true condition runs one 50
        // ms looper step and one surface pass, so the screen can change between presses.
        for (int back = 0; back < 3 && !shown(main.findViewById(R.id.epg_view)); back++) {
            main.onBackPressed();
            waitFor(main, "the screen before", () -> true);
        }
        assertTrue("back in the guide", shown(main.findViewById(R.id.epg_view)));
        return main.findViewById(R.id.epg_view);
    }

    /** Opens the programme guide as the user does and waits until it is laid out. */
    public static EpgView openGuide(Activity main) {
        // Tablets reach the guide through an action bar tab, phones through the live TV tile.
        if (main.getResources().getBoolean(R.bool.tablet)) {
            ActionBar tabs = ((AppCompatActivity) main).getSupportActionBar();
            waitFor(main, "the guide tab", () -> guideTab(tabs, main) != null);
            guideTab(tabs, main).select();
        } else {
            waitFor(main, "the live TV tile", () -> shown(main.findViewById(R.id.main_content_live_tv)));
            click(main.findViewById(R.id.main_content_live_tv));
        }
        // Waits for a non-zero width too, because taps and Drawing need the guide laid out.
        waitFor(main, "the guide", () -> shown(main.findViewById(R.id.epg_view)) && main.findViewById(R.id.epg_view).getWidth() > 0);
        return main.findViewById(R.id.epg_view);
    }

    /**
     * Matches tabs by their text against the guide string; returns null until that tab has been
     * added, which is what the wait above polls for.
     */
    private static ActionBar.Tab guideTab(ActionBar tabs, Activity main) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (main.getString(R.string.guide).contentEquals(tabs.getTabAt(i).getText())) {
                return tabs.getTabAt(i);
            }
        }
        return null;
    }

    /**
     * Waits, running the main looper with its clock, until the condition holds. Meanwhile it gives
     * each new player surface its surface, as the window system does for a shown SurfaceView.
     */
    public static void waitFor(Activity main, String what, BooleanSupplier condition) {
        AppDriver.waitUntil(what, () -> {
            // Each poll advances the main looper's clock by 50 ms, so delayed posts and animations
            // make progress between checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            createSurfaces(main.getWindow().getDecorView());
            return condition.getAsBoolean();
        });
    }

    /**
     * Holders that have already received surfaceCreated, compared by identity rather than equals.
     * The set is static, so it persists across every test in the class.
     */
    private static final Set<SurfaceHolder> CREATED = Collections.newSetFromMap(new IdentityHashMap<>());

    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView && view.isShown()) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            // add returns false for a holder seen before, so each surface is created only once.
            if (CREATED.add(holder)) {
                // Iterates over a copy, because a callback may register or remove callbacks while
                // it is called.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
            }
        }
        // Recurses depth-first through the whole tree, so surfaces nested at any depth are found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Waits until the item (any, if null) plays in the mode, with the picture shown; returns it. */
    public static Playable waitForPlayback(Activity main, CommonInfo item, MinervaPlayer.PlayMode mode) {
        MinervaPlayer player = ((SharedMain) main).getPlayer();
        // A null item matches any playback; a match also needs the mode, playback not paused, and
        // the curtain not visible.
        waitFor(main, mode + " playback of " + item, () -> player.getPlaybackCopy() != null
                && (item == null || item.getUri().equals(player.getPlaybackCopy().getUri()))
                && player.getMode() == mode && !player.isPaused()
                && main.findViewById(R.id.curtain).getVisibility() != View.VISIBLE);
        return player.getPlaybackCopy();
    }

    /** Waits for a shown dialog that shows the text (its title or message). */
    public static AlertDialog waitForDialog(Activity main, int text) {
        String shown = main.getString(text);
        // Looks only at the latest dialog, and requires it to be an AlertDialog that is showing
        // and has the text somewhere in its view tree.
        waitFor(main, "the dialog " + shown, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(shown));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Collects the text of every TextView (buttons and edit fields included) in depth-first,
     * pre-order, document order.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The player SDK reports an event to the app's player, as the VisualOn player does. */
    public static void sdkEvent(Activity main, VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID event, int param) {
        try {
            // Reaches HlsPlayer's private listener field so the event enters the app exactly where
            // the SDK would deliver it.
            Field listener = HlsPlayer.class.getDeclaredField("m_listenerEvent");
            listener.setAccessible(true);
            ((VOCommonPlayerListener) listener.get(((SharedMain) main).getPlayer())).onVOEvent(event, param, 0, null);
        } catch (ReflectiveOperationException e) {
            // Reflection failures are rethrown as AssertionError so the test fails at this point.
            throw new AssertionError(e);
        }
    }

    /** Waits for the view, enabled, on the screen or in the dialog over it. */
    static View waitForView(Activity main, int id) {
        waitFor(main, main.getResources().getResourceEntryName(id), () -> shown(view(main, id)) && view(main, id).isEnabled());
        return view(main, id);
    }

    /**
     * Prefers the view in a showing dialog and falls back to the activity when the dialog is
     * absent, hidden, or lacks the id.
     */
    private static View view(Activity main, int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : main.findViewById(id);
    }

    /**
     * Returns the first view of the type in depth-first, pre-order order, the root included, or
     * null when there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Full screen is detected by the fragment holder no longer being visible.
     */
    static boolean fullScreen(Activity main) {
        return main.findViewById(R.id.main_fragment_holder).getVisibility() != View.VISIBLE;
    }

    public static boolean shown(View view) {
        return view != null && view.isShown();
    }

    public static void click(View view) {
        // Fails the test if the view has no click listener to run.
        assertTrue(view.performClick());
    }

    public static void tap(View view, float x, float y) {
        // Down and up at the same point, 50 ms apart, with a shared down time, so the pair reads
        // as one tap.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** A quick vertical swipe over the view: up for -1, down for 1. */
    static void fling(View view, int direction) {
        // The gesture starts at the centre of the view.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Three moves of 30, 60 and 90 pixels at 10 ms intervals, then a lift at 100 pixels after
        // 40 ms, about 2500 pixels per second, which is enough to register as a fling.
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + direction * 30 * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x, y + direction * 100, 0));
    }

    /**
     * Matches day tabs by their text and throws rather than returning null, so a missing tab fails
     * with its name.
     */
    private static View dayTab(Activity main, int name) {
        ViewGroup days = main.findViewById(R.id.live_tv_days_holder);
        for (int i = 0; i < days.getChildCount(); i++) {
            if (main.getString(name).contentEquals(((TextView) days.getChildAt(i)).getText())) {
                return days.getChildAt(i);
            }
        }
        throw new AssertionError("no day tab " + main.getString(name));
    }

    /**
     * Wraps the checked exception so lambdas and conditions can call this directly.
     */
    private static TvProgram currentProgramme(EpgDataManager epgData, TvChannel channel) {
        try {
            return epgData.getCurrentProgram(channel);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Local midnight by the default time zone, shifted by whole days. Adding after the fields are
     * zeroed lets the calendar roll over month and year ends.
     */
    private static long midnight(int daysFromToday) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return day.getTimeInMillis();
    }

    /**
     * True if any programme starts at or after the time; false for an empty list.
     */
    private static boolean startsAfter(List<TvProgram> programmes, long time) {
        for (TvProgram programme : programmes) {
            if (programme.getStartDateTime() >= time) {
                return true;
            }
        }
        return false;
    }

    /** What a view draws: its texts and bitmaps. */
    static final class Drawing extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Bitmap> bitmaps = new ArrayList<>();

        Drawing(View view) {
            // At least 1 × 1, since a bitmap cannot be zero-sized, so an unlaid view draws nothing
            // rather than throwing. The lists are already initialised when draw runs here, after
            // super.
            super(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888));
            view.draw(this);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps.add(bitmap);
        }
    }

    /**
     * Same drawer scenario on phone and tablet layouts.
     */
    @Test
    public void phoneQuickChannelDrawerMovesTheGuide() throws Exception {
        quickChannels(AppDriver.signIn("alice", "alice123"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletQuickChannelDrawerMovesTheGuide() throws Exception {
        quickChannels(AppDriver.signIn("alice", "alice123"));
    }

    /**
     * With a channel playing above the guide, the drawer lists the first channel of each hundred; an
     * entry moves the guide down to its channel (as far as the guide goes) and closes the drawer.
     */
    private static void quickChannels(Activity main) {
        EpgView epg = openGuide(main);
        // A channel must be playing first; the drawer is checked only with the player above the
        // guide.
        tap(epg, 10, ROW + ROW / 2);
        waitForPlayback(main, ItvSession.getInstance().getEpg().getChannelLineup()[0], MinervaPlayer.PlayMode.LIVE);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        ListView list = main.findViewById(R.id.channels_list);
        // Waits until the text "1" is drawn, meaning the guide shows its first rows, before
        // measuring where "107" sits.
        waitFor(main, "the guide's first channel", () -> new Drawing(epg).texts.contains("1"));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertTrue(shown(main.findViewById(R.id.thumb)));
        // Float.MAX_VALUE if "107" is not drawn yet, so any later drawn position counts as higher.
        float before = rowOf(epg, "107");

        // The drawer slides as the screen is drawn.
        drawer.openDrawer(GravityCompat.START);
        // Building a Drawing of the drawer's parent draws the screen and so advances the drawer's
        // slide; the non-null test is always true and only forces that draw.
        waitFor(main, "the open drawer", () -> new Drawing((View) drawer.getParent()) != null
                && drawer.isDrawerOpen(GravityCompat.START) && list.getChildCount() > 0);
        assertEquals(Arrays.asList("1 News 24", "107 Music Box", "201 Travel Time"), texts(list));
        // Position 1 is "107 Music Box".
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        // The guide must have scrolled so that "107" is drawn higher than before, and the drawer
        // must be fully closed.
        waitFor(main, "channel 107 higher in the guide", () -> new Drawing((View) drawer.getParent()) != null
                && !drawer.isDrawerVisible(GravityCompat.START) && rowOf(epg, "107") < before);
    }

    /** Where the guide draws the text, from its top; the largest value if it draws none. */
    private static float rowOf(EpgView epg, String text) {
        // A one-element array lets the anonymous canvas write the result.
        float[] y = {Float.MAX_VALUE};
        // Needs a laid-out guide, because a zero-sized bitmap cannot be created.
        epg.draw(new Canvas(Bitmap.createBitmap(epg.getWidth(), epg.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String drawn, float x, float top, Paint paint) {
                // Keeps the smallest y passed to drawText for exactly this text, the topmost
                // occurrence.
                y[0] = text.equals(drawn) ? Math.min(y[0], top) : y[0];
            }
        });
        return y[0];
    }
}
