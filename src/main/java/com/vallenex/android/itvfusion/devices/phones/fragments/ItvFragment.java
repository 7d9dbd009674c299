/*
 * Phone base class for fragments: it narrows the main activity to MainActivity and keeps the
 * fullscreen mode in step across pause and resume. onPause records whether the activity showed the
 * fragment fullscreen, then saves state. onResume compares that record with the current mode and
 * switches the activity instantly. It then sets the action bar's home button and title and
 * refreshes the view. Playback callbacks refresh only in the matching mode: notifyPlaybackChanged
 * outside fullscreen playback, notifyPlayableUpdated inside it.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.utils.ItvLog;

public abstract class ItvFragment<T> extends SharedFragment<T> {

    private static final String TAG = "ItvFragment";

    ItvFragment() {
    }

    @Override
    public void notifyPlaybackChanged(CommonInfo onAir) {
        if (!isFullScreenPlayback) refresh();
    }

    @Override
    protected MainActivity getMainActivity() throws FragmentDetachedException {
        return (MainActivity) super.getMainActivity();
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // If the fragment is detached, the earlier fullscreen value stays and state is still
            // saved.
            fullscreen = getMainActivity().isFragmentFullscreen();
        } catch (FragmentDetachedException fde) {
            ItvLog.e(TAG, fde.getMessage());
        }
        saveState();
    }

    @Override
    public void onDestroy() {
        try {
            getMainActivity().notifyFragmentDestroyed(getType(), isAnalyticsNavigationEnabled());
        } catch (FragmentDetachedException fde) {
            ItvLog.e(TAG, fde.getMessage());
        }
        super.onDestroy();
    }

    public void notifyPlayableUpdated() {
        if (isFullScreenPlayback) refresh();
    }

    void postOnCommError() throws FragmentDetachedException {
        // Runs onCommError on the UI thread. If the fragment detaches before it runs, the
        // exception is only printed.
        getMainActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    onCommError();
                } catch (FragmentDetachedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void refresh() {
        View view = getView();
        if (view != null) {
            presentView(view);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MainActivity activity = (MainActivity) getActivity();
        boolean isFullscreen = false;
        try {
            isFullscreen = isFullscreen();
        } catch (FragmentDetachedException ignored) {
        }
        // A detached fragment counts as not fullscreen. The activity goes fullscreen if the
        // fragment was fullscreen before pausing but is not now, or if a player exists but is
        // inactive. Otherwise it goes back to half screen when the fragment left fullscreen.
        if ((fullscreen && !isFullscreen) || (activity.getPlayer() != null && !activity.getPlayer().isActive()))
            activity.setInstantFullscreen();
        else if (!fullscreen && isFullscreen)
            activity.setInstantHalfscreen();
        ActionBar supportActionBar = activity.getSupportActionBar();
        supportActionBar.setHomeButtonEnabled(isHomeEnabled());
        supportActionBar.setDisplayHomeAsUpEnabled(isHomeEnabled());
        // The first resume caches the bar's current title, so later resumes put that same title
        // back.
        if (actionBarTitle == null) {
            actionBarTitle = supportActionBar.getTitle().toString();
        }
        if (actionBarTitle != null) supportActionBar.setTitle(actionBarTitle);
        refresh();
    }

    @Override
    public boolean isHomeEnabled() {
        return true;
    }


}
