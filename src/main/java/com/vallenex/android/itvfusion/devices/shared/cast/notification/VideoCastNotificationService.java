/*
 * Runs as a started, unbound service that follows the current CastSession through the
 * SessionManager and that session's RemoteMediaClient. It rebuilds or cancels one notification
 * whenever either of them reports a change. A visibility intent sets the visible flag, attaches to
 * the current session and refreshes the notification; if no session exists, the service stops
 * itself. The state shared between callbacks is remoteMediaClient, deviceName and visible. The
 * session listener added in onCreate and the media callback added by attach are both removed in
 * onDestroy.
 */
package com.vallenex.android.itvfusion.devices.shared.cast.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.cast.CastOptionsProvider;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.CastControllerActivity;
import com.vallenex.android.utils.ItvLog;

/**
 * Shows the notification of the current cast session: the title of the cast item, the device it
 * plays on, and the buttons listed by {@link CastOptionsProvider#getNotificationActions()}
 * (play/pause and disconnect). The buttons are broadcast to {@link VideoIntentReceiver}; a tap on
 * the notification opens the cast controller with the parental lock engaged again. The
 * notification follows the remote player's state and goes away with the cast session.
 */
public class VideoCastNotificationService extends Service {

    private static final String TAG = VideoCastNotificationService.class.getSimpleName();

    /**
     * onStartCommand handles only ACTION_VISIBILITY. The other two actions are put on the
     * broadcasts that the notification buttons send to VideoIntentReceiver.
     */
    private static final String ACTION_VISIBILITY = "com.google.android.libraries.cast.companionlibrary.action.notificationvisibility";
    private static final String ACTION_TOGGLE_PLAYBACK = "com.google.android.libraries.cast.companionlibrary.action.toggleplayback";
    private static final String ACTION_STOP = "com.google.android.libraries.cast.companionlibrary.action.stop";
    private static final String EXTRA_VISIBILITY = "visible";

    /**
     * Action ids as given by CastOptionsProvider.getNotificationActions().
     */
    private static final int NOTIFICATION_ACTION_PLAY_PAUSE = 1;
    private static final int NOTIFICATION_ACTION_DISCONNECT = 4;

    private static final String CHANNEL_ID = "cast";
    /**
     * With one fixed id, each notify replaces the previous notification and cancel removes it.
     */
    private static final int NOTIFICATION_ID = 1;

