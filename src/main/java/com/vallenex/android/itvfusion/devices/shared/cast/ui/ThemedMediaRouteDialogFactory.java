/*
 * Supplies the themed chooser and controller dialog fragments to the media-route framework. The
 * chooser fragment gets the cancel and show listeners passed in at construction, and its creation
 * is logged; the controller fragment is created with no extra setup.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.content.DialogInterface;

import androidx.annotation.NonNull;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;
import androidx.mediarouter.app.MediaRouteDialogFactory;

import com.vallenex.android.utils.ItvLog;

public class ThemedMediaRouteDialogFactory extends MediaRouteDialogFactory {
    /**
     * Both listeners are attached to each chooser fragment this factory creates; the controller
     * fragment gets neither.
     */
    private final DialogInterface.OnCancelListener chooserCancelListener;
    private final DialogInterface.OnShowListener chooserShowListener;

    public ThemedMediaRouteDialogFactory(DialogInterface.OnCancelListener chooserCancelListener, DialogInterface.OnShowListener chooserShowListener) {
        this.chooserCancelListener = chooserCancelListener;
        this.chooserShowListener = chooserShowListener;
    }

    @NonNull
    @Override
    public MediaRouteChooserDialogFragment onCreateChooserDialogFragment() {
        ThemedMediaRouteChooserDialogFragment fragment = new ThemedMediaRouteChooserDialogFragment();
        fragment.setOnCancelListener(chooserCancelListener);
        fragment.setOnShowListener(chooserShowListener);
        ItvLog.d("ThemedMediaRouteDialogFactory", "onCreateChooserDialogFragment");
        return fragment;
    }

    @NonNull
    @Override
    public MediaRouteControllerDialogFragment onCreateControllerDialogFragment() {
        // Typed as the framework base class, and returned without listeners or other
        // configuration.
        MediaRouteControllerDialogFragment fragment = new ThemedMediaRouteControllerDialogFragment();
        return fragment;
    }
}
