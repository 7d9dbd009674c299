package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.Menu;
import android.view.ViewStub;

import androidx.core.util.Pair;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaMetadata;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.session.ServicePackage;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.CastOptionsProvider;
import com.vallenex.android.itvfusion.devices.shared.cast.notification.VideoCastNotificationService;
import com.vallenex.android.itvfusion.devices.shared.cast.notification.VideoIntentReceiver;
import com.vallenex.android.itvfusion.devices.shared.utils.MediaMetadataFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * Google Cast. These machines have no Play services and no Cast device: the app's own check keeps it running
 * without Cast, and the Cast parts that need neither run from their entry points.
 */
@RunWith(RobolectricTestRunner.class)
public class CastTest {

    private static final String STOP = "com.google.android.libraries.cast.companionlibrary.action.stop";
    private static final String TOGGLE = "com.google.android.libraries.cast.companionlibrary.action.toggleplayback";

    @Before
    @After
    public void endMainScreens() {
        MultiscreenTest.endMainScreens();
    }

    @Test
    public void phoneRunsWithoutCastWhenPlayServicesAreMissing() throws Exception {
        runsWithoutCast();
    }

    @Test
    @Config(qualifiers = MultiscreenTest.TABLET)
    public void tabletRunsWithoutCastWhenPlayServicesAreMissing() throws Exception {
        runsWithoutCast();
    }

    /** No cast button, mini controller or Cast/multiscreen switch: the multiscreen menu is there instead. */
    private static void runsWithoutCast() throws Exception {
        SharedMain main = (SharedMain) AppDriver.signIn("alice", "alice123");
        Menu menu = MultiscreenTest.menu(main);
        assertNull(menu.findItem(R.id.media_route_menu_item));
        assertNull(menu.findItem(R.id.menu_switch_cast_mse));
        assertTrue(menu.findItem(R.id.menu_mse).isVisible());
        assertTrue(main.findViewById(R.id.cast_controller) instanceof ViewStub);
    }

    /** The back office's package turns Cast on: its feature and receiver id reach the session and the Cast options. */
    @Test
    public void castFeatureComesFromTheBackOffice() throws Exception {
        AppDriver.signIn("alice", "alice123");
        assertTrue(ItvSession.getInstance().getSessionData().getAllFeatures().contains(ServicePackage.Feature.CAST));
        assertEquals("CC1AD845", ServicePackage.Feature.CAST.getParameter());
        assertEquals("CC1AD845", new CastOptionsProvider().getCastOptions(RuntimeEnvironment.getApplication())
                .getReceiverApplicationId());
    }

    /** The notification's stop button, broadcast to VideoIntentReceiver, ends the route and the notification service. */
    @Test
    public void notificationStopEndsTheCast() {
        Application app = RuntimeEnvironment.getApplication();
        // The cast framework gives the media router the session of the cast item while casting.
        MediaRouter.getInstance(app).setMediaSessionCompat(new MediaSessionCompat(app, "cast"));
        app.sendBroadcast(new Intent(app, VideoIntentReceiver.class).setAction(STOP));
        ShadowLooper.idleMainLooper();
        assertEquals(VideoCastNotificationService.class.getName(),
                Shadows.shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** The notification's play/pause, tapped before the cast item has reported any state, leaves the cast going. */
    @Test
    public void notificationPlayPauseBeforeAnyStateKeepsTheCast() {
        Application app = RuntimeEnvironment.getApplication();
        MediaRouter.getInstance(app).setMediaSessionCompat(new MediaSessionCompat(app, "cast"));
        app.sendBroadcast(new Intent(app, VideoIntentReceiver.class).setAction(TOGGLE));
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(app).getNextStoppedService());
    }

    /** A channel is cast as a generic item with its name and number, a movie as a movie with its year and genres. */
    @Test
    public void castItemMetadata() throws Exception {
        AppDriver.signIn("alice", "alice123");
        TvChannel channel = ItvSession.getInstance().getEpg().getChannel(0);
        MediaMetadata live = MediaMetadataFactory.from((Playable) channel);
        assertEquals(MediaMetadata.MEDIA_TYPE_GENERIC, live.getMediaType());
        assertEquals(channel.getTitle(), live.getString(MediaMetadata.KEY_TITLE));
        assertEquals(channel.getChannelNumber(), live.getString(MediaMetadata.KEY_SUBTITLE));
        assertEquals(channel.getUri(), live.getString("uri"));
        assertEquals(3, live.getImages().size());

        MediaMetadata movie = MediaMetadataFactory.from((Playable) AbsDataManager.get("/api/content/vod/assets/m3"));
        assertEquals(MediaMetadata.MEDIA_TYPE_MOVIE, movie.getMediaType());
        Pair<String, String> shown = MediaMetadataFactory.asPair(RuntimeEnvironment.getApplication(), movie);
        assertEquals("Midnight Express Line", shown.first);
        assertEquals("2017 | Action, Thriller", shown.second);
        assertEquals(3, movie.getImages().size());
    }
}
