/*
 * Drives the signed-in main screen under Robolectric, in phone and tablet layouts, against a
 * set-top box registered on the test server for alice's customer. It checks which JSON commands
 * reach the box and how the app reacts to the box's answers. Each scenario is one private method,
 * run once by a phone test and once by a tablet test that differs only in the TABLET qualifier.
 * Every test releases the process-wide multiscreen and tracking singletons and registers the box
 * before it runs, then releases them and removes the box afterwards. Helpers act through menus,
 * lists or touches, pump the main looper, and poll with AppDriver.waitUntil until the expected
 * state appears.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.multiscreen.StbManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;

import standin.server.StandInScreen;

/** The multiscreen jobs, with a stand-in set-top box of alice's customer on the stand-in multiscreen server. */
@RunWith(RobolectricTestRunner.class)
public class MultiscreenTest {

    /**
     * Resource qualifiers for a landscape 1280x800dp screen whose smallest width is 800dp; NfcTest
     * uses them too, to get the tablet layout.
     */
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    /**
     * Set before each test and removed after it; nextAtBox reads from it, and the scenarios answer
     * through its send.
     */
    private StandInScreen box;

    @Before
    public void registerBox() throws Exception {
        // The singletons are released before the box registers, so the coming sign-in builds fresh
        // ones instead of reusing those of an earlier test.
        endMainScreens();
        // "Living room box" is the name that choosesWhereToPlay expects as the menu item's title
        // once the box is chosen.
        box = AppDriver.server().screen("1001", "box-1", "Living room box", "STB");
    }

    @After
    public void removeBox() {
        endMainScreens();
        box.leave();
    }

    /**
     * The app's multiscreen hub and tracking manager are process-wide singletons, which a main screen releases when
     * it pauses; a test's main screens are never paused, so those of an earlier test in this JVM are released here.
     */
    static void endMainScreens() {
        StbManager.release();
        TrackingDataManager.release();
    }

