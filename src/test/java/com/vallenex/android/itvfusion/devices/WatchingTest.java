package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import standin.server.StandInServer;

/** What the app does with what is watched: the stream-limit notice and "Because you watched". */
@RunWith(RobolectricTestRunner.class)
public class WatchingTest {
    /** A 10" tablet: on a narrower one Robolectric's spinner shadow crashes the collapsed action bar tabs. */
    static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    /**
     * The app's singletons outlive a test's activities, which are never paused here: the tracking manager of an
     * earlier test's main screen would report for this one.
     */
    @Before
    public void endEarlierMainScreens() {
        TrackingDataManager.release();
    }

    @Test
    public void phoneStopsPlaybackOverTheStreamLimit() throws Exception {
        streamLimit();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletStopsPlaybackOverTheStreamLimit() throws Exception {
        streamLimit();
    }

    @Test
    public void phoneFeedsTheLastSeenTitleToRecommendations() throws Exception {
        becauseYouWatched();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletFeedsTheLastSeenTitleToRecommendations() throws Exception {
        becauseYouWatched();
    }

    /**
     * Alice's customer may stream on two devices; with the box and a tablet of hers streaming, the tracking report
     * of her phone's playback is refused: playback stops and the notice names the streaming devices, with a link to
     * stream management.
     */
    private static void streamLimit() throws Exception {
        StandInServer server = new StandInServer(0).start();
        try {
            Activity main = AppDriver.signIn(AppDriver.startToLogin(), server.getAddress(), "alice", "alice123");
            streams(server, "standin-stb-1", "Living room box");
            streams(server, "kitchen-tablet", "Kitchen tablet");
            play(main, ItvSession.getInstance().getEpg().getChannel(0), 0);
            AlertDialog notice = waitForDialog(main.getString(R.string.unable_to_play_video));
            assertTrue(text(notice, android.R.id.message).contains("Living room box, Kitchen tablet"));
            AppDriver.waitUntil("playback to stop", () -> player(main).pullPlayable() == null);
            assertTrue(notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
            ShadowLooper.idleMainLooper();
            assertEquals(main.getString(R.string.url_stream_management), Shadows.shadowOf(main).getNextStartedActivity().getDataString());
        } finally {
            server.stop();
        }
    }

    /** A movie watched to its end, past the threshold, becomes the "Because you watched" category. */
    private static void becauseYouWatched() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        if (main instanceof com.vallenex.android.itvfusion.devices.tablets.MainActivity) {
            tab(main, main.getString(R.string.on_demand));
        } else {
            AppDriver.waitUntil("the on-demand tile", () -> main.findViewById(R.id.main_content_vod) != null);
            main.findViewById(R.id.main_content_vod).performClick();
        }
        CommonInfo[] movie = new CommonInfo[1];
        AppDriver.waitUntil("the movie", () -> (movie[0] = item(main.getWindow().getDecorView(), "Paper Planets")) != null);
        play(main, movie[0], 0);
        playing(main);
        // The movie lasts 98 minutes in the data.
        ShadowLooper.idleMainLooper(99, TimeUnit.MINUTES);
        AppDriver.waitUntil("the end of the movie", () -> player(main).pullPlayable() == null);
        CommonInfo lastSeen = ItvSession.getInstance().getRecommendations().getLastSeenCategory();
        assertEquals(main.getString(R.string.recommendation_for_last_seen) + " Paper Planets", lastSeen.getTitle());
        assertEquals("/api/recommendations/vod/m2", lastSeen.getUri());
    }

    /** Another device of alice's customer signs in and reports that it is streaming, as that device would. */
    public static void streams(StandInServer server, String uuid, String name) throws Exception {
        HttpClient http = HttpClient.newHttpClient();
        String api = server.getAddress() + "/xtv-ws-client/api/";
        String cookie = http.send(HttpRequest.newBuilder(URI.create(api + "login/auth"))
                        .POST(HttpRequest.BodyPublishers.ofString("accountId=alice&password=alice123&type=undefined")).build(),
                HttpResponse.BodyHandlers.ofString()).headers().firstValue("Set-Cookie").get().split(";")[0];
        JSONObject device = new JSONObject(post(http, api + "user/device/subscribe", cookie,
                new JSONObject().put("device", new JSONObject().put("uuid", uuid).put("deviceName", name)))).getJSONObject("device");
        post(http, api + "user/stats/ins", cookie, new JSONObject().put("DeviceRecordRequestData",
                new JSONObject().put("deviceID", device.getString("deviceId")).put("playbackStatus", "streaming")));
    }

    private static String post(HttpClient http, String url, String cookie, JSONObject body) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).header("Cookie", cookie)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    static void playing(Activity main) {
        AppDriver.waitUntil("playback", () -> player(main).pullPlayable() != null);
    }

    static MinervaPlayer player(Activity main) {
        return ((SharedMain) main).getPlayer();
    }

    /**
     * Starts playback of the item from the given second; the player's surface is created right after its view is
     * added, as on a device. See {@link #playing}.
     */
    static void play(Activity main, CommonInfo item, int seconds) {
        ((ViewGroup) main.findViewById(R.id.von_player_parent)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                child.post(() -> createSurfaces(child));
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
            }
        });
        ((SharedMain) main).startPlaybackOf(item, true, seconds);
    }

    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Picks an item of the main activity's menu: the phone's bottom bar or the tablet's options menu. */
    static void menu(Activity main, int id) {
        Toolbar bar = main.findViewById(R.id.main_action_bar_bottom);
        if (bar != null) {
            assertTrue(bar.getMenu().findItem(id).isVisible());
            assertTrue(bar.getMenu().performIdentifierAction(id, 0));
        } else {
            assertTrue(Shadows.shadowOf(main).getOptionsMenu().findItem(id).isVisible());
            assertTrue(Shadows.shadowOf(main).getOptionsMenu().performIdentifierAction(id, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    /** Logs out by the menu and returns the login screen that follows. */
    static Activity logOut(Activity main) {
        menu(main, R.id.menu_logout);
        Intent login = Shadows.shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Initializer.getLoginClass(main.getResources()), login).setup().get();
    }

    static void tab(Activity main, String title) {
        ActionBar bar = ((AppCompatActivity) main).getSupportActionBar();
        AppDriver.waitUntil("the tab " + title, () -> {
            for (int i = 0; i < bar.getTabCount(); i++) {
                if (title.contentEquals(bar.getTabAt(i).getText())) {
                    bar.selectTab(bar.getTabAt(i));
                    return true;
                }
            }
            return false;
        });
        ShadowLooper.idleMainLooper();
    }

    /** The item shown under the view with this title, or null. */
    private static CommonInfo item(View view, String title) {
        if (view.isShown() && view.getTag() instanceof CommonInfo && title.equals(((CommonInfo) view.getTag()).getTitle())) {
            return (CommonInfo) view.getTag();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CommonInfo found = item(((ViewGroup) view).getChildAt(i), title);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static AlertDialog waitForDialog(String title) {
        AppDriver.waitUntil("the dialog " + title, () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && title.equals(text(d, androidx.appcompat.R.id.alertTitle));
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
