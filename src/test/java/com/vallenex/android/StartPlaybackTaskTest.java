/*
 * Starts playback of the first lineup channel with hand-built playbackResources lists and checks
 * which resource the player takes. start copies the edge's details for that channel, replaces
 * their playbackResources with the given resources, parses the result into an ItvChannelObject and
 * passes it to SharedMain.startPlaybackOf. The outcome is read through LiveTvTest's dialog and
 * playback waits. The three cases run in order on one signed-in activity, so the unplayable dialog
 * is dismissed before the next start.
 */
package com.vallenex.android;

import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitForDialog;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitForPlayback;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.AppDriver;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Which of a channel's playback resources the start of playback takes, and what it does without one.
 */
@RunWith(RobolectricTestRunner.class)
public class StartPlaybackTaskTest {

    @Test
    public void theHlsResourcePlaysAndAnEncryptedOneNeedsTheDrmServer() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        TvChannel news = ItvSession.getInstance().getEpg().getChannelLineup()[0];
        JSONObject details = ItvSession.getInstance().getEdgeManager().getDetails(news);
        // The channel's real URL is the base for every resource: ".mpd" is appended for DASH and
        // "?drm" for the encrypted one.
        String url = news.getDefaultPlayableResource().getPlaybackUrl();

        // Nothing this player plays: the channel is reported unplayable.
        start(main, details, resource("DASH", url + ".mpd", "None"));
        waitForDialog(main, R.string.unplayable_channel_dialog_title).dismiss();

        // Of DASH and HLS, HLS plays.
        start(main, details, resource("DASH", url + ".mpd", "None"), resource("HLS", url, "None"));
        // The playing channel's default resource carries the HLS URL, so the DASH entry listed
        // before it was passed over.
        assertEquals(url, waitForPlayback(main, news, MinervaPlayer.PlayMode.LIVE).getDefaultPlayableResource().getPlaybackUrl());

        // An encrypted HLS resource goes first, and the stand-in names no DRM server to decrypt it.
        start(main, details, resource("HLS", url, "None"), resource("HLS", url + "?drm", "Verimatrix"));
        // With a plain and an encrypted HLS resource, the outcome is the playback_error dialog,
        // not playback of the plain one.
        waitForDialog(main, R.string.playback_error);
    }

    private static void start(Activity main, JSONObject details, JSONObject... resources) throws Exception {
        // Copies details through their string form, so putting playbackResources leaves the
        // details object shared by all three starts unchanged; the resources end up as
        // {"resource":[...]}.
        JSONObject channel = new JSONObject(details.toString())
                .put("playbackResources", new JSONObject().put("resource", new JSONArray(Arrays.asList(resources))));
        ((SharedMain) main).startPlaybackOf(ItvJSONParser.parse(ItvChannelObject.class, channel), true);
    }

    private static JSONObject resource(String protocol, String url, String encryption) throws Exception {
        return new JSONObject().put("protocol", protocol).put("url", url).put("encryption", encryption);
    }
}
