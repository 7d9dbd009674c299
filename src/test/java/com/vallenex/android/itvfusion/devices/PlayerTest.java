/*
 * Tests the player's on-screen controls, the decoder choice and the audio and subtitle choice
 * through the UI under Robolectric, each scenario on a phone and with the TABLET qualifiers. The
 * statically imported LiveTvTest helpers tap views, wait on conditions and reach the guide. The
 * local helpers showControls, idle, choose and chooseSoftwareDecoder build on them. Player state
 * is read from SharedMain.getPlayer, and the decoder flag from the ItvSession singleton. tracks
 * reads HlsPlayer's private SDK player by reflection to see which tracks are actually playing.
 */
package com.vallenex.android.itvfusion.devices;

import static com.vallenex.android.itvfusion.devices.LiveTvTest.ROW;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.TABLET;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.backToGuide;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.click;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.find;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.fullScreen;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.openGuide;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.restartProgrammeNow;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.sdkEvent;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.shown;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.tap;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.texts;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitFor;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitForDialog;
import static com.vallenex.android.itvfusion.devices.LiveTvTest.waitForPlayback;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SettingsActivity;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The player's controls and its decoder, from the app's start against the stand-in server and the
 * player stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void phoneControlsPlayback() throws Exception {
        controls(AppDriver.signIn("alice", "alice123"));
    }

    @Test
    public void phoneChoosesTheDecoderInSettings() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        // On a phone the settings entry is in the bottom toolbar's menu; the tablet test reaches
        // it through the activity shadow's options menu instead.
        Toolbar bar = main.findViewById(R.id.main_action_bar_bottom);
        assertTrue(bar.getMenu().performIdentifierAction(R.id.menu_settings, 0));
        decoderSettings(main);
    }

    @Test
    public void phoneSwitchesToTheSoftwareDecoderAfterACodecError() throws Exception {
        codecError(AppDriver.signIn("alice", "alice123"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletControlsPlayback() throws Exception {
        controls(AppDriver.signIn("alice", "alice123"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletChoosesTheDecoderInSettings() throws Exception {
        Activity main = AppDriver.signIn("alice", "alice123");
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
        decoderSettings(main);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSwitchesToTheSoftwareDecoderAfterACodecError() throws Exception {
        codecError(AppDriver.signIn("alice", "alice123"));
    }

    /** The settings screen the menu opened: the software decoder chosen there is the session's. */
    private static void decoderSettings(Activity main) {
        // Robolectric records the started intent instead of launching it, so the test takes that
        // intent and builds SettingsActivity from it. The intent must name
        // GeneralPreferenceFragment as the fragment to show.
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.GeneralPreferenceFragment.class.getName(),
                settings.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
        chooseSoftwareDecoder(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get());
        // The choice saved on the settings screen is read back through the session, which is what
        // playback consults.
        assertTrue(ItvSession.getInstance().isSoftwareDecoderEnabled());
    }

    private static void controls(Activity main) {
        restartProgrammeNow(main);
        MinervaPlayer player = ((SharedMain) main).getPlayer();

        // Pausing must freeze the position: after 3000 ms of looper time it is unchanged.
        showControls(main);
        click(main.findViewById(R.id.hls_controls_pause_resume));
        assertTrue(player.isPaused());
        int paused = player.getPosition();
        idle(3000);
        assertEquals(paused, player.getPosition());
        click(main.findViewById(R.id.hls_controls_pause_resume));
        assertFalse(player.isPaused());
        idle(3000);
        // After resuming, 3000 ms of looper time must move the position by at least 3, so the
        // position is counted in seconds.
        assertTrue(player.getPosition() >= paused + 3);

        SeekBar seek = main.findViewById(R.id.hls_controls_seek);
        showControls(main);
        waitFor(main, "the seek bar", () -> seek.getMax() > 0);
        // Taps the centre of the track area between the paddings. For example, a width of 400 with
        // 20 of padding on each side gives x = 20 + 360/2 = 200.
        tap(seek, seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f, seek.getHeight() / 2f);
        // The seek bar's maximum is halved and converted from milliseconds to seconds. A maximum
        // of 3,600,000 gives 1800, and the wait then allows 5 seconds either way.
        int half = seek.getMax() / 2000;
        waitFor(main, "the middle of the programme", () -> Math.abs(player.getPosition() - half) <= 5);

        showControls(main);
        click(main.findViewById(R.id.hls_controls_stop));
        // A stop counts only when the player is inactive and its view parent is no longer shown.
        waitFor(main, "the stop", () -> !player.isActive() && !shown(main.findViewById(R.id.von_player_parent)));

        // A channel plays in half screen above the guide; the back key leaves full screen.
        tap(backToGuide(main), 10, ROW + ROW / 2);
        waitForPlayback(main, ItvSession.getInstance().getEpg().getChannelLineup()[0], MinervaPlayer.PlayMode.LIVE);
        assertFalse(fullScreen(main));
        showControls(main);
        click(main.findViewById(R.id.hls_controls_fullscreen));
        waitFor(main, "full screen", () -> fullScreen(main));
        // The back key only leaves full screen; the player must still be active in half screen.
        main.onBackPressed();
        waitFor(main, "half screen", () -> !fullScreen(main));
        assertTrue(player.isActive());
    }

    private static void codecError(Activity main) {
        View guide = openGuide(main);
        TvChannel first = ItvSession.getInstance().getEpg().getChannelLineup()[0];
        tap(guide, 10, ROW + ROW / 2);
        waitForPlayback(main, first, MinervaPlayer.PlayMode.LIVE);
        assertFalse(ItvSession.getInstance().isSoftwareDecoderEnabled());

        // Raises the SDK's codec-not-supported event. The app must then offer the switch, and
        // accepting it must replay the same channel with the software decoder turned on.
        sdkEvent(main, VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_CODEC_NOT_SUPPORT, 0);
        AlertDialog dialog = waitForDialog(main, R.string.auto_switch_to_software_decoder_title);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        waitForPlayback(main, first, MinervaPlayer.PlayMode.LIVE);
        assertTrue(ItvSession.getInstance().isSoftwareDecoderEnabled());
    }

    /** Opens the decoder list of the settings screen and picks the software decoder. */
    private static void chooseSoftwareDecoder(SettingsActivity settings) {
        waitFor(settings, "the decoder setting", () -> !settings.getFragmentManager().getFragments().isEmpty());
        // The list belongs to the first fragment, and its first row is the decoder ListPreference,
        // which starts on the hardware entry.
        ListView list = settings.getFragmentManager().getFragments().get(0).getView().findViewById(android.R.id.list);
        waitFor(settings, "the decoder setting", () -> list.getChildCount() > 0);
        ListPreference decoder = (ListPreference) list.getItemAtPosition(0);
        assertEquals(settings.getString(R.string.pref_decoder_type_hardware), decoder.getEntry());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        // The preference's choices open in a framework AlertDialog, not the androidx one, and
        // entry 1 is the software decoder.
        android.app.AlertDialog choices = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = choices.getListView();
        waitFor(settings, "the decoders", () -> items.getChildCount() > 1);
        items.performItemClick(items.getChildAt(1), 1, items.getItemIdAtPosition(1));
        String software = settings.getString(R.string.pref_decoder_type_software);
        // This waits rather than asserts because the preference's entry only changes once the
        // click has been handled.
        waitFor(settings, "the software decoder chosen", () -> software.contentEquals(decoder.getEntry()));
    }

    private static void showControls(Activity main) {
        // The middle of the player holder is tapped only while the controls are hidden; either way
        // the method returns only once they are shown.
        if (!shown(main.findViewById(R.id.player_controls))) {
            View player = main.findViewById(R.id.main_player_holder);
            tap(player, player.getWidth() / 2f, player.getHeight() / 2f);
        }
        waitFor(main, "the player's controls", () -> shown(main.findViewById(R.id.player_controls)));
    }

    private static void idle(long millis) {
        // Moves the main looper's clock on by millis and runs the tasks that fall due, which is
        // also what advances the player's position in controls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void phoneChoosesAudioAndSubtitlesByLanguage() throws Exception {
        tracks(AppDriver.signIn("alice", "alice123"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletChoosesAudioAndSubtitlesByLanguage() throws Exception {
        tracks(AppDriver.signIn("alice", "alice123"));
    }

    /** News 24 has English and German audio, English and French subtitles; the full-screen controls choose them. */
    private static void tracks(Activity main) throws ReflectiveOperationException {
        tap(openGuide(main), 10, ROW + ROW / 2);
        waitForPlayback(main, ItvSession.getInstance().getEpg().getChannelLineup()[0], MinervaPlayer.PlayMode.LIVE);
        showControls(main);
        click(main.findViewById(R.id.hls_controls_fullscreen));
        waitFor(main, "full screen", () -> fullScreen(main));
        // The reflective read requires getPlayer to be an HlsPlayer here. A missing field surfaces
        // as the declared ReflectiveOperationException.
        Field field = HlsPlayer.class.getDeclaredField("m_sdkPlayer");
        field.setAccessible(true);
        VOCommonPlayer sdk = (VOCommonPlayer) field.get(((SharedMain) main).getPlayer());

        choose(main, R.id.hls_controls_audio, Arrays.asList(main.getString(R.string.language_english),
                main.getString(R.string.language_german)), main.getString(R.string.language_english), main.getString(R.string.language_german));
        // Value 1 of the playing audio track's property is its language code, so after choosing
        // German it must be "de".
        assertEquals("de", sdk.getAudioProperty(sdk.getPlayingAsset().getAudioIndex()).getValue(1));

        // The subtitle choice lists "off" first, then one name per track.
        choose(main, R.id.hls_controls_subtitles, Arrays.asList(main.getString(R.string.off), "English", "French"),
                main.getString(R.string.off), "French");
        assertEquals("fr", sdk.getSubtitleProperty(sdk.getPlayingAsset().getSubtitleIndex()).getValue(1));
    }

    /** Opens the control's choice, which lists the names with the one in use checked, and picks one. */
    private static void choose(Activity main, int control, List<String> names, String current, String pick) {
        showControls(main);
        View button = main.findViewById(control);
        waitFor(main, "the choice", () -> shown(button) && button.isEnabled());
        click(button);
        // The choice opens in a popup window, the newest one the application shadow records, and
        // its RadioGroup holds one button per name in order.
        RadioGroup choices = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), RadioGroup.class);
        assertEquals(names, texts(choices));
        // The position of current in names is the radio button that must be checked; current
        // doubles as the failure message.
        assertTrue(current, ((RadioButton) choices.getChildAt(names.indexOf(current))).isChecked());
        choices.getChildAt(names.indexOf(pick)).performClick();
    }
}
