/*
 * Controls the screen around the player: full or restored size, and status bar visibility. It also
 * records watched state and bookmarks, and returns a Promise for each of those.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayerCommunicator;
import com.vallenex.android.utils.async.Promise;

public interface PlayerManager extends PlayerCommunicator {
    /**
     * Callers must handle InstantiationException here and from restoreSize.
     */
    void goFullScreen() throws InstantiationException;

    void restoreSize() throws InstantiationException;

    void showStatusBar();

    void hideStatusBar();

    boolean isFullScreen();

    boolean isHalfScreenSupported();

    void onStoppingPlayback();

    Promise<Void> setWatched(Playable playable, int timeToStart, boolean watched);

    Promise<Void> setBookmark(Playable playable, int timeToStart);
}
