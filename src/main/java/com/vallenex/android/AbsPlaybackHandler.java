/*
 * Handler base that holds its activity weakly and forwards each message to onMessageReceived only
 * while that activity is still reachable; messages that arrive after it is collected are dropped.
 * The constants name the message codes, and msgToString maps each code back to its name.
 */
package com.vallenex.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

public abstract class AbsPlaybackHandler<T extends Activity> extends Handler {
    /**
     * The two parental codes sit at the top of the int range, away from the small codes 0 to 7.
     */
    public static final int LOCK_PARENTAL = Integer.MAX_VALUE - 1;
    public static final int NOTIFY_MSE_COMMAND_STATUS = 5;
    public static final int PULL_COMMAND_SENT = 7;
    public static final int RECHECK_PARENTAL = Integer.MAX_VALUE;
    public static final int SEND_START_PLAY_EVENT = 3;
    public static final int SEND_STOP_PLAY_EVENT = 4;
    public static final int START_PLAYBACK = 0;
    public static final int STOP_PLAYBACK = 1;
    private final WeakReference<T> mActivity;

    public AbsPlaybackHandler(T playbackActivity) {
        this.mActivity = new WeakReference<>(playbackActivity);
    }

    @Override
    public final void handleMessage(Message message) {
        T playbackActivity = this.mActivity.get();
        if (playbackActivity != null) {
            onMessageReceived(playbackActivity, message);
        }
    }

    public static String msgToString(int msg) {
        switch (msg) {
            case 0:
                return "START_PLAYBACK";
            case 1:
                return "STOP_PLAYBACK";
            case 3:
                return "SEND_START_PLAY_EVENT";
            case 4:
                return "SEND_STOP_PLAY_EVENT";
            case 5:
                return "NOTIFY_MSE_COMMAND_STATUS";
            case 7:
                return "PULL_COMMAND_SENT";
            case RECHECK_PARENTAL /*2147483647*/:
                return "RECHECK_PARENTAL";
            case LOCK_PARENTAL /*2147483646*/:
                return "LOCK_PARENTAL";
            default:
                // Also returned for the unused codes 2 and 6 that lie between the defined ones.
                return "INVALID_PLAYBACK_HANDLER_MESSAGE";
        }
    }

    /**
     * Called only with a non-null activity.
     */
    public abstract void onMessageReceived(T t, Message message);
}
