/*
 * Checks how MediaStreamSelector turns the tracks given to add into a radio group. Audio labels
 * come from the resources' language names and are sorted, the player's track is checked, and a
 * click reports the original track to the listener. Subtitles keep the order they were given and
 * use locale display names, with Off checked when it is present. The helpers dig the radio group
 * out of the selector's content view and read back its labels in child order.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer.Track;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The player's audio and subtitle choice: the tracks the player reports, named and ordered.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamSelectorTest {

    @Test
    public void audioTracksTakeTheResourcesLanguageNamesAndOrderSubtitlesKeepTheirs() {
        MediaStreamSelector selector = new MediaStreamSelector(RuntimeEnvironment.getApplication());
        // The player plays its second track, Swedish; French and English are in the resources' list.
        selector.add(false, R.string.audio, 2, 1, track("fr-CA"), track("sv"), track("en"));
        // choices reads the current content view, so it is read again after each add to get the
        // group that call built.
        RadioGroup audio = choices(selector);
        assertEquals(Arrays.asList("English", "French", new Locale("sv").getDisplayName()), labels(audio));
        // Button ids follow sorted position: Swedish is third, so its id is 2, though the player's
        // track index was 1.
        assertEquals(2, audio.getCheckedRadioButtonId());
        List<String> chosen = new ArrayList<>();
        // The listener gets 2 as menu, the value given as the third argument to add, together with
        // the chosen Track object itself.
        selector.setOnItemSelectionChangedListener((menu, track) -> chosen.add(menu + ":" + track.getLangCode()));
        // Child 1 is French after sorting; the listener receives the fr-CA track, so the region
        // code survives although the label shows only the language.
        audio.getChildAt(1).performClick();
        assertEquals(Arrays.asList("2:fr-CA"), chosen);

        // Subtitles that are off show "Off" chosen, whatever the player's track.
        selector.add(false, R.string.subtitles, 0, 2, new Track("Off", R.string.off, (byte) 0), track("de"), track("fr"));
        RadioGroup subtitles = choices(selector);
        // Off takes its label from its string resource; de and fr, with -1, show their locale
        // display names in the order given.
        assertEquals(Arrays.asList(RuntimeEnvironment.getApplication().getString(R.string.off),
                new Locale("de").getDisplayName(), new Locale("fr").getDisplayName()), labels(subtitles));
        assertEquals(0, subtitles.getCheckedRadioButtonId());
    }

    private static Track track(String language) {
        // Gives a track only a language code, with -1 for both the resource id and the byte,
        // unlike the Off track, which names a string resource.
        return new Track(language, -1, (byte) -1);
    }

    private static RadioGroup choices(MediaStreamSelector selector) {
        // Depends on the layout: the content view's first child holds the radio group as its
        // second child, and a layout change breaks these casts.
        return (RadioGroup) ((ViewGroup) ((ViewGroup) selector.getContentView()).getChildAt(0)).getChildAt(1);
    }

    private static List<String> labels(RadioGroup group) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            labels.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        return labels;
    }
}