    @Test
    public void phoneChoosesWhereToPlay() throws Exception {
        choosesWhereToPlay();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletChoosesWhereToPlay() throws Exception {
        choosesWhereToPlay();
    }

    @Test
    public void phonePushesAndPulls() throws Exception {
        SharedMain main = signInWithBox();
        openScreens(main);
        // The phone shows the screens in a fragment tagged MULTISCREEN. populateItems is needed
        // because Robolectric creates no list rows without it, and row 1 is the box, since
        // signInWithBox waited for two entries.
        ListView screens = LiveTvTest.find(main.getSupportFragmentManager().findFragmentByTag("MULTISCREEN").getView(), ListView.class);
        Shadows.shadowOf(screens).populateItems();
        screens.getChildAt(1).findViewById(R.id.itv_screen_pull).performClick();
        answerPullWithNothingPlaying(main);

        // Back closes the screens list before the guide is opened to play a channel.
        main.onBackPressed();
        playFirstChannel(main);
        // Fullscreen and then info bring up the mse_scroller row of push targets; its first entry
        // is expected to lead to the box.
        main.findViewById(R.id.hls_controls_fullscreen).performClick();
        main.findViewById(R.id.hls_controls_info).performClick();
        ViewGroup pushTargets = main.findViewById(R.id.mse_scroller);
        pushTargets.getChildAt(0).performClick();
        answerPushInStandby(main);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPushesAndPulls() throws Exception {
        SharedMain main = signInWithBox();
        openScreens(main);
        pickBox(main);
        // On the tablet, pull and push are buttons shown after the box is picked, not icons on the
        // list row.
        main.findViewById(R.id.mse_list_pull).performClick();
        answerPullWithNothingPlaying(main);

        playFirstChannel(main);
        openScreens(main);
        pickBox(main);
        main.findViewById(R.id.mse_list_push).performClick();
        answerPushInStandby(main);
    }

    @Test
    public void phoneRemoteKeysReachTheBox() throws Exception {
        remoteKeysReachTheBox();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletRemoteKeysReachTheBox() throws Exception {
        remoteKeysReachTheBox();
    }

    @Test
    public void phonePlaysWhatTheBoxPushes() throws Exception {
        playsWhatTheBoxPushes();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPlaysWhatTheBoxPushes() throws Exception {
        playsWhatTheBoxPushes();
    }

    /** The box is picked in the list of screens; plays then go to it, until it goes away. */
    private void choosesWhereToPlay() throws Exception {
        SharedMain main = signInWithBox();
        chooseBox(main);
        // Choosing the box as companion renames the menu item after the box.
        assertEquals("Living room box", menu(main).findItem(R.id.menu_mse).getTitle());

        openGuide(main);
        waitForTheProgrammeOnNow();
        tapChannel(main, 0);
        // With the box chosen, tapping channel row 0 sends a push of channels/1 to the box instead
        // of playing it here.
        JSONObject push = nextAtBox();
        assertEquals("PushContent", push.getString("Command"));
        assertEquals("/api/content/live/channels/1", push.getString("URI"));

        // Once the box leaves, the app falls back to a local companion and shows the
        // companion_lost message.
        box.leave();
        AppDriver.waitUntil("the box to be gone", () -> main.getCompanionDevice().isLocal());
        assertEquals(main.getString(R.string.companion_lost), ShadowToast.getTextOfLatestToast());
    }

    private void remoteKeysReachTheBox() throws Exception {
        SharedMain main = signInWithBox();
        chooseBox(main);
        menu(main).performIdentifierAction(R.id.menu_remote, 0);
        // The looper must run so the remote view is laid out before its red key is clicked.
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.color_red).performClick();
        JSONObject key = nextAtBox();
        assertEquals("RemoteKey", key.getString("Command"));
        assertEquals("RED", key.getString("KeyCode"));
    }

    /** What the box pushes plays here, and the status goes back under the push's number. */
    private void playsWhatTheBoxPushes() throws Exception {
        SharedMain main = signInWithBox();
        // The app answers the box's push with a Notification that echoes RandomNum "77" and
        // carries PlayStatus "0". The surface is started only afterwards, and then the pushed
        // channel plays.
        box.send(deviceId(main), new JSONObject().put("Command", "PushContent").put("URI", "/api/content/live/channels/2")
                .put("Position", "0").put("ContentType", "BACKOFFICE").put("RandomNum", "77"));
        JSONObject status = nextAtBox();
        assertEquals("Notification", status.getString("Command"));
        assertEquals("0", status.getString("PlayStatus"));
        assertEquals("77", status.getString("RandomNum"));
        startSurfaces(main);
        assertEquals("/api/content/live/channels/2", main.getPlayer().getPlaybackCopy().getUri());
    }

    /** The box answers the pull that nothing plays there; the app says so. */
    private void answerPullWithNothingPlaying(SharedMain main) throws Exception {
        JSONObject pull = nextAtBox();
        assertEquals("PullContent", pull.getString("Command"));
        // Answering with PlayStatus "5" and the pull's own RandomNum makes the app report
        // pull_failed_no_content.
        box.send(deviceId(main), new JSONObject().put("Command", "Notification").put("PlayStatus", "5")
                .put("RandomNum", pull.getString("RandomNum")));
        waitForToast(main.getString(R.string.pull_failed_no_content));
    }

    /** The box gets what plays here and answers that it is in standby; the app says so. */
    private void answerPushInStandby(SharedMain main) throws Exception {
        JSONObject push = nextAtBox();
        assertEquals("PushContent", push.getString("Command"));
        assertEquals(main.getPlayer().getPlaybackCopy().getUri(), push.getString("URI"));
        // PlayStatus "1" under the push's RandomNum makes the app report push_failed_standby.
        box.send(deviceId(main), new JSONObject().put("Command", "Notification").put("PlayStatus", "1")
                .put("RandomNum", push.getString("RandomNum")));
        waitForToast(main.getString(R.string.push_failed_standby));
    }

    static boolean isTablet(SharedMain main) {
        return main instanceof com.vallenex.android.itvfusion.devices.tablets.MainActivity;
    }

    /** The phone's menu is its bottom toolbar, the tablet's the action bar. */
    static Menu menu(SharedMain main) {
        // The tablet's toolbar is the AppCompat action bar, found by the androidx id rather than
        // the app's.
        Toolbar toolbar = main.findViewById(isTablet(main) ? androidx.appcompat.R.id.action_bar : R.id.main_action_bar_bottom);
        return toolbar.getMenu();
    }

    private static void openScreens(SharedMain main) {
        menu(main).performIdentifierAction(R.id.menu_mse, 0);
        ShadowLooper.idleMainLooper();
    }

    /** On the tablet's list of screens, picking the box shows what can be done with it. */
    private static void pickBox(SharedMain main) {
        ListView screens = main.findViewById(R.id.mse_list);
        Shadows.shadowOf(screens).populateItems();
        // The box is clicked as position 1 with item id 1, the same row the phone path uses.
        screens.performItemClick(screens.getChildAt(1), 1, 1);
    }

    private static void chooseBox(SharedMain main) {
        openScreens(main);
        if (isTablet(main)) {
            pickBox(main);
            // On the tablet, picking the box only shows its actions; this button makes it the
            // companion.
            main.findViewById(R.id.mse_list_companion).performClick();
        } else {
            ListView screens = LiveTvTest.find(main.getSupportFragmentManager().findFragmentByTag("MULTISCREEN").getView(), ListView.class);
            Shadows.shadowOf(screens).populateItems();
            screens.performItemClick(screens.getChildAt(1), 1, 1);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The phone's Live TV tile, the tablet's guide tab. */
    static void openGuide(SharedMain main) {
        if (isTablet(main)) {
            // The guide tab is found by its text, then climbs to the nearest clickable ancestor to
            // get a view that accepts the click.
            find(main.findViewById(androidx.appcompat.R.id.action_bar), main.getString(R.string.guide)).performClick();
        } else {
            main.findViewById(R.id.main_content_live_tv).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    /** A channel is sent to another screen only once the guide shows what is on it now. */
    private static void waitForTheProgrammeOnNow() {
        EpgDataManager epg = ItvSession.getInstance().getEpg();
        AppDriver.waitUntil("the programme on now", () -> {
            try {
                return epg.getCurrentScheduledProgram(epg.getChannel(0)) != null;
            } catch (EpgDataManager.EpgNotCollectedException e) {
                return false;
            }
        });
    }

    /** Taps a channel (0 = the first) in the guide's channel column. */
    static void tapChannel(SharedMain main, int row) {
        // Touches are sent only once the guide view exists and its mChannels field is set by
        // reflection.
        AppDriver.waitUntil("the guide's channels", () -> main.findViewById(R.id.epg_view) != null
                && ReflectionHelpers.getField(main.findViewById(R.id.epg_view), "mChannels") != null);
        View guide = main.findViewById(R.id.epg_view);
        long now = SystemClock.uptimeMillis();
        // The tap lands at x 10 and y 72 + 48 * row, so row 0 gets y 72 and row 1 gets y 120. Down
        // and up at the same point, 50 ms apart, form a single tap.
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 72 + 48 * row, 0));
        guide.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 72 + 48 * row, 0));
        ShadowLooper.idleMainLooper();
    }

    private static void playFirstChannel(SharedMain main) {
        openGuide(main);
        tapChannel(main, 0);
        startSurfaces(main);
        // A non-null playback copy means a channel started playing; the surfaces had to be created
        // first.
        AppDriver.waitUntil("channel 1 playing", () -> main.getPlayer().getPlaybackCopy() != null);
    }

    private static SharedMain signInWithBox() throws Exception {
        SharedMain main = (SharedMain) AppDriver.signIn("alice", "alice123");
        AppDriver.waitUntil("the box in the list of screens", () -> {
            try {
                // Two entries means the box was added to the list of screens; an
                // InstantiationException counts as not ready yet.
                return main.getMseDevices().size() == 2;
            } catch (InstantiationException e) {
                return false;
            }
        });
        return main;
    }

    /** The next command the box is sent, running the app's main looper meanwhile. */
    private JSONObject nextAtBox() {
        // A one-element array lets the lambda hand out the command, because captured locals must
        // be effectively final.
        JSONObject[] command = new JSONObject[1];
        AppDriver.waitUntil("a command at the box", () -> {
            try {
                // next(20) returns null while nothing has arrived, so polling continues. Any
                // exception becomes an AssertionError that ends the wait as a failure.
                return (command[0] = box.next(20)) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return command[0];
    }

    private static String deviceId(SharedMain main) {
        // The companion device's identifier is the address box.send uses to reach this app.
        return (String) main.getCompanionDevice().getIdentifier();
    }

    private static void waitForToast(String text) {
        // Only the latest toast is compared, so an earlier message with the same text does not
        // count.
        AppDriver.waitUntil("the message " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The system creates the player's surface once it is laid out; Robolectric does not. */
    static void startSurfaces(SharedMain main) {
        AppDriver.waitUntil("the player", () -> LiveTvTest.find(main.findViewById(R.id.main_player_holder), SurfaceView.class) != null);
        View surface = LiveTvTest.find(main.findViewById(R.id.main_player_holder), SurfaceView.class);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(surface)).getFakeSurfaceHolder();
        // The loop runs over a copy, so a callback that adds or removes callbacks during
        // surfaceCreated does not disturb the iteration.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
    }

    /** The view holding the text, or its nearest clickable ancestor. */
    private static View find(View root, String text) {
        View[] found = new View[1];
        collect(root, text, found);
        View view = found[0];
        // Climbing stops at the first clickable view, or at null if no ancestor is clickable.
        while (view != null && !view.isClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static void collect(View view, String text, View[] found) {
        // contentEquals compares a String with the CharSequence from getText. The search is
        // depth-first and stops at the first match, because the loop checks found[0].
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            found[0] = view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount() && found[0] == null; i++) {
                collect(((ViewGroup) view).getChildAt(i), text, found);
            }
        }
    }
}
