/*
 * Turns broadcasts from cast notification controls and hardware media buttons into actions on the
 * media router's current session. A stop broadcast ends the cast route and stops the notification
 * service. A toggle-playback broadcast, or a pressed play/pause key, switches between play and
 * pause through a media controller. Forward and rewind broadcasts are accepted but change nothing,
 * and a failure to build the controller is only logged.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;

import androidx.mediarouter.media.MediaRouter;

import com.vallenex.android.utils.ItvLog;

public class VideoIntentReceiver extends BroadcastReceiver {
    private static final String TAG = "VideoIntentReceiver";

    private MediaControllerCompat mediaControllerCompat;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // A broadcast without an action carries nothing to dispatch on, so it is dropped before
        // the router is touched.
        if (action == null) {
            return;
        }
        try {
            MediaRouter mediaRouter = MediaRouter.getInstance(context);
            // A new controller is built on every broadcast other than stop from the router's
            // current session token, and togglePlayback relies on it having been set here.
            if (!"com.google.android.libraries.cast.companionlibrary.action.stop".equals(action)) {
                mediaControllerCompat = new MediaControllerCompat(context, mediaRouter.getMediaSessionToken());
            }

            switch (action) {
                case "com.google.android.libraries.cast.companionlibrary.action.stop":
                    ItvLog.d(TAG, "Calling stopApplication from intent");
                    // The route is unselected with the stopped reason first, so casting ends even
                    // though the notification service is shut down right after.
                    mediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
                    context.stopService(new Intent(context, VideoCastNotificationService.class));
                    break;
                case "com.google.android.libraries.cast.companionlibrary.action.toggleplayback":
                    togglePlayback();
                    break;
                case Intent.ACTION_MEDIA_BUTTON:
                    // Media button broadcasts with no key event extra are ignored rather than
                    // failing on the cast.
                    if (!intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
                        break;
                    }
                    final KeyEvent event = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                    if (event == null) {
                        break;
                    }
                    final int keycode = event.getKeyCode();
                    final int action1 = event.getAction();
                    // Only the down half of a key press is acted on; without this, one press would
                    // toggle twice, on down and again on up, leaving playback unchanged.
                    if (action1 != KeyEvent.ACTION_DOWN) {
                        break;
                    }
                    // Any key other than play/pause, including separate play or pause keys, is
                    // ignored.
                    if (keycode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                        togglePlayback();
                    }
                    break;
                case "com.google.android.libraries.cast.companionlibrary.action.forward":
                case "com.google.android.libraries.cast.companionlibrary.action.rewind":
                    // Not handled
                    break;
                default:
                    break;
            }
        } catch (IllegalArgumentException e) {
            // Building the controller fails this way when the router has no media session.
            ItvLog.e(TAG, "onReceive() Failed to toggle playback");
        }
    }

    private void togglePlayback() {
        PlaybackStateCompat playbackState = mediaControllerCompat.getPlaybackState();
        // Only STATE_PLAYING counts as playing, so a null state, or a paused, buffering or stopped
        // one, leads to play(); for example, buffering resumes rather than pauses.
        boolean isPlaying = playbackState != null && playbackState.getState() == PlaybackStateCompat.STATE_PLAYING;
        if (isPlaying) {
            mediaControllerCompat.getTransportControls().pause();
        } else {
            mediaControllerCompat.getTransportControls().play();
        }
    }
}