    private SessionManager sessionManager;
    private RemoteMediaClient remoteMediaClient;
    private String deviceName;
    private boolean visible;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered here so that session start, resume and end events reach the service from
        // creation until onDestroy.
        sessionManager = CastContext.getSharedInstance(this).getSessionManager();
        sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action changes nothing.
        if (intent != null && ACTION_VISIBILITY.equals(intent.getAction())) {
            visible = intent.getBooleanExtra(EXTRA_VISIBILITY, false);
            CastSession session = sessionManager.getCurrentCastSession();
            if (session == null) {
                // Nothing is being cast.
                stopSelf();
                // START_NOT_STICKY keeps the system from recreating the service after it is
                // killed.
                return START_NOT_STICKY;
            }
            // Must run before updateNotification, which reads the remoteMediaClient and deviceName
            // set here.
            attach(session);
            updateNotification();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
        // Unregisters the media callback and clears deviceName, so no client callback reaches the
        // destroyed service.
        attach(null);
        NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Follows the remote player of the given session; null stops following.
     */
    private void attach(CastSession session) {
        RemoteMediaClient client = session != null ? session.getRemoteMediaClient() : null;
        // The callback is re-registered only when the client object changes, so repeated attach
        // calls for one session never register it twice.
        if (client != remoteMediaClient) {
            if (remoteMediaClient != null) {
                remoteMediaClient.unregisterCallback(mediaClientCallback);
            }
            remoteMediaClient = client;
            if (remoteMediaClient != null) {
                remoteMediaClient.registerCallback(mediaClientCallback);
            }
        }
        // Refreshed on every call, even when the client is unchanged.
        deviceName = session != null && session.getCastDevice() != null ? session.getCastDevice().getFriendlyName() : null;
    }

    private void updateNotification() {
        MediaInfo info = remoteMediaClient != null ? remoteMediaClient.getMediaInfo() : null;
        // When hidden or with no media loaded, the notification is cancelled rather than shown
        // empty.
        if (!visible || info == null) {
            NotificationManagerCompat.from(this).cancel(NOTIFICATION_ID);
            return;
        }

        // Notification channels exist only from Android 8.0 on. Creating an existing channel again
        // leaves it unchanged, and low importance makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.cast_notification_channel_name), NotificationManager.IMPORTANCE_LOW));
        }

        Intent contentIntent = new Intent(this, CastControllerActivity.class);
        contentIntent.putExtra("lock_when_start_from_notification", true);
        // The activity is started from a service context, which requires a new task.
        contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        MediaMetadata metadata = info.getMetadata();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.cast_ic_notification_small_icon)
                .setContentTitle(metadata != null ? metadata.getString(MediaMetadata.KEY_TITLE) : null)
                .setContentText(deviceName != null ? getString(R.string.cast_casting_to_device, deviceName) : null)
                .setContentIntent(PendingIntent.getActivity(this, 0, contentIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setShowWhen(false);

        // Counts only the buttons actually added. Provider ids {1, 4} add two buttons and give
        // compact {0, 1}; ids {1, 2, 4} also give two, because id 2 adds nothing.
        int count = 0;
        for (int action : CastOptionsProvider.getNotificationActions()) {
            if (action == NOTIFICATION_ACTION_PLAY_PAUSE) {
                // remoteMediaClient is non-null here, because info is non-null only when the
                // client exists. Icon and label show the current state.
                boolean playing = remoteMediaClient.isPlaying();
                builder.addAction(playing ? R.drawable.cast_ic_notification_pause : R.drawable.cast_ic_notification_play,
                        getString(playing ? R.string.cast_pause : R.string.cast_play), broadcast(ACTION_TOGGLE_PLAYBACK));
                count++;
            } else if (action == NOTIFICATION_ACTION_DISCONNECT) {
                builder.addAction(R.drawable.cast_ic_notification_disconnect, getString(R.string.cast_disconnect),
                        broadcast(ACTION_STOP));
                count++;
            }
        }
        int[] compact = new int[count];
        for (int i = 0; i < count; i++) {
            compact[i] = i;
        }
        // Every added button also appears in the collapsed view, indexed in the order it was
        // added.
        builder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(MediaRouter.getInstance(this).getMediaSessionToken())
                .setShowActionsInCompactView(compact));

        try {
            NotificationManagerCompat.from(this).notify(NOTIFICATION_ID, builder.build());
        } catch (SecurityException e) {
            // Notifications are not permitted for this app.
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Both buttons use request code 0. Because their intents differ in action, they still get
     * distinct PendingIntents.
     */
    private PendingIntent broadcast(String action) {
        Intent intent = new Intent(this, VideoIntentReceiver.class).setAction(action);
        return PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Status and metadata changes both rebuild the whole notification, which keeps the play/pause
     * icon and the title current.
     */
    private final RemoteMediaClient.Callback mediaClientCallback = new RemoteMediaClient.Callback() {
        @Override
        public void onStatusUpdated() {
            updateNotification();
        }

        @Override
        public void onMetadataUpdated() {
            updateNotification();
        }
    };

    /**
     * Only started, resumed and ended sessions are acted on; failures and suspension leave the
     * notification as it is.
     */
    private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession session) {
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            attach(session);
            updateNotification();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionEnding(CastSession session) {
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            // Stopping leads to onDestroy, which cancels the notification and removes both
            // listeners.
            stopSelf();
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            attach(session);
            updateNotification();
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
        }
    };
}
