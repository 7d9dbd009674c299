package com.vallenex.android.itvfusion.devices.shared.cast.ui;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.app.MediaRouteControllerDialogFragment;

import com.vallenex.android.itvfusion.R;

/**
 * Route controller built as a {@link ThemedMediaRouteControllerDialog} with the CCLCastDialog theme.
 */
public class ThemedMediaRouteControllerDialogFragment extends MediaRouteControllerDialogFragment {

    @NonNull
    @Override
    public MediaRouteControllerDialog onCreateControllerDialog(@NonNull Context context, @Nullable Bundle savedInstanceState) {
        // The dialog reads its background color from this theme.
        return new ThemedMediaRouteControllerDialog(new ContextThemeWrapper(context, R.style.CCLCastDialog));
    }
}
