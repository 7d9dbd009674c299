/*
 * Abstract base for a player registered as a Singleton, with playback, controller and screen
 * operations left to subclasses. The base class holds the current PlayMode and a copy of the
 * playable now set. setItvObject fills that copy and getPlaybackCopy reads it back.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;

import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Singleton;

public abstract class MinervaPlayer implements Singleton {
    /**
     * Stays UNKNOWN until a subclass assigns it; getMode returns it as is.
     */
    protected PlayMode mMode = PlayMode.UNKNOWN;
    /**
     * Null until setItvObject gets a non-null playable, and reset to null when it gets null.
     */
    private Playable playbackCopy;

    public abstract boolean isPaused();

    public abstract void stop();

    public abstract void stop(boolean isByStopActivity);

    public abstract void pause();

    public abstract void resume();

    public abstract void start();

    public abstract void onControllerSet(final View controller);

    public abstract boolean isActive();

    public abstract int getPosition();

    public abstract boolean onBackPressed();

    public abstract void goFullScreen(boolean refreshPlayer) throws InstantiationException;

    public abstract void setPlayerListener(PlayerListener playerListener);

    public abstract void setFullScreenManager(PlayerManager playerManager);

    public abstract void show();

    public abstract void hide();

    public abstract void setUserActive();

    public abstract void showController();

    public abstract void hideController();

    public abstract void rew();

    public abstract void ff();

    public abstract boolean isUserIdle();

    public abstract boolean isSeekable();

    public abstract ItvPlayableObject pullPlayable();

    public abstract TrackingDataManager.TrackingInfoProvider getTrackingProvider();

    public abstract ViewGroup getDetailsOverlay();

    protected boolean setItvObject(final Playable itvObject) {
        // Passes true for isCopy.
        return this.setItvObject(itvObject, true);
    }

    @CallSuper
    protected boolean setItvObject(final Playable itvObject, boolean isCopy) {
        if (itvObject == null) {
            this.playbackCopy = null;
            return false;
        }
        this.playbackCopy = ItvPlayableObject.from(itvObject);
        return true;
    }

    @Nullable
    public final Playable getPlaybackCopy () {
        return playbackCopy;
    }

    public PlayMode getMode() {
        return mMode;
    }


    @Override
    public Class<? extends Singleton> hashClass() {
        return MinervaPlayer.class;
    }

    public enum PlayMode {
        RESTART_TV,
        CUTV,
        VOD, TRAILER,
        LIVE, RECORDING, UNKNOWN
    }
}
