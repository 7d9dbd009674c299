/*
 * Builds a popup that lists media tracks as radio buttons under a heading and reports the chosen
 * language code to one listener. Each call to add rebuilds the whole content. For the audio
 * heading, add first renames tracks and reorders them by priority using the application-wide
 * language map, then moves the current selection to the track's new position before checking that
 * button. Checking a button, including the initial check made by add, calls onCheckedChanged,
 * which forwards the submenu id and a Track that holds only the language code. The displayed flag
 * mirrors showAtLocation and dismiss.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.App;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer.Track;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

public class MediaStreamSelector extends PopupWindow implements OnCheckedChangeListener {

    private Context mContext;
    /**
     * Only the showAtLocation and dismiss overrides change this flag, so other ways of showing the
     * popup leave it unchanged.
     */
    private boolean displayed = false;
    private LinearLayout mContentLayout;
    private OnItemSelectionChangedListener mListener;

    public interface OnItemSelectionChangedListener {
        public void onItemSelectionChanged(int itemIdx, Track track);
    }

    public MediaStreamSelector(Context context) {
        super(context);
        initializeMediaStreamSelector(context);
    }

    public MediaStreamSelector(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeMediaStreamSelector(context);
    }

    public MediaStreamSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeMediaStreamSelector(context);
    }

    private void initializeMediaStreamSelector(Context context) {
        // On KitKat and older, the context is wrapped in the Holo theme so the text and radio
        // views built from it get Holo styling.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
            context = new ContextThemeWrapper(context, android.R.style.Theme_Holo);
        mContext = context;
        ScrollView scView = new ScrollView(mContext);
        scView.setBackgroundColor(Color.argb(128, 0, 0, 0));

        mContentLayout = new LinearLayout(mContext);
        mContentLayout.setOrientation(LinearLayout.VERTICAL);
        scView.addView(mContentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(scView);
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(false);
    }

    public void clearAll() {
        mContentLayout.removeAllViews();
    }

    /**
     * currSelection is a zero-based index into tracks, or negative for none. On the audio path a
     * non-negative value must lie inside the array, because it is used to look up the active track
     * before sorting.
     */
    public void add(boolean isSubtitleActive, int textRes, int subMenuId, int currSelection, Track... tracks) {
        if (tracks == null) return;
        int selectedId = -1;
        // With subtitles inactive, the first entry (index 0) is checked whatever currSelection
        // was.
        if (textRes == R.string.subtitles && isSubtitleActive == false) {
            currSelection = 0;
        } else if (textRes == R.string.audio) {
            Map<String, Track> languages = App.languageStreamsMap;
            // An empty language map or an empty track list keeps the given order and selection.
            if (languages.size() > 0 && tracks.length > 0) { //when it's audio, we need to sort and rename tracks if needed
                currSelection = renameAndSortAudioTracks(currSelection, languages, tracks);
            }
        }
        // Clearing happens after the null check, so a null tracks array keeps the previous list on
        // screen.
        clearAll();
        TextView tv = new TextView(mContext);
        tv.setText(textRes);
        mContentLayout.addView(tv);

        RadioGroup rg = new RadioGroup(mContext);
        rg.setId(R.id.radio_group);
        rg.setOrientation(RadioGroup.VERTICAL);
        for (int i = 0; i < tracks.length; i++) {
            RadioButton aRadioButton = new RadioButton(mContext);

            // A name of -1 means no label resource is set, so the track's language name is shown
            // instead. Renamed audio tracks get their name from the language map.
            if (tracks[i].getName() != -1) { //set the label
                aRadioButton.setText(tracks[i].getName());
            } else {
                aRadioButton.setText(tracks[i].getLanguageName());
            }

            aRadioButton.setTag(R.id.group_id, subMenuId); //set the group id, to know for which menu it is for
            aRadioButton.setTag(R.id.language_code, tracks[i].getLangCode());
            // The button id is its index in the possibly sorted array, so the ids run from 0 to
            // tracks.length minus 1 and the RadioGroup's checked id equals currSelection.
            aRadioButton.setId(i);
            if (i == currSelection) {
                selectedId = i;
            }

            aRadioButton.setOnCheckedChangeListener(this);
            rg.addView(aRadioButton);
        }
        mContentLayout.addView(rg);
        // rg.check(-1) leaves every button unchecked. The listeners are already attached, so
        // checking the initial button also fires onCheckedChanged and notifies the listener.
        rg.check(selectedId);
    }

    private int renameAndSortAudioTracks(int currSelection, Map<String, Track> languages, Track[] tracks) {
        renameTracksIfRequired(languages, tracks);
        return sortTracksAndGetCurrentSelection(currSelection, tracks);
    }

    /**
     * Returns the new index of the track that was at currSelection; a negative currSelection is
     * returned unchanged. The tracks array is sorted in place, so the caller's array order changes
     * too.
     */
    private int sortTracksAndGetCurrentSelection(int currSelection, Track[] tracks) {
        // remember the active track so its position can be found again after sorting
        Track currentActive = null;
        if (currSelection >= 0) {
            currentActive = tracks[currSelection];
        }
        Arrays.sort(tracks, new Comparator<Track>() {
            @Override
            public int compare(Track lhs, Track rhs) {
                // Subtracting lhs from rhs gives descending priority: priorities 2, -1, 5 sort to
                // 5, 2, -1. Arrays.sort on objects is stable, so tracks with equal priority keep
                // their earlier order.
                return rhs.getPriority() - lhs.getPriority();
            }
        });
        if (currentActive != null) {
            // Example: if the active track had priority 2 at index 0 of 2, -1, 5, it moves to
            // index 1, and 1 is returned.
            currSelection = Arrays.asList(tracks).indexOf(currentActive);
        }
        return currSelection;
    }

    private void renameTracksIfRequired(Map<String, Track> languages, Track[] tracks) {
        for (Track track : tracks) {
            // Only the part before the first dash is looked up, so "en-US" and "en" both match
            // "en". A code without a dash is used whole.
            String trackLangCode = track.getLangCode().split("-")[0];
            if (languages.containsKey(trackLangCode)) {
                Track t = languages.get(trackLangCode);
                // Name and priority are written onto the track object itself, so any other holder
                // of the same track sees the change.
                track.setName(t.getName());
                track.setPriority(t.getPriority());
            } else {
                // Tracks missing from the map get priority -1, which sorts them after any track
                // with a non-negative priority.
                track.setPriority((byte) -1);
            }
        }
    }

    public void setOnItemSelectionChangedListener(OnItemSelectionChangedListener listener) {
        mListener = listener;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    @Override
    public void dismiss() {
        displayed = false;
        super.dismiss();
    }

    @Override
    public void showAtLocation(View parent, int pos, int x, int y) {
        displayed = true;
        super.showAtLocation(parent, pos, x, y);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // Both tags were stored by add. The first listener argument is this submenu id, not
            // the button's index.
            int subMenuId = (int) buttonView.getTag(R.id.group_id);
            String languageCode = (String) buttonView.getTag(R.id.language_code);
            Track track = new Track(languageCode, -1, (byte) -1);  // we need only the language code or radioButton index in the sub-menu
            if (mListener != null) {
                mListener.onItemSelectionChanged(subMenuId, track);
            }
        }
    }
}
