/*
 * Wraps another PlayerListener and writes a debug log entry for each callback before passing the
 * same arguments on to the wrapped listener. The only state is that wrapped listener, so this
 * wrapper can stand wherever a PlayerListener is expected. Each method logs first and forwards
 * second.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.utils.ItvLog;

import java.util.Locale;

public class LoggablePlayerListener implements PlayerListener {
    private final static String TAG = "LoggablePlayerListener";
    /**
     * Receives every forwarded call; the constructor does not check it, so a null here throws
     * NullPointerException on the first callback.
     */
    private final PlayerListener origin;

    public LoggablePlayerListener (PlayerListener listener) {
        this.origin = listener;
    }

    @Override
    public void onError(PlayableCopy playableCopy,  final MinervaPlayer.PlayMode playMode, int error) {
        // The error code is not written to the log, only forwarded. Because the log comes first,
        // the entry is written even if the wrapped listener throws.
        ItvLog.d(TAG, String.format("onError (mode: %s) (playback: %s)", playMode, playableCopy));

        origin.onError(playableCopy, playMode, error);
    }

    @Override
    public void onFinish(PlayableCopy playableCopy, MinervaPlayer.PlayMode playMode) {
        ItvLog.d(TAG, String.format("onFinish (mode: %s) (playback: %s)", playMode, playableCopy));

        origin.onFinish(playableCopy, playMode);
    }

    @Override
    public void onStop(PlayableCopy playableCopy,CommonInfo finalPlayable, MinervaPlayer.PlayMode playMode, boolean byParentalControl, boolean playbackIsChanging, boolean finishByPlayerError, int errorStatus) {
        // finishByPlayerError and errorStatus are left out of the log text but still reach the
        // wrapped listener.
        ItvLog.d(TAG, String.format("onStop (mode: %s) (playback: %s) (exitInfo: %s)" +
                        "(byParentalControl: %s) (playbackIsChanging: %s)",
                playMode, playableCopy, finalPlayable, byParentalControl, playbackIsChanging));
        origin.onStop(playableCopy, finalPlayable, playMode, byParentalControl, playbackIsChanging, finishByPlayerError, errorStatus);
    }

    @Override
    public void onStartPlayback(PlayableCopy playbackCopy,MinervaPlayer.PlayMode playMode) {
        ItvLog.d(TAG, String.format("onStartPlayback (mode: %s) (playback: %s)", playMode, playbackCopy));

        origin.onStartPlayback(playbackCopy, playMode);
    }

    @Override
    public void onPause(PlayableCopy playableCopy, MinervaPlayer.PlayMode playMode) {
        ItvLog.d(TAG, String.format("onPause (mode: %s) (playback: %s)", playMode, playableCopy));
        origin.onPause(playableCopy, playMode);
    }

    @Override
    public void onSeek(PlayableCopy playableCopy, MinervaPlayer.PlayMode playMode, boolean isForward, int duration) {
        // Locale.US fixes how the %d duration is formatted, so the log text does not depend on the
        // device locale.
        ItvLog.d(TAG, String.format(Locale.US, "onSeek (mode: %s) (playback: %s) (forward: %s) (duration: %d)",
                playMode, playableCopy, isForward, duration));
        origin.onSeek(playableCopy, playMode, isForward, duration);
    }

    @Override
    public void onGesture(int gesture) {
        // 33 is the focus-up gesture code
        ItvLog.d(TAG, String.format("onGesture (gesture: %s)",
                33 == gesture ? "FOCUS_UP" : "FOCUS_DOWN"));
        // Every gesture code other than 33 is logged as FOCUS_DOWN (for example, 34 also prints
        // FOCUS_DOWN). The raw code is forwarded unchanged.
        origin.onGesture(gesture);
    }

    @Override
    public void startPlayback(final Playable playable, final int i, boolean b) {
        // The boolean argument is not logged. The int argument is labelled as the position.
        ItvLog.d(TAG, String.format("startPlayback (Playable: %s) (position: %s)",
                playable, i));

        origin.startPlayback(playable, i, b);
    }

    @Override
    public void showDetails(CommonInfo commonInfo) {
        ItvLog.d(TAG, String.format("showDetails (CommonInfo: %s)", commonInfo));
        origin.showDetails(commonInfo);
    }
}
