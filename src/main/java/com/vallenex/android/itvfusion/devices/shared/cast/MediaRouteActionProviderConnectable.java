package com.vallenex.android.itvfusion.devices.shared.cast;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteActionProvider;
import androidx.mediarouter.app.MediaRouteButton;

/**
 * Cast action provider that can be told a cast application got connected, so the menu item and
 * its button show the connected state at once.
 */
public class MediaRouteActionProviderConnectable extends MediaRouteActionProvider {

    public MediaRouteActionProviderConnectable(Context context) {
        super(context);
    }

    /**
     * Re-checks the item's visibility and redraws the button, if it was already created.
     */
    public void onApplicationConnected() {
        refreshVisibility();
        MediaRouteButton button = getMediaRouteButton();
        if (button != null) {
            button.refreshDrawableState();
        }
    }
}
