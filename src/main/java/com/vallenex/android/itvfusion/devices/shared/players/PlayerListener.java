/*
 * Callbacks from a player about playback start, pause, seek, stop, finish and errors, plus
 * gestures and requests to start playback or show details. LoggablePlayerListener can wrap any
 * implementation to log these calls.
 */
package com.vallenex.android.itvfusion.devices.shared.players;

import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;

public interface PlayerListener {
    /**
     * Interface fields, so each is implicitly public static final.
     */
    int ERROR_DEVICE_NOT_IN_WHITE_LIST = 35;
    int ERROR_ASSET_NOT_ALLOWED_ON_DEVICE = 48;
    int ERROR_DEVICE_ROOTED = 47;
    int ERROR_CODEC_NOT_SUPPORT = 99990;

    void onError(PlayableCopy playableCopy,  final MinervaPlayer.PlayMode playMode, int error);

    void onFinish(PlayableCopy playableCopy, MinervaPlayer.PlayMode playMode);

    /**
     * Besides the playables and mode, it carries why playback ended: parental control, a playback
     * change, or a player error with its status.
     */
    void onStop(PlayableCopy playableCopy,  CommonInfo finalPlayable, MinervaPlayer.PlayMode playMode, boolean byParentalControl, boolean playbackIsChanging, boolean finishByPlayerError, int errorStatus);

    void onStartPlayback(PlayableCopy playableCopy,  MinervaPlayer.PlayMode playMode );

    void onPause(PlayableCopy playableCopy,  MinervaPlayer.PlayMode playMode);

    void onSeek(PlayableCopy playableCopy,  MinervaPlayer.PlayMode playMode, boolean isForward, int duration);

    void onGesture(int gestureType);

    void startPlayback(final Playable playable, final int i, boolean b);

    void showDetails(CommonInfo commonInfo);
}
