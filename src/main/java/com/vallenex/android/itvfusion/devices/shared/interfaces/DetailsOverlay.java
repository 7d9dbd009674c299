package com.vallenex.android.itvfusion.devices.shared.interfaces;

import com.vallenex.android.interfaces.VideoDetails;

public interface DetailsOverlay {

    /**
     * Removes the details currently shown.
     */
    void clear();

    /**
     * Called when extra details of the shown item arrive.
     */
    void onDetailsUpdated(VideoDetails info);
}
