package com.vallenex.android.interfaces;

/**
 * A standalone copy of a Playable that the player holds while it plays, and that measures the
 * time it was played.
 */
public interface PlayableCopy extends Playable {

    /**
     * Get the time the current playback started, in milliseconds
     */
    long getPlaybackStartTime();

    /**
     * Get the total time played, in seconds
     */
    int getPlaybackDuration();

    void startPlayback();

    void stopPlayback();

}
