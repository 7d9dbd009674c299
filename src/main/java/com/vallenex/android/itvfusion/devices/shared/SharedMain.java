/*
 * Base activity that plays content for the signed-in user on one of three targets: the local HLS
 * player, a multiscreen companion device reached through StbManager, or a Google Cast receiver. It
 * keeps parental locks, purchases, analytics and concurrent-stream limits in step with whichever
 * target is active. A play request enters startPlaybackOf, passes purchase and parental checks,
 * and then goes to startPlaybackLocally or startPlaybackRemotely; play() sends it to the receiver
 * whenever a Cast session is held. The static PlaybackHandler runs status, analytics and timer
 * work by integer message code, and its list of pending pull command ids decides whether a failure
 * is shown here or reported back to the sending device. onPause releases the StbManager and
 * TrackingDataManager singletons and drops held promises, and onResume rebuilds the singletons and
 * re-attaches Cast listeners.
 */
package com.vallenex.android.itvfusion.devices.shared;

import android.animation.TimeInterpolator;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.util.Pair;
import androidx.core.view.MenuItemCompat;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AbsPlaybackHandler;
import com.vallenex.android.ItvCommonObject;
import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.MinervaActivity;
import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.backoffice.vod.VodDataManager;
import com.vallenex.android.constants.ExternalSourceType;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.PlayStatus;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.impl.PlayableImpl;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.Initializer;
import com.vallenex.android.itvfusion.devices.shared.cast.CastManager;
import com.vallenex.android.itvfusion.devices.shared.cast.CustomCommunicationChannel;
import com.vallenex.android.itvfusion.devices.shared.cast.MediaRouteActionProviderConnectable;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerDataListener;
import com.vallenex.android.itvfusion.devices.shared.cast.interfaces.CastManagerMessageListener;
import com.vallenex.android.itvfusion.devices.shared.cast.notification.VideoCastNotificationService;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.ThemedMediaRouteDialogFactory;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.handlers.DetailsHandler;
import com.vallenex.android.itvfusion.devices.shared.login.SharedLogin;
import com.vallenex.android.itvfusion.devices.shared.login.chooser.AccountChooserLogin;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.players.voplayer.HlsPlayer;
import com.vallenex.android.itvfusion.devices.shared.runnables.CastParentalCheckRunnable;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.MediaMetadataFactory;
import com.vallenex.android.itvfusion.devices.shared.utils.RecordingsUtils;
import com.vallenex.android.multiscreen.CompanionScreenType;
import com.vallenex.android.multiscreen.ItvAndroidPhoneDevice;
import com.vallenex.android.multiscreen.ItvAndroidTabDevice;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.MseBundle;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.throwables.EmergencyReleaseException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.IdTitle;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.HopelessFuture;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SharedMain
        extends MinervaActivity
        implements TrackingDataManager.StreamStatusListener, NfcAdapter.CreateNdefMessageCallback, ConnectionListener, RotationPropertyChangeListener {

    private static final String TAG = SharedMain.class.getSimpleName();
    static {
        // Lets AppCompat inflate vector drawables referenced from resources on older API levels;
        // it runs once when the class loads, before any instance sets its content view.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * True below API 16, where the system UI listener in onCreate must show and hide the action
     * bar itself.
     */
    private static final boolean PRE_JELLY_BEAN = Build.VERSION.SDK_INT < 16;
    private static final int FLAGS_SYSTEM_UI_VISIBLE;
    private static final int FLAGS_FULLSCREEN;
    static {
        // Builds both flag sets once for the running API level. On API 19 and later
        // FLAGS_SYSTEM_UI_VISIBLE is LAYOUT_STABLE, LAYOUT_HIDE_NAVIGATION, LAYOUT_FULLSCREEN and
        // IMMERSIVE_STICKY, and FLAGS_FULLSCREEN is HIDE_NAVIGATION plus FULLSCREEN; on 16 to 18
        // the sticky flag is left out; below 16 the visible set is 0 and fullscreen only uses
        // LOW_PROFILE.
        int vis = 0;
        int full;
        if (Build.VERSION.SDK_INT >= 16) {
            vis = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            full = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        } else {
            full = View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        if (Build.VERSION.SDK_INT >= 19) {
            vis |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        FLAGS_SYSTEM_UI_VISIBLE = vis;
        FLAGS_FULLSCREEN = full;
    }

    /**
     * Shared by every instance and by the nested player manager and listener classes; it starts
     * with no owner, and onCreate replaces it with a handler bound to the activity being created.
     */
    protected static PlaybackHandler playbackHandler = new PlaybackHandler(null);

    /**
     * Intent extra that logout sets to true on tablets with the login chooser enabled when
     * credentials are not being cleared.
     */
    public final static String SWITCHING_ACCOUNTS = "SWITCHING_ACCOUNTS";

    protected final TimeInterpolator interpolator = new AccelerateInterpolator();
    /**
     * Action bar backgrounds loaded once in onCreate; goFullScreen switches to the fullscreen one
     * and restoreSize switches back to the default.
     */
    private Drawable abBackgroundDefault;
    private Drawable abBackgroundFullscreen;

    protected boolean fragmentFullScreen = false;

    protected NfcAdapter mAdapter;
    protected PendingIntent pendingIntent;
    protected String[][] techListsArray;
    protected IntentFilter[] intentFiltersArray;

    /**
     * Content to resume later: onPause stores whatever the player was holding, and an NFC intent
     * from a device with the same customer id replaces it, or clears it when the ids differ.
     */
    protected ItvPlayableObject resumePlayable;
    /**
     * Bundle taken from the "media" extra of a new intent; it stays null until such an intent
     * arrives.
     */
    protected Bundle mCastMedia = null;

    protected ItvScreenDevice companionDevice;
    protected CastManager castManager;
    protected CastSession castSession;
    protected SessionManager sessionManager;
    protected SessionManagerListener<CastSession> sessionManagerListener;
    protected RemoteMediaClient remoteMediaClient;
    protected RemoteMediaClient.Listener remoteMediaClientListener;
    private MediaRouteActionProviderConnectable mCastActionProvider;

    /**
     * Bridges CastManager events back into the activity; onResume registers it after the session
     * listener is attached.
     */
    private final CastManagerMessageListener mCastManagerMessageListener = new CastManagerMessageListener() {

        @Override
        public void onUpdateReceived(String uri, String exSourceType, final CastManagerDataListener listener) {
            // The parental check for each update runs on its own new thread and receives the
            // castSession held at that moment together with the listener that expects the result.
            ExternalSourceType externalSourceType = ExternalSourceType.parse(exSourceType);
            new Thread(new CastParentalCheckRunnable(SharedMain.this, externalSourceType, uri, listener, castSession)).start();
        }

        @Override
        public void onRestrictedMiniControllerClicked() {
            // A tap on the mini controller while content is restricted opens the unlock dialog
            // with nothing queued to run after unlocking.
            showUnlockDialog(null);
        }

        @Override
        public void onCastActivityRestart(PendingIntent intent) {
            try {
                // The flag is set before the intent is sent so that the onPause that follows skips
                // re-locking the cast device; onResume clears it again.
                castManager.setShowCastActivity(true);
                intent.send();
            } catch (PendingIntent.CanceledException e) {
                ItvLog.e(TAG, intent + " was not sent, it had been canceled.");
            }
        }
    };

    protected boolean isTablet;
    protected boolean isLoginChooserEnabled;
    protected boolean enableDecoderPreferenceSetting;
    protected boolean emergencyRelease;
    protected Menu menuHandle;
    @SuppressWarnings("WeakerAccess")
    @Nullable
    protected HlsPlayer mPlayer;
    protected PlayerListener playerListener;
    protected CommonInfo currentPlayable;
    private Playable lastBookmark;
    private ItvPlayableObject currentAssetPlayable;
    private AudioManager audioManager;
    /**
     * Deferred lock request: lockParental(true) sets it while fullscreen playback is active, and
     * checkIfShouldLockAndProceed applies it when playback stops, a channel is tuned or a parental
     * recheck fires.
     */
    private boolean shouldLock = false;
    /**
     * Holds the local playback copy, position included, between stopping the local player and
     * restarting the same content on the receiver in onApplicationConnected; it is cleared after
     * that restart and on disconnect.
     */
    private Playable playableOfPlayer = null;
    /**
     * Promises started through hope() are held here so that onPause can drop them all at once;
     * each callback removes its own promise when it finishes.
     */
    protected final Promise.Holder hopes = new Promise.Holder(Promise.Fragile.from(this));
    /**
     * Created on first use by showPaseoLoadingDialog and reused, so at most one such dialog exists
     * per activity.
     */
    private ProgressDialog getPaseoDataProgressDialog;

    @CallSuper
    protected void notifyPlaybackChanged() throws FragmentDetachedException {
        SharedFragment<?> fragment = getCurrentFragment();
        fragment.notifyPlaybackChanged(currentPlayable);
    }

    @Override
    public void onCreate(final Bundle saveInstanceState) {
        ItvLog.d(TAG, "onCreate() saveInstanceState: " + saveInstanceState);
        // Passing null instead of the saved state means the framework restores no saved fragments,
        // so every creation starts from a fresh layout.
        super.onCreate(null);

        isLoginChooserEnabled = getResources().getBoolean(R.bool.login_chooser_enabled);
        isTablet = getResources().getBoolean(R.bool.tablet);

        // A failed validation hands control to release(), which opens the login screen and
        // finishes this activity; returning here skips all remaining setup.
        try {
            validate();
        } catch (EmergencyReleaseException e) {
            release();
            return;
        }

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        SessionDataManager sessionData = ItvSession.getInstance().getSessionData();
        sessionData.setHasGooglePlayServices(isGooglePlayServicesAvailable(this));

        // Rebinds the static handler to this instance, replacing the one bound to any earlier
        // activity or to none.
        playbackHandler = new PlaybackHandler(this);
        setSystemUiVisibility(FLAGS_SYSTEM_UI_VISIBLE);

        // Only a session with playback counts this screen as a device, and then it becomes the
        // initial companion; otherwise companionDevice stays null and non-local requests are
        // ignored.
        if (sessionDataManager.hasPlayback()) {
            THIS_SCREEN = createCurrentDevice();
            setCompanionDevice(THIS_SCREEN);
        }

        Resources resources = getResources();
        abBackgroundDefault = ResourcesCompat.getDrawable(resources,
                R.drawable.ab_transparent_minerva, null);

        abBackgroundFullscreen = ResourcesCompat.getDrawable(resources,
                R.drawable.actionbar_bg_gradient_light, null);

        enableDecoderPreferenceSetting = ItvSession.getInstance().isDecoderPreferenceEnabled();

        // The layout must be set before the cast controller stub below is looked up.
        setContentView(R.layout.main);

        // Cast objects are created only with cast integration; without it sessionManager,
        // castManager and the listeners stay null, and every cast path below is skipped by its
        // null check.
        if (sessionData.hasCastIntegration()) {
            sessionManager = CastContext.getSharedInstance(this).getSessionManager();
            castSession = sessionManager.getCurrentCastSession();
            castManager = CastManager.getInstance();

            // Started and resumed sessions count as connected; a failed start, an ended session, a
            // failed resume and a suspension all count as disconnected; the starting, ending and
            // resuming callbacks do nothing.
            sessionManagerListener = new SessionManagerListener<CastSession>() {

                public void onSessionStarting(CastSession session) {
                }

                public void onSessionStarted(CastSession session, String sessionId) {
                    onApplicationConnected(session);
                }

                public void onSessionStartFailed(CastSession session, int error) {
                    onApplicationDisconnected();
                }

                public void onSessionEnding(CastSession session) {
                }

                public void onSessionEnded(CastSession session, int error) {
                    onApplicationDisconnected();
                }

                public void onSessionResuming(CastSession session, String sessionId) {
                }

                public void onSessionResumed(CastSession session, boolean wasSuspended) {
                    onApplicationConnected(session);
                }

                public void onSessionResumeFailed(CastSession session, int error) {
                    onApplicationDisconnected();
                }

                public void onSessionSuspended(CastSession session, int reason) {
                    onApplicationDisconnected();
                    Log.d(TAG, "onSessionSuspended() was called with cause: " + reason);
                }
            };

            // Every remote media event, whatever its kind, re-runs the parental check against the
            // media currently loaded on the receiver.
            remoteMediaClientListener = new RemoteMediaClient.Listener() {
                @Override
                public void onStatusUpdated() {
                    parentalStatusUpdatedOnUiThread();
                }

                @Override
                public void onMetadataUpdated() {
                    parentalStatusUpdatedOnUiThread();
                }

                @Override
                public void onQueueStatusUpdated() {
                    parentalStatusUpdatedOnUiThread();
                }

                @Override
                public void onPreloadStatusUpdated() {
                    parentalStatusUpdatedOnUiThread();
                }

                @Override
                public void onSendingRemoteMediaRequest() {
                    parentalStatusUpdatedOnUiThread();
                }

                @Override
                public void onAdBreakStatusUpdated() {
                    parentalStatusUpdatedOnUiThread();
                }
            };

            // The mini cast controller is inflated into its stub only when cast is integrated, so
            // R.id.cast_controller is absent otherwise.
            ViewStub stub = (ViewStub) findViewById(R.id.cast_controller);
            stub.setLayoutResource(R.layout.mini_cast_controller);
            stub.inflate();
        }

        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                ItvLog.d(TAG, "SystemUIVisibility changed to " + visibility);
                ActionBar actionBar = getSupportActionBar();
                // VISIBLE is 0, so this is true only when no system UI flag is set, that is, when
                // the bars have come back.
                boolean visible = visibility == View.VISIBLE;
                // When the bars return over a player, a fullscreen player shows its controller
                // unless the MSE scroller is open, and a windowed player hides the scroller
                // instead.
                if (visible && mPlayer != null) {
                    if (isPlayerFullscreen()) {
                        if (!mPlayer.isMseScrollerShown()) {
                            mPlayer.showController();
                        }
                    } else {
                        mPlayer.hideMseScroller();
                    }
                    if (PRE_JELLY_BEAN) {
                        actionBar.show();
                    }
                } else if (PRE_JELLY_BEAN && !visible) {
                    actionBar.hide();
                } else if (visibility == (View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN)) {
                    setSystemUiVisibility(FLAGS_SYSTEM_UI_VISIBLE);
                }
            }
        });
    }

    /**
     * Runs when a session starts or resumes: it stores the session, listens to its media client,
     * announces this device to the receiver, moves any local playback to the receiver and
     * refreshes the UI.
     */
    private void onApplicationConnected(CastSession castSession) {
        this.castSession = castSession;
        remoteMediaClient = castSession.getRemoteMediaClient();
        remoteMediaClient.addListener(remoteMediaClientListener);

        if (mCastActionProvider != null) {
            mCastActionProvider.onApplicationConnected();
        }
        try {
            // Registers the custom channel and sends a message of type deviceId carrying this
            // device's id; any failure here is ignored, so the rest of the connection still
            // proceeds.
            castSession.setMessageReceivedCallbacks(CustomCommunicationChannel.getNamespace(), new CustomCommunicationChannel());

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", CustomCommunicationChannel.MessageTypes.deviceId.name());
            jsonObject.put(CustomCommunicationChannel.MessageTypes.deviceId.name(),
                    sessionDataManager.getDeviceId());
            sendCastMessage(jsonObject.toString());
        } catch (Exception e) {
            // Ignore
        }

        // Local playback is handed over: the active player's copy keeps its current position, the
        // player stops, and the same content restarts at that position through startPlaybackOf
        // with localOnly false.
        if (mPlayer != null){
            if (mPlayer.isActive()) {
                Playable playable = mPlayer.getPlaybackCopy();
                if (playable != null) {
                    playable.setPosition(mPlayer.getPosition());
                    playableOfPlayer = playable;
                }
                mPlayer.stop();
            }
            if (playableOfPlayer != null) {
                // castSession is already set at this point, so isConnectedOrConnectingToGoogleCast
                // returns true for every playback check that follows.
                startPlaybackOf(playableOfPlayer, false, playableOfPlayer.getPosition());
                playableOfPlayer = null;
            }
        }

        expandFragment(true);
        try {
            getCurrentFragment().refresh();
        } catch (FragmentDetachedException e) {
            // Ignore
        }

        // The receiver's parental state is unknown right after connecting, so it stays LOADING
        // until a parental check reports back.
        castManager.setCastParentalStatus(CastManager.CastParentalStatus.LOADING);
        invalidateOptionsMenu();
        startNotificationService();
    }

    /**
     * Clearing castSession is what makes isConnectedOrConnectingToGoogleCast false, so later play
     * requests go back to the local player; the pending handoff playable and the cast uri are
     * dropped as well.
     */
    private void onApplicationDisconnected() {
        parentalStatusUpdatedOnUiThread();
        stopNotificationService();
        playableOfPlayer = null;
        castManager.setUri(null);
        castSession = null;
        try {
            getCurrentFragment().refresh();
        } catch (FragmentDetachedException e) {
            // Ignore
        }

        invalidateOptionsMenu();
    }

    private SharedPreferences getLoginPreferences() {
        // Preferences file named after the login class, opened in private mode; it holds the
        // LOGGED_IN flag written by validate and logout.
        return getSharedPreferences(SharedLogin.getLoginClassName(), 0);
    }

    private boolean isPlayerFullscreen() {
        // The player counts as fullscreen only while the fragment holder is INVISIBLE, which
        // goToFullScreen sets and restoreSize undoes; a missing holder counts as not fullscreen.
        View v = findViewById(R.id.main_fragment_holder);
        return v != null && v.getVisibility() == View.INVISIBLE;
    }

    public boolean isFragmentFullscreen() {
        return fragmentFullScreen;
    }

    public MinervaPlayer getPlayer() {
        return mPlayer;
    }

    @SuppressWarnings("SameParameterValue")
    private void setSystemUiVisibility(int visibility) {
        View decorView = getWindow().getDecorView();
        ItvLog.d(TAG, "Toggle SystemUIVisibility from " + decorView.getSystemUiVisibility() + " to " + visibility);
        decorView.setSystemUiVisibility(visibility);
    }

    @Override
    protected void onPause() {
        AbsDataManager.setDataUpdateListener(null);
        // Removing the session listener here pairs with the add in onResume, so a resumed activity
        // never holds the listener twice.
        if(sessionManager != null){
            sessionManager.removeSessionManagerListener(sessionManagerListener, CastSession.class);
        }

        if (castManager != null) {
            // Unless the cast activity is being opened or parental control is disabled, the cast
            // device is marked restricted when its content is, and a restricted state is pushed as
            // LOCKED.
            if (!castManager.isShowCastActivity() && !parentalControlManager.isDisabled()) {
                boolean isParentallyRestricted = castManager.isContentParentalRestricted();
                castManager.setDeviceParentalRestricted(isParentallyRestricted);
                if (isParentallyRestricted) {
                    castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.LOCKED);
                }
            }
        }
        ItvLog.d(TAG, "onPause() called");
        if (mAdapter != null) {
            mAdapter.disableForegroundDispatch(this);
        }
        // Pending parental rechecks are always cancelled; the unlock timeout is cancelled only
        // when finishing, so an unlock still expires on schedule while the app is in the
        // background.
        playbackHandler.removeMessages(Integer.MAX_VALUE);
        if (isFinishing()) {
            playbackHandler.removeMessages(Integer.MAX_VALUE - 1);
        }

        if (mPlayer != null) {
            // The playable is pulled before the player stops so that the content and its position
            // survive going to the background.
            resumePlayable = mPlayer.pullPlayable();
            mPlayer.stopForGoingInBackground();
        } else {
            resumePlayable = null;
        }
        if (recordingsDataManager != null) {
            recordingsDataManager.pause();
        }
        // stop sending analytics
        this.analyticsDataManager.pause();

        // Detaches from the tracker only when it exists, because getInstance throws when the
        // singleton was never created.
        if (TrackingDataManager.isInstantiated()) {
            try {
                TrackingDataManager.getInstance().detachListener(this);
            } catch (InstantiationException e) {
                // should not get here
            }
        }
        // Both singletons are released on every pause; onResume rebuilds them through
        // ensureStbManager and ensureTrackingDataManager.
        TrackingDataManager.release();
        StbManager.release();
        ((ItvFusionApp)getApplication()).releaseWakeLock();
        // Drops every promise held through hope(), so callbacks registered by this activity are
        // released while it is paused.
        hopes.drop();

        super.onPause();
    }

    @Override
    protected void onResume() {
        ItvLog.d(TAG, "onResume() called");
        super.onResume();

        // Marks the user as active on the player, which onUserInteraction does whenever a player
        // exists.
        onUserInteraction();

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
        actionBar.show();

        // Re-creates the singletons that onPause released; the tracking manager is only
        // instantiated when a player already exists.
        ensureStbManager();
        ensureTrackingDataManager();

        if (castManager != null) {
            // Re-attaches the session listener and the CastManager message listener, then re-reads
            // the current session because it may have changed while paused.
            if (sessionManager != null) {
                sessionManager.addSessionManagerListener(sessionManagerListener, CastSession.class);
                castManager.setCastListener(mCastManagerMessageListener);

                castSession = sessionManager.getCurrentCastSession();
                if (castSession != null && (remoteMediaClient = castSession.getRemoteMediaClient()) != null) {
                    remoteMediaClient.addListener(remoteMediaClientListener);
                    startNotificationService();

                    // When the receiver already has media, its custom data "uri" restarts the
                    // parental check; missing custom data keys are only logged.
                    if (remoteMediaClient.hasMediaSession()) {
                        try {
                            JSONObject customData = remoteMediaClient.getMediaInfo().getCustomData();
                            String uri = customData.getString("uri");
                            castManager.createParentalCheckThread(uri);
                        } catch (JSONException e) {
                            ItvLog.d(TAG, e.getMessage());
                        }
                    }
                }
            }
            // Clears the flag set by onCastActivityRestart, so the next onPause applies parental
            // locking again.
            castManager.setShowCastActivity(false);
        }
        // Without an internet connection the user is sent to the login screen through switchUsers,
        // keeping stored credentials.
        if (!AppUtils.isConnectedOrConnectingToInternet(this)) {
            switchUsers();
        }
    }

    @Override
    public void onDestroy() {
        ItvLog.d(TAG, "onDestroy() called");
        // Dismisses the loading dialog before the window goes away, then releases the player and
        // clears every message and callback pending on the shared handler.
        hidePaseoLoadingDialog();

        if (mPlayer != null) {
            mPlayer.cleanup();
            mPlayer = null;
        }

        companionDevice = null;
        playbackHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        ItvLog.d(TAG, "onDestroy() finished");
    }

    @Override
    public CompanionScreenType getCompanionScreenType() {
        // Reads the field once, so both comparisons see the same device even if it changes
        // meanwhile; the local screen is recognised by identity with THIS_SCREEN.
        ItvScreenDevice companionDevice = this.companionDevice;
        if (companionDevice == null) {
            return CompanionScreenType.UNAVAILABLE;
        }
        if (companionDevice == THIS_SCREEN) {
            return CompanionScreenType.LOCAL;
        }
        return CompanionScreenType.COMPANION;
    }

    @Override
    public ItvScreenDevice getCompanionDevice() {
        return companionDevice;
    }

    @SuppressWarnings("WeakerAccess")
    protected boolean hasRemoteControlledCompanion() {
        ItvScreenDevice device = companionDevice;
        return device != null && device.hasCapability(ItvScreenDevice.ItvScreenCapability.REMOTE)
                && sessionDataManager.hasSoftRemote();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem menuItem = menu.findItem(R.id.menu_manage_devices);
        if (menuItem != null) {
            // The manage-devices item is shown and enabled only when its URL resource is
            // non-empty.
            boolean enabled = !"".equals(getString(R.string.url_manage_devices));
            setMenuItemEnabled(menuItem, enabled);
            menuItem.setVisible(enabled);
        }

        // The cast button exists only with cast integration; its route dialog pauses an active
        // player while shown and resumes it if the dialog is cancelled.
        if (sessionManager != null) {
            mCastActionProvider = addCastButton(menu, new ThemedMediaRouteDialogFactory(
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (mPlayer != null) {
                            mPlayer.resumeOnOverlayViewHidden();
                        }
                    }
                }, new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        if (mPlayer != null && mPlayer.isActive()) {
                            mPlayer.pauseOnOverlayViewShown();
                        }
                    }
                }));
        }

        // The settings item is removed when the decoder preference is not enabled for this
        // session.
        if (!enableDecoderPreferenceSetting) {
            menu.removeItem(R.id.menu_settings);
        }

        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // With cast active, CastContext gets the key event first so volume keys can drive the
        // receiver; only an unhandled event reaches the default dispatch.
        if (castManager != null) {
            return CastContext.getSharedInstance(this).onDispatchVolumeKeyEventBeforeJellyBean(event)
                    || super.dispatchKeyEvent(event);
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void initSwitchCastMse(MenuItem menuItem) {
        if (menuItem != null) {
            if (sessionDataManager.hasBothCastAndMse()) {
                menuItem.setVisible(true);
                menuItem.setTitle(sessionDataManager.hasCastIntegration()
                        ? R.string.menu_switch_to_mse
                        : R.string.menu_switch_to_cast);
            } else if (menuHandle != null) {
                menuHandle.removeItem(menuItem.getItemId());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_switch_cast_mse) {
            // Switching mode asks for confirmation first; the message names the mode being
            // switched to, based on the stored castEnabled preference.
            new AlertDialog.Builder(this)
                .setPositiveButton(R.string.continue_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switchCastAndMse();
                    }
                })
            .setNegativeButton(R.string.cancel, null)
                .setMessage(isCastChosen() ? R.string.confirmation_mse : R.string.confirmation_cast)
                .setTitle(R.string.warning)
                .create().show();
        } else if (item.getItemId() == R.id.menu_settings) {
            showSettings();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private boolean isCastChosen() {
        // Missing preference counts as cast chosen, so a fresh install starts in cast mode.
        return PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("castEnabled", true);
    }

    private void switchCastAndMse() {
        // Ends the active service first, flips castEnabled (missing counts as true, so the first
        // switch stores false), and recreates the activity so onCreate reads the new mode.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        stopChromecastOrMseService();
        editor.putBoolean("castEnabled", !defaultSharedPreferences.getBoolean("castEnabled", true));
        editor.apply();
        recreate();
    }

    @Override
    public void onBackPressed() {
        // When no fragment transaction is left to pop, the home screen is opened instead of
        // finishing, so the activity stays alive in the background.
        if (!getSupportFragmentManager().popBackStackImmediate()) {
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startActivity(startMain);
        }
    }

    @SuppressWarnings("SameParameterValue")
    public MediaRouteActionProviderConnectable addCastButton(Menu menu,
                                                             ThemedMediaRouteDialogFactory mediaRouteDialogFactory) {
        getMenuInflater().inflate(R.menu.cast_menu, menu);
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        MediaRouteActionProviderConnectable mediaRouteActionProvider = new MediaRouteActionProviderConnectable(getThemedContext());
        if (castSession != null && castSession.isConnected()) {
            mediaRouteActionProvider.onApplicationConnected();
        }
        MenuItemCompat.setActionProvider(mediaRouteMenuItem, mediaRouteActionProvider);
        MediaRouteButton mediaRouteButton = (MediaRouteButton) CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item).getActionView();
        mediaRouteButton.setDialogFactory(mediaRouteDialogFactory);
        return mediaRouteActionProvider;
    }

    public void linkOut(MenuItem item) {
        // Only the manage-account and manage-devices items map to a URL; any other item leaves url
        // null before it is passed on.
        String url = null;
        switch (item.getItemId()) {
            case R.id.menu_manage_account:
                url = getString(R.string.url_manage_account);
                break;
            case R.id.menu_manage_devices:
                url = getString(R.string.url_manage_devices);
                break;
        }
        AppUtils.goToExternalUrl(this, url, getThemedContext());
    }

    @SuppressWarnings("WeakerAccess")
    public abstract void switchFragmentSize();

    @Override
    protected final void playbackNonExistent(MseBundle mseBundle) {
        ItvLog.i(TAG, "Could not get playable");
        if (mseBundle.commandSource != null && mseBundle.commandId != null) {
            if (playbackHandler.invalidatePullCommand(mseBundle.commandId)) {
                getPlayerManager().onNotificationReceived(THIS_SCREEN, mseBundle.commandId, PlayStatus.UNKNOWN_ERROR);
                sendStatusUpdate(mseBundle, PlayStatus.OK);
            } else {
                sendStatusUpdate(mseBundle, PlayStatus.UNKNOWN_ERROR);
            }
        }
    }

    @Override
    protected final void requestTranscoding(Playable playable) {
        try {
            List<ItvScreenDevice> list = StbManager.getInstance().getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.TRANSCODING);
            if (list != null && !list.isEmpty()) {
                ItvScreenDevice device = list.get(0);
                ItvLog.d(TAG, "found available transcoder " + device.getName());
                StbManager.getInstance().sendTranscodeCommand(device, playable.getUri(), playable.getExternalSourceType());
            }
        } catch (InstantiationException | StbManager.DeviceNotFoundException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    protected final void playbackTechnicallyUnavailable(MseBundle mseBundle) {
        // Shows the unplayable dialog matching the content type before reporting UNKNOWN_ERROR.
        displayNonHls(mseBundle.playback.getType());
        updateStatus(mseBundle, PlayStatus.UNKNOWN_ERROR);
    }

    @Override
    protected final void playbackNotPurchased(MseBundle mseBundle) {
        updateStatus(mseBundle, PlayStatus.NOT_PURCHASED);
    }

    @Override
    protected final void playbackNoEncryptionInfo() {
        showAlert(0, R.string.playback_error);
    }

    /**
     * Shared status reply: a pending pull command id is consumed, the result is shown locally and
     * the sender gets OK; for any other command the sender gets playStatus itself. Nothing happens
     * without both source and id.
     */
    private void updateStatus(MseBundle mseBundle, PlayStatus playStatus) {
        if (mseBundle.commandSource != null && mseBundle.commandId != null) {
            if (playbackHandler.invalidatePullCommand(mseBundle.commandId)) {
                getPlayerManager().onNotificationReceived(THIS_SCREEN, mseBundle.commandId, playStatus);
                sendStatusUpdate(mseBundle, PlayStatus.OK);
            } else {
                sendStatusUpdate(mseBundle, playStatus);
            }
        }
    }

    @Override
    protected final void playbackRestricted(MseBundle mseBundle, boolean deviceTypeNotAllowed) {
        if (mseBundle.commandSource != null && mseBundle.commandSource != THIS_SCREEN && mseBundle.commandId != null) {
            PlayStatus status = deviceTypeNotAllowed ? PlayStatus.DEVICE_TYPE_DENIED : PlayStatus.PARENTAL;
            if (playbackHandler.invalidatePullCommand(mseBundle.commandId)) {
                getPlayerManager().onNotificationReceived(THIS_SCREEN, mseBundle.commandId, status);
                sendStatusUpdate(mseBundle, PlayStatus.OK);
            } else {
                sendStatusUpdate(mseBundle, status);
            }
        }
    }

    private void stopLocalRestrictedPlayback() {
        // Stops the local player and covers the player area with the parental overlay.
        ItvLog.d(TAG, "Stopping player due to parental control");
        if (mPlayer != null) {
            mPlayer.stop(true);
        }
        displayParentalAlert();
    }

    @Override
    protected final void scheduleParentalRecheck(long time, Playable playable) {
        // time is an absolute clock value in milliseconds, so the delay is time minus now: a
        // program ending 600,000 ms from now rechecks in ten minutes, and a time already past
        // yields a negative delay, which Handler delivers without waiting. The message code and
        // command id are both Integer.MAX_VALUE.
        ItvLog.i(TAG, "Scheduling parental control for " + time);
        MseBundle bundle = new MseBundle(playable, 0, THIS_SCREEN, Integer.MAX_VALUE);
        playbackHandler.sendMessageDelayed(
                playbackHandler.obtainMessage(Integer.MAX_VALUE, bundle), time - System.currentTimeMillis());
    }

    @Override
    protected final CommonInfo setPlaybackDetails(CommonInfo details) {
        return setDisplayedDetails(details);
    }

    public long getCurrentPlaybackDateTime() {
        // Returns -1 when no player exists.
        return mPlayer != null ? mPlayer.getCurrentPlaybackTimeMillis() : -1L;
    }

    private void showAlert(int titleResId, int messageResId) {
        // A titleResId of 0 means the dialog has no title; the dialog closes on OK, back or an
        // outside tap.
        AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext());
        builder.setMessage(messageResId);
        builder.setPositiveButton(R.string.ok, null);
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        }
        builder.setCancelable(true);
        builder.show().setCanceledOnTouchOutside(true);
    }

    private void displayNonHls(ItvObjectType type) {
        // TV channels get the unplayable-channel texts; any other type gets the generic video
        // error.
        int titleResource;
        int messageResource;
        if (type == ItvObjectType.TV_CHANNEL) {
            titleResource = R.string.unplayable_channel_dialog_title;
            messageResource = R.string.unplayable_channel_dialog_text;
        } else {
            messageResource = R.string.video_error;
            titleResource = R.string.error;
        }
        showAlert(titleResource, messageResource);
    }

    private void displayParentalAlert() {
        // Adds the overlay only when it is not already present, centered over the whole player
        // holder; startPlaybackLocally removes it again.
        View parentalAlert = findViewById(R.id.parental_alert_view);
        if (null == parentalAlert) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            RelativeLayout mainLayout = (RelativeLayout)findViewById(R.id.main_player_holder);
            mainLayout.addView(LayoutInflater.from(this)
                    .inflate(R.layout.parental_overlay, null), params);
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void showMseCommandStatus(String result) {
        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onScheduleSwitch(PlayableCopy copy, CommonInfo currentProgramDetails, CommonInfo nextProgramDetails) {
        // Closes the analytics record for the current program and opens one for the next, both in
        // LIVE mode. obtainMessage(what, obj) leaves arg1 and arg2 at 0, which the handler reads
        // as a time-up end at position 0.
        MinervaActivity.AnalyticsBundle bundle = new MinervaActivity.AnalyticsBundle(copy, currentProgramDetails, MinervaPlayer.PlayMode.LIVE.ordinal());
        // 4: playback end
        Message msg = playbackHandler.obtainMessage(4, bundle);
        playbackHandler.sendMessage(msg);
        bundle = new MinervaActivity.AnalyticsBundle(copy, nextProgramDetails, MinervaPlayer.PlayMode.LIVE.ordinal());
        // 3: playback start
        msg = playbackHandler.obtainMessage(3, bundle);
        playbackHandler.sendMessage(msg);
    }

    /**
     * The overloads default the start position to 0 seconds and notifyStopListener to true; all of
     * them issue the command from THIS_SCREEN without a command id.
     */
    public final void startPlaybackOf(final CommonInfo itvObject, boolean localOnly) {
        startPlaybackOf(itvObject, localOnly, 0);
    }

    public final void startPlaybackOf(final CommonInfo itvObject, boolean localOnly, int seconds) {
        startPlaybackOf(itvObject, localOnly, seconds, true);
    }

    public final void startPlaybackOf(final CommonInfo itvObject,
                                      boolean localOnly,
                                      int seconds,
                                      boolean notifyStopListener) {
        startPlaybackOf(new MseBundle(itvObject, seconds, THIS_SCREEN, null, notifyStopListener),
                localOnly);
    }

    /**
     * Checks in order: no companion for a non-local request, no player for a local request, no
     * content, a purchase needed for a command from this screen, and otherwise plain playback. The
     * first two cases are only logged.
     */
    private void startPlaybackOf(MseBundle mseBundle, boolean localOnly) {
        if (!localOnly && companionDevice == null) {
            ItvLog.w(TAG, "No companion screen detected and no playback allowed - ignoring");
        } else if (localOnly && mPlayer == null) {
            ItvLog.d(TAG, "No playback service available - ignoring startPlaybackOf");
        } else if (mseBundle.playback == null) {
            // A null playable reports an error to the player listener and sends status -1 to a
            // remote sender that attached a command id.
            playerListener.onError(null, MinervaPlayer.PlayMode.UNKNOWN, -1);
            if (mseBundle.commandSource != null && mseBundle.commandSource != THIS_SCREEN && mseBundle.commandId != null) {
                try {
                    StbManager.getInstance().sendStatusUpdate(mseBundle.commandSource, -1, mseBundle.commandId);
                } catch (StbManager.DeviceNotFoundException e) {
                    ItvLog.d(TAG, e.getDevice() + " not found");
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        } else if (mseBundle.commandSource == THIS_SCREEN && isPurchaseNeeded(mseBundle.playback)) {
            if ((mseBundle.playback) instanceof Playable) {
                Purchasable purchasableVideoObject = (Purchasable)mseBundle.playback;
                if (isTechnicallyPlayable((Playable) mseBundle.playback)) {
                    // Free content is bought without asking; paid content asks for the account PIN
                    // when the session requires one and otherwise shows the buy prompt.
                    if (purchasableVideoObject.isFree()) {
                        purchaseAndPlay(mseBundle, localOnly);
                    } else {
                        if (sessionDataManager.isPinRequired()) {
                            showPinPurchaseDialog(mseBundle, localOnly);
                        } else {
                            promptPurchase(mseBundle, localOnly);
                        }
                    }
                } else {
                    // Content the companion cannot play is first announced with a warning, and the
                    // purchase continues only if the user accepts.
                    showTechnicallyUnplayableBeforePurchase(mseBundle, localOnly);
                }
            }
        } else {
           startPlayback(mseBundle, localOnly);
        }
    }

    /**
     * On OK the purchase continues with a PIN check when required, and otherwise without any buy
     * prompt; Cancel only closes the dialog.
     */
    protected void showTechnicallyUnplayableBeforePurchase(final MseBundle mseBundle, final boolean localOnly) {
        final AlertDialog notHLS = new AlertDialog.Builder(this).create();
        notHLS.setTitle("");
        notHLS.setMessage(getString(R.string.video_not_hls));
        notHLS.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (sessionDataManager.isPinRequired()) {
                            showPinPurchaseDialog(mseBundle, localOnly);
                        } else {
                            purchaseAndPlay(mseBundle, localOnly);
                        }
                        notHLS.dismiss();
                    }
                });
        notHLS.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        notHLS.show();
    }

    protected void promptPurchase(final MseBundle mseBundle, final boolean localOnly) {
        // Only the positive button starts the purchase; any other button leaves the content
        // unbought.
        sessionDataManager.getInfoProvider().createBuyPromptDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    purchaseAndPlay(mseBundle, localOnly);
                }
            }
        }, getThemedContext());
    }

    /**
     * Without a current account the purchase cannot be checked, so the communication error is
     * shown instead of the dialog.
     */
    private void showPinPurchaseDialog(final MseBundle mseBundle, final boolean localOnly) {
        if (sessionDataManager.getCurrentAccount() == null) {
            showPurchaseError();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm_purchase);
        final AppCompatEditText edit = new AppCompatEditText(this);
        edit.setInputType(
                InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_PASSWORD);
        edit.setHint(R.string.pin_hint);
        builder.setView(edit);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();

        // Whenever the field gains focus the soft keyboard is forced visible for this dialog.
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        edit.requestFocus();

        // The positive button is given its own click listener once the dialog is shown, which
        // replaces AlertDialog's automatic dismiss, so a wrong PIN keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                b.setTag(mseBundle);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        Editable text = edit.getEditableText();
                        final String val = text.toString();
                        // A match buys and plays, then closes the dialog; a mismatch empties the
                        // field and shows the wrong-PIN hint.
                        if (val.equals(sessionDataManager.getCurrentAccount().getPIN())) {
                            purchaseAndPlay(mseBundle, localOnly);
                            dialog.dismiss();
                        } else {
                            edit.setHint(R.string.wrong_pin);
                            edit.setText("");
                        }
                    }
                });
            }
        });

        dialog.show();
    }

    private boolean isTechnicallyPlayable(Playable playable) {
        // Asks the info provider whether the current companion can play the content, taking into
        // account whether a Cast session is held.
        return sessionDataManager.getInfoProvider()
                .isCompanionDeviceCapableOfPlaying(playable, isConnectedOrConnectingToGoogleCast());
    }

    /**
     * Shows a blocking progress dialog, buys through the VOD data manager and, on success, plays
     * the purchased playable with the original bundle's position, source, command id and
     * stop-listener flag; without a VOD manager only the error is shown.
     */
    private void purchaseAndPlay(final MseBundle mseBundle, final boolean localOnly) {
        VodDataManager vodDataManager = getVodDataManager();
        if (vodDataManager != null) {
            final ProgressDialog pd = ProgressDialog.show(this, null, getString(R.string.purchase_dialog_message), true, false);
            final Promise<Pair<VideoDetails,Playable>> promise = vodDataManager.getPurchasePromise((Purchasable)mseBundle.playback);
            hope(promise).subscribe(new Promise.UICallback<Pair<VideoDetails, Playable>>(this) {
                @Override
                protected void onArrival(Pair<VideoDetails, Playable> pair) {
                    hideProgress();
                    // A remote companion plays elsewhere, so the fragment is refreshed to show the
                    // new purchase state.
                    if (companionDevice != THIS_SCREEN) {
                        try {
                            getCurrentFragment().refresh();
                        } catch (FragmentDetachedException e) {
                            ItvLog.w(TAG, e.toString());
                        }
                    }

                    VideoDetails details = pair.first;
                    Playable playable = pair.second;

                    getAnalyticsListener().onVodPurchase((Playable) details);
                    // Purchase analytics are always sent, but the purchased content is only played
                    // when the session has playback.
                    if (sessionDataManager.hasPlayback()) {
                        MseBundle mseBundle1 = new MseBundle(playable, mseBundle.position,
                                mseBundle.commandSource, mseBundle.commandId, mseBundle.notifyStopListener);
                        startPlayback(mseBundle1, localOnly);
                    }
                }

                private void hideProgress() {
                    // Releases the held promise before closing the dialog, whether the purchase
                    // arrived or failed.
                    hopes.remove(promise);
                    if (pd != null) {
                        pd.dismiss();
                    }
                }

                @Override
                protected void onError(Exception e) {
                    hideProgress();
                    // An EdgeCommException with return code 1304 shows the limit-exceeded message;
                    // any other failure shows the communication error and refreshes the fragment.
                    if (e instanceof EdgeCommException && ((EdgeCommException) e).getError().getReturnCode() == 1304) {
                        showPurchaseError(R.string.limit_exceeded);
                    } else {
                        showPurchaseError();
                        try {
                            getCurrentFragment().refresh();
                        } catch (FragmentDetachedException detached) {
                            // ignore
                        }
                    }
                }
            });
        } else {
            showPurchaseError();
        }
    }

    private void showPurchaseError() {
        showPurchaseError(R.string.comm_error);
    }

    private void showPurchaseError(@StringRes int msg) {
        // Cannot be dismissed with back or an outside tap; only OK closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle(R.string.error);
        builder.setPositiveButton(R.string.ok, null);
        builder.setCancelable(false);
        builder.create().show();
    }

    @Nullable
    private VodDataManager getVodDataManager() {
        return vodCategoriesManager;
    }

    private void startPlayback(final MseBundle mseBundle, final boolean localOnly) {
        // Local playback is used when requested or when the companion is this screen; any other
        // companion receives a push command.
        if (localOnly || companionDevice == THIS_SCREEN) {
            startPlaybackLocally(mseBundle);
        } else {
            startPlaybackRemotely(mseBundle);
        }
    }

    private boolean isPurchaseNeeded(CommonInfo itvObject) {
        // Only Purchasable content not yet purchased needs a purchase; every other object plays
        // directly.
        return itvObject instanceof Purchasable && !((Purchasable)itvObject).isPurchased();
    }

    @SuppressWarnings("CheckReturnValue")
    private void startPlaybackLocally(MseBundle mseBundle) {
        // Clears the parental overlay and any pending recheck before starting, so the previous
        // content's parental state does not carry over.
        ViewGroup parent = (ViewGroup) findViewById(R.id.main_player_holder);
        View parental = findViewById(R.id.parental_alert_view);
        if (parent != null && parental != null) {
            parent.removeView(parental);
        }
        playbackHandler.removeMessages(Integer.MAX_VALUE);
        try {
            // The task receives the Cast state at creation; an IllegalStateException from exec is
            // only logged.
            new MinervaActivity.StartPlaybackTask(this, isConnectedOrConnectingToGoogleCast()).exec(mseBundle);
        } catch (IllegalStateException e) {
            ItvLog.e(TAG, e.toString());
        }
    }

    private void startPlaybackRemotely(final MseBundle mseBundle) {
        // Channels are checked against their currently scheduled program, other content against
        // its own restriction flag; restricted content waits for the unlock dialog, which runs the
        // same push after a successful unlock.
        final Runnable toRun = getSendToCompanionRunnable(mseBundle);
        if (mseBundle.playback.getType() == ItvObjectType.TV_CHANNEL) {
            try {
                // Without EPG data the program cannot be checked, so nothing is sent and the
                // exception is logged; a null EPG manager also leads to the unlock dialog.
                if (epgDataManager != null && parentalControlManager.getPermissions(
                        epgDataManager.getCurrentScheduledProgram((ItvChannelObject)mseBundle.playback)).isAllowed()) {
                    toRun.run();
                } else {
                    ItvLog.d(TAG, "sending restricted programs is not allowed");
                    playbackHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showUnlockDialog(toRun);
                        }
                    });
                }
            } catch (EpgDataManager.EpgNotCollectedException e) {
                ItvLog.w(TAG, e.toString());
            }
        } else {
            if (!mseBundle.playback.isRestricted()) {
                toRun.run();
            } else {
                playbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showUnlockDialog(toRun);
                    }
                });
            }
        }
    }

    @NonNull
    private Runnable getSendToCompanionRunnable(final MseBundle mseBundle) {
        return new Runnable() {
            public void run() {
                try {
                    StbManager.getInstance().sendPushCommand(companionDevice, mseBundle.playback, mseBundle.position);
                } catch (StbManager.DeviceNotFoundException e) {
                    // A companion that cannot be found switches playback back to this screen and
                    // tells the user.
                    showCompanionDeviceUnavailable();
                } catch (InstantiationException e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        };
    }

    @SuppressWarnings("WeakerAccess")
    protected void showCompanionDeviceUnavailable() {
        setCompanionDevice(THIS_SCREEN);
        Toast.makeText(getThemedContext(), R.string.companion_lost, Toast.LENGTH_LONG).show();
    }

    public void setCompanionDevice(ItvScreenDevice device) {
        // The info provider is updated before the menu, so capability checks see the new
        // companion. A null device shows the default device title and icon and disables the remote
        // item; otherwise the device's name and icon are shown and the remote item follows
        // hasRemoteControlledCompanion.
        companionDevice = device;
        sessionDataManager.getInfoProvider().setCompanionDevice(companionDevice);
        if (menuHandle != null) {
            MenuItem menuMSE = menuHandle.findItem(R.id.menu_mse);
            MenuItem menuRemote = menuHandle.findItem(R.id.menu_remote);
            if (device == null) {
                menuMSE.setTitle(R.string.mse_list_title);
                menuMSE.setIcon(R.drawable.ic_action_androiddevice);
                setMenuItemEnabled(menuRemote, false);
            } else {
                menuMSE.setTitle(device.getName());
                menuMSE.setIcon(device.getActionBarIconRes());
                setMenuItemEnabled(menuRemote, hasRemoteControlledCompanion());
            }
        }
    }

    @Override
    public NdefMessage createNdefMessage(NfcEvent event) {
        boolean hasPlayable;
        String uri;
        String customerId;
        String position;

        try {
            Playable playable = getPlayerManager().pullContent();
            hasPlayable = playable != null;
            uri = playable.getUri();
            position = String.valueOf(playable.getPosition());
            customerId = sessionDataManager.getCustomerId();
        } catch (Exception e) {
            ItvLog.i(TAG, "No playable for NFC");
            hasPlayable = false;
            uri = "NULL";
            customerId = "NO_CUSTOMER";
            position = "0";
        }
        return new NdefMessage(
                new NdefRecord[]{

                        createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                                String.valueOf(hasPlayable).getBytes()),
                        createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                                customerId.getBytes()),
                        createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                                uri.getBytes()),
                        createMimeRecord("application/com.vallenex.android.itvfusion.devices",
                                position.getBytes()),

                        NdefRecord.createApplicationRecord("com.vallenex.android.itvfusion.devices")
                });
    }

    private NdefRecord createMimeRecord(String s, byte[] bytes) {
        // The MIME type is encoded as US-ASCII and the record id is left empty.
        byte[] mimeBytes = s.getBytes(Charset.forName("US-ASCII"));
        return new NdefRecord(NdefRecord.TNF_MIME_MEDIA, mimeBytes, new byte[0], bytes);
    }

    @Override
    public void onNewIntent(Intent intent) {
        ItvLog.d(TAG, intent.toString());
        if (intent.hasExtra("media")) {
            mCastMedia = intent.getBundleExtra("media");
    	    ItvLog.i(TAG, "CAST MEDIA RECEIVED ON NEW INTENT! " + mCastMedia.toString());
        } else if (intent.hasExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)) {
            NdefMessage msg = (NdefMessage)intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)[0];
            boolean hasPlayable = Boolean.valueOf(new String(msg.getRecords()[0].getPayload()));
            if(hasPlayable && new String(msg.getRecords()[1].getPayload()).equals(sessionDataManager.getCustomerId())){
                resumePlayable = new ItvPlayableObject(
                        new String(msg.getRecords()[2].getPayload()),
                        Integer.valueOf(new String(msg.getRecords()[3].getPayload()))
                );
            }else{
                resumePlayable = null;
            }
        }
    }

    /**
     * Builds media info from the resource's playback URL. A licenseUrl of the form
     * "<base>?deviceId=<vuid>" is added only when both the Widevine base URL and the vuid are
     * non-empty.
     */
    private CastMediaInfo getMediaInfo(Playable playable, PlayableResource resource, long timeUntilSessionStop,
                                       boolean isParentallyRestricted, String vuid) throws JSONException {
        String playbackUrl = resource.getPlaybackUrl();
        ItvLog.d(TAG, playbackUrl);
        JSONObject customData = getGenericCustomData(playable, resource, timeUntilSessionStop, isParentallyRestricted);
        if (!TextUtils.isEmpty(ItvEdgeManager.WIDEVINE_BASE_URL) && !TextUtils.isEmpty(vuid)) {
            customData.put("licenseUrl", String.format("%s?deviceId=%s", ItvEdgeManager.WIDEVINE_BASE_URL, vuid));
        }
        return getCastMediaInfo(playable, resource, playbackUrl, customData);
    }

    /**
     * Reads the snake_case fields of the response into the receiver's custom data: content_url as
     * the media URL, la_url as licenseUrl, and token_id plus the operatorID and countryID of
     * protocol_data in a nested "paseo" object. optString yields "" for absent keys, and
     * protocol_data may be missing entirely.
     */
    private CastMediaInfo getPaseoMediaInfo(Playable playable, PlayableResource resource, long timeUntilSessionStop,
                                            boolean isParentallyRestricted, JSONObject paseoData) throws JSONException {
        String contentUrl = paseoData.optString("content_url");
        ItvLog.d(TAG, contentUrl);
        JSONObject customData = getGenericCustomData(playable, resource, timeUntilSessionStop, isParentallyRestricted);
        customData.put("licenseUrl", paseoData.optString("la_url"));
        JSONObject paseo = new JSONObject();
        paseo.put("tokenID", paseoData.optString("token_id"));
        JSONObject protocolData = paseoData.optJSONObject("protocol_data");
        if (protocolData != null) {
            paseo.put("operatorID", protocolData.optString("operatorID"));
            paseo.put("countryID", protocolData.optString("countryID"));
        }
        customData.put("paseo", paseo);
        return getCastMediaInfo(playable, resource, contentUrl, customData);
    }

    /**
     * Channels are sent as live streams and everything else as buffered; MediaMetadataFactory
     * supplies the metadata and no tracks are given.
     */
    private CastMediaInfo getCastMediaInfo(Playable playable, PlayableResource resource, String url,
                                           JSONObject customData) {
        MediaMetadata metadata = MediaMetadataFactory.from(playable);
        int streamType = playable.getType() == ItvObjectType.TV_CHANNEL
                ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED;
        // Only VideoDetails carry a duration, scaled by 1000 for Cast, so 5400 becomes 5,400,000;
        // any other playable sends 0.
        long duration = playable instanceof VideoDetails ? playable.getDuration() * 1000L : 0L;
        MediaInfo.Builder builder = new MediaInfo.Builder(url)
                .setStreamType(streamType)
                .setContentType(resource.getPlayableProtocol().getMimeType())
                .setMetadata(metadata)
                .setMediaTracks(null)
                .setStreamDuration(duration);
        builder.setCustomData(customData);
        MediaInfo mediaInfo = builder.build();
        int position = playable.getPosition();
        // Negative positions are clamped to 0; loadCastMedia later multiplies the position by
        // 1000.
        return new CastMediaInfo(mediaInfo, position < 0 ? 0 : position);
    }

    private JSONObject getGenericCustomData(Playable playable, PlayableResource resource, long timeUntilSessionStop,
                                            boolean isParentallyRestricted) throws JSONException {
        // assets and recordings carry no session time limit
        boolean unlimited = playable.getType() == ItvObjectType.ASSET
                || playable.getType() == ItvObjectType.RECORDING;
        // The -1 passed for assets and recordings stands for no session limit; every other type
        // gets the given timeout.
        JSONObject customData = getMediaInfoCustomData(unlimited ? -1L : timeUntilSessionStop, isParentallyRestricted);
        customData.put("uri", playable.getUri());
        // The uri and type written here are what the lock and resume paths later read back from
        // the receiver's custom data.
        customData.put("type", playable.getExternalSourceType().getType());
        customData.put("protocolType", resource.getPlayableProtocol().name());
        return customData;
    }

    private void toastVideoError() {
        // Shows the generic cast error as a dialog.
        showAlert(0, R.string.chromecast_error);
    }

    @SuppressWarnings("unchecked")
    private void cast(final Playable playable, final long castParentalSessionTimeout,
                      final boolean isLockedBeforeSessionExpire, final boolean retryOnTokenExpired) {
        final PlayableResource resource = PlayableImpl.getCastPlayableResource(playable);
        if (resource == null || TextUtils.isEmpty(resource.getPlaybackUrl())) {
            displayNonHls(playable.getType());
            return;
        }
        CastDevice castDevice = CastDevice.getFromBundle(MediaRouter.getInstance(getApplicationContext())
                .getSelectedRoute().getExtras());
        if (castDevice == null) {
            return;
        }

        Promise promise;
        // DASH_PASEO fetches the token and the device's vuid together, then requests the data for
        // those two and builds the media info from it, showing a blocking loading dialog
        // meanwhile.
        if (resource.getPlayableProtocol() == PlayableResource.Protocol.DASH_PASEO) {
            showPaseoLoadingDialog();
            Promise[] promises = {sessionDataManager.getToken(),
                    sessionDataManager.getVuid(castDevice.getDeviceId())};
            // The group function gets the futures in the order of the promises array, token first
            // and vuid second; if either failed, a HopelessFuture carries that error on.
            promise = new PromiseGroup<>(new Functions.FN<Future<CastMediaInfo>, Future<String>>() {
                @Override
                public Future<CastMediaInfo> apply(Future<String>[] futures) {
                    String token;
                    String vuid;
                    try {
                        token = futures[0].get();
                        vuid = futures[1].get();
                    } catch (Exception e) {
                        return new HopelessFuture<>(e);
                    }
                    return new Present(edgeManager.getPaseoDataPromise(token, vuid, resource, playable)
                            .also(new Functions.F1<Promise<CastMediaInfo>, JSONObject>() {
                                @Override
                                public Promise<CastMediaInfo> apply(JSONObject paseoData) {
                                    try {
                                        return Promise.forValue(getPaseoMediaInfo(playable, resource,
                                                castParentalSessionTimeout, isLockedBeforeSessionExpire, paseoData));
                                    } catch (JSONException e) {
                                        return Promise.forError(e);
                                    }
                                }
                            }));
                }
            }, promises);
        } else if (resource.isEncrypted() && resource.getPlayableProtocol() == PlayableResource.Protocol.DASH
                && !TextUtils.isEmpty(ItvEdgeManager.WIDEVINE_BASE_URL)) {
            // Encrypted DASH needs a vuid for the license URL, so the media info is built only
            // after the vuid arrives; all other content is built at once.
            ItvLog.d(TAG, "Content is encrypted. Requesting VUID");
            promise = sessionDataManager.getVuid(castDevice.getDeviceId())
                    .also(new Functions.F1<Promise<CastMediaInfo>, String>() {
                        @Override
                        public Promise<CastMediaInfo> apply(String vuid) {
                            try {
                                return Promise.forValue(getMediaInfo(playable, resource,
                                        castParentalSessionTimeout, isLockedBeforeSessionExpire, vuid));
                            } catch (JSONException e) {
                                return Promise.forError(e);
                            }
                        }
                    });
        } else {
            try {
                promise = Promise.forValue(getMediaInfo(playable, resource, castParentalSessionTimeout,
                        isLockedBeforeSessionExpire, null));
            } catch (JSONException e) {
                promise = Promise.forError(e);
            }
        }

        // A final copy of the promise lets the callbacks remove exactly this promise from the
        // holder.
        final Promise castInfo = promise;
        hope(promise).subscribe(new Promise.UICallback<CastMediaInfo>(this) {
            @Override
            protected void onArrival(CastMediaInfo info) {
                hopes.remove(castInfo);
                hidePaseoLoadingDialog();
                loadCastMedia(playable, info);
            }

            @Override
            protected void onError(Exception e) {
                hopes.remove(castInfo);
                // An expired token is forgotten completely and the cast is retried once with retry
                // off; any other failure forgets only failed results, so the next attempt
                // refetches them, and the error dialog is shown.
                if (e instanceof EdgeCommException.TokenExpired && retryOnTokenExpired) {
                    sessionDataManager.getToken().forgetResult(Promise.Amnesia.FULL);
                    cast(playable, castParentalSessionTimeout, isLockedBeforeSessionExpire, false);
                } else {
                    sessionDataManager.getToken().forgetResult(Promise.Amnesia.FAILURES_ONLY);
                    hidePaseoLoadingDialog();
                    toastVideoError();
                }
            }
        });
    }

    private void loadCastMedia(Playable playable, CastMediaInfo castMediaInfo) {
        // The cast device is marked restricted only while parental control is locked: channels
        // through their adult flag equal to 1, other content through isRestricted. The media is
        // then loaded with autoplay at the position times 1000, so 90 becomes 90,000 ms.
        try {
            JSONObject loadMediaCustomData = getLoadMediaCustomData();
            boolean restricted = false;
            if (parentalControlManager.isLocked()) {
                if (playable instanceof ItvChannelObject) {
                    restricted = playable.getAdult() == 1;
                } else {
                    restricted = playable.isRestricted();
                }
            }
            castManager.setDeviceParentalRestricted(restricted);
            if (restricted) {
                castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.LOCKED);
            }
            // The cast uri is reset to "" before each new load.
            castManager.setUri("");
            if (remoteMediaClient != null) {
                remoteMediaClient.load(castMediaInfo.info, true, castMediaInfo.position * 1000, loadMediaCustomData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showPaseoLoadingDialog() {
        // The dialog is indeterminate and not cancelable, so it stays until hidePaseoLoadingDialog
        // runs; a second call while showing does nothing.
        if (getPaseoDataProgressDialog == null) {
            getPaseoDataProgressDialog = new ProgressDialog(this);
            getPaseoDataProgressDialog.setIndeterminate(true);
            getPaseoDataProgressDialog.setCancelable(false);
            getPaseoDataProgressDialog.setTitle(null);
            getPaseoDataProgressDialog.setMessage(getString(R.string.ccl_loading));
        }
        if (!getPaseoDataProgressDialog.isShowing()) {
            getPaseoDataProgressDialog.show();
        }
    }

    private void hidePaseoLoadingDialog() {
        // Safe to call before the dialog was ever created.
        if (getPaseoDataProgressDialog != null) {
            getPaseoDataProgressDialog.dismiss();
        }
    }

    private JSONObject getLoadMediaCustomData() throws JSONException {
        // Sent with each load request so the receiver knows which device and device name sent the
        // media.
        return new JSONObject()
                .put("deviceId", sessionDataManager.getDeviceId())
                .put("deviceName", edgeManager.getDeviceName());
    }

    private JSONObject getMessageWithType(long timeUntilSessionStop, boolean isParentallyRestricted,
                                          CustomCommunicationChannel.MessageTypes type) throws JSONException {
        JSONObject jsonObject = getCustomMessageData(timeUntilSessionStop, isParentallyRestricted);
        jsonObject.put("type", type);
        return jsonObject;
    }

    private JSONObject getCustomMessageData(long timeUntilSessionStop, boolean isParentallyRestricted)
            throws JSONException {
        return getMediaInfoCustomData(timeUntilSessionStop, isParentallyRestricted)
                .put("deviceId", sessionDataManager.getDeviceId());
    }

    private JSONObject getMediaInfoCustomData(long timeUntilSessionStop, boolean isParentallyRestricted)
            throws JSONException {
        return new JSONObject()
                .put("timeUntilSessionStop", timeUntilSessionStop)
                .put("isParentlyRestricted", isParentallyRestricted);
    }

    public SharedFragment<?> getCurrentFragment() throws FragmentDetachedException {
        // Throws instead of returning null, so every caller must handle FragmentDetachedException,
        // usually by logging or ignoring it.
        SharedFragment<?> fragment = (SharedFragment)getSupportFragmentManager()
                .findFragmentById(R.id.main_fragment_holder);

        if (fragment == null) {
            throw new FragmentDetachedException("No fragment attached");
        }
        return fragment;
    }

    protected void notifyFragmentForPlayable(MseBundle mseBundle, CommonInfo currentPlayable) throws FragmentDetachedException {
        // Only a local companion has playback state on this screen to show in the fragment; the
        // bundle does not affect the result.
        if (companionDevice != null && companionDevice == THIS_SCREEN) {
            getCurrentFragment().notifyPlaybackChanged(currentPlayable);
        }
    }

    @Override
    public void onDataManagerUpdate(AbsDataManager dataManager, CommonInfo item, Exception e) {
        // Data updates arriving while no fragment is attached are dropped after logging.
        try {
            getCurrentFragment().notifyDataChanged(dataManager, item, e);
        } catch (FragmentDetachedException detached) {
            ItvLog.d(TAG, "onDataManagerUpdate ignored", detached);
        }
    }

    @Override
    protected void play(MseBundle bundle, Playable playable, long timeUntilSessionStop, boolean isParentallyRestricted) {
        try {
            if (isConnectedOrConnectingToGoogleCast()) {
                cast(playable, timeUntilSessionStop, isParentallyRestricted, true);
            } else {
                if (!playable.isTechnicallyPlayable()) {
                    playbackTechnicallyUnavailable(bundle);
                } else if (mPlayer == null || !mPlayer.setItvObject(playable, bundle.notifyStopListener)) {
                    if (bundle.commandSource != null && bundle.commandId != null) {
                        if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                            getPlayerManager().onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.UNKNOWN_ERROR);
                            sendStatusUpdate(bundle, PlayStatus.OK);
                        } else {
                            sendStatusUpdate(bundle, PlayStatus.UNKNOWN_ERROR);
                        }
                    }
                } else {
                    // The stream is requested from the tracker before currentPlayable changes; if
                    // the tracker does not exist the InstantiationException ends this path, so no
                    // state changes and no status is sent.
                    requestStream();
                    currentPlayable = playable;
                    notifyFragmentForPlayable(bundle, currentPlayable);
                    if (bundle.commandSource != null && bundle.commandId != null) {
                        // A matching pending pull command is consumed and shown here as OK, and
                        // the sender always receives OK.
                        if (playbackHandler.invalidatePullCommand(bundle.commandId)) {
                            getPlayerManager().onNotificationReceived(THIS_SCREEN, bundle.commandId, PlayStatus.OK);
                        }
                        sendStatusUpdate(bundle, PlayStatus.OK);
                    }
                }
            }
        } catch (InstantiationException | FragmentDetachedException e) {
            ItvLog.w(TAG, "Unable to start playback", e);
        }
    }

    protected void ensurePlayer() {
        // The player is created only when the session has playback, and the tracker is set up
        // afterwards because it needs the player's tracking provider.
        if (mPlayer == null && sessionDataManager.hasPlayback()) {
            mPlayer = new HlsPlayer(this, (RelativeLayout) findViewById(R.id.main_player_holder));
        }
        ensureTrackingDataManager();
    }

    protected void ensureTrackingDataManager() {
        try {
            boolean hasStreamManagement = sessionDataManager.hasStreamManagement();

            // The tracker is instantiated once and only when a player exists; when stream
            // management is on, this activity listens for forbidden-stream events. An
            // InstantiationException from getInstance, when no tracker could be created, is
            // ignored.
            if (!TrackingDataManager.isInstantiated() && mPlayer!=null) {
                TrackingDataManager.instantiate(this, sessionDataManager.getTrackingData(),
                        mPlayer.getTrackingProvider(), sessionDataManager, edgeManager, hasStreamManagement);
            }

            if (hasStreamManagement) {
                TrackingDataManager.getInstance().attachListener(this);
            }
        } catch (InstantiationException ignore) {
        }
    }

    protected void ensureStbManager() {
        // Created and started only with multiscreen in the session and no existing instance;
        // failures are logged and leave companion features unavailable.
        if (sessionDataManager.hasMultiScreen() && !StbManager.isInstantiated()) {
            try {
                StbManager.instantiate(sessionDataManager, edgeManager);
                StbManager.getInstance().start(this, R.raw.edgekeystore);
            } catch (InstantiationException e) {
                ItvLog.d(TAG, "Unable to instantiate StbManager!", e);
            }
        }
    }

    private void requestStream() throws InstantiationException {
        // Throws InstantiationException when the tracker has not been created.
        TrackingDataManager.getInstance().requestStream();
    }

    @Override
    public void onStreamForbidden(int maxStreams, List<IdTitle> assets) {
        if (currentPlayable == null) {
            return;
        }
        ItvLog.d(TAG, "onStreamForbidden() " + currentPlayable.getTitle());
        getPlayerManager().stopPlayback(0);
        // The titles are HTML-escaped and joined with ", ", and the trailing ", " is replaced by
        // "</b>", so titles A and B give "<p><b>A, B</b>".
        StringBuilder assetTitles = new StringBuilder("<p><b>");
        for (IdTitle asset : assets) {
            assetTitles.append(TextUtils.htmlEncode(asset.getTitle()));
            assetTitles.append(", ");
        }
        assetTitles.replace(assetTitles.length() - 2, assetTitles.length(), "</b>");
        // The plural form follows the number of streaming devices (the listener's list). maxStreams
        // and their names fill the format arguments.
        Spanned message = Html.fromHtml(getResources().getQuantityString(R.plurals.max_streams_reached,
                assets.size(), maxStreams, assetTitles.toString()));
        AlertDialog.Builder builder = new AlertDialog.Builder(getThemedContext())
                .setTitle(getString(R.string.unable_to_play_video))
                .setMessage(message);

        final String manageAccountUri = getString(R.string.url_stream_management);
        // The manage-account button appears only when the stream management URL is non-empty; the
        // dialog closes on an outside tap.
        if (!TextUtils.isEmpty(manageAccountUri)) {
            builder.setPositiveButton(R.string.ok, null);
            builder.setNegativeButton(R.string.manage_account, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AppUtils.goToExternalUrl(SharedMain.this, manageAccountUri, getThemedContext());
                }
            });
        }
        builder.show().setCanceledOnTouchOutside(true);
    }

    @Override
    protected void validate() throws EmergencyReleaseException {
        super.validate();
        SharedPreferences.Editor editor = getLoginPreferences().edit();
        editor.putString("LOGGED_IN", "YES");
        editor.apply();
    }

    @Override
    public void release() {
        // Runs at most once per activity; later calls return at once.
        if (emergencyRelease) {
            return;
        }
        emergencyRelease = true;
        ItvLog.w(TAG, "Emergency release", new RuntimeException("Emergency release"));
        Intent intent;
        // The login chooser is opened when enabled, with the tablet extra on tablets, and the
        // plain login screen otherwise; this activity then finishes.
        intent = isLoginChooserEnabled
                ? new Intent(this, AccountChooserLogin.class)
                : new Intent(this, SharedLogin.class);
        if (isLoginChooserEnabled && isTablet) {
            intent.putExtra("auto_login_chooser_tablet", true);
        }
        startActivity(intent);
        finish();
    }

    public ItvPlayableObject getCurrentAssetPlayable(Context context) {
        // The pulled playable may replace the stored asset through showRecommendations, and the
        // stored value is returned even when the pull replaced nothing.
        if (mPlayer != null) {
            ItvPlayableObject p = mPlayer.pullPlayable();
            showRecommendations(p, context);
        }
        return currentAssetPlayable;
    }

    protected void showRecommendations(ItvPlayableObject asset, Context context) {
        // Only assets watched past the threshold count: the threshold is multiplied by 60, so 5
        // needs a position above 300. A qualifying asset's title and id are written to default
        // preferences and passed to the recommendations manager.
        if (recommendationsDataManager != null && asset != null
                && asset.getType() == ItvObjectType.ASSET
                && asset.getPosition() > (recommendationsDataManager.getTimeThreshold() * 60)) {
            currentAssetPlayable = asset;
            SharedPreferences.Editor prefEditor =
                    PreferenceManager.getDefaultSharedPreferences(context).edit();
            prefEditor.putString("LAST_SEEN_ASSET_TITLE",
                    currentAssetPlayable.getTitle());
            prefEditor.putString("LAST_SEEN_ASSET_ID_STRING",
                    currentAssetPlayable.getPlayableId());
            prefEditor.apply();
            recommendationsDataManager.setLastSeenAsset(asset);
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected final ItvScreenDevice createCurrentDevice() {
        // The name is the localized "your device" text and the StbManager device name on separate
        // lines, and the identifier is the session device id.
        ItvScreenDevice device = isTablet ? getTabletDevice() : getPhoneDevice();
        device.setName(getString(R.string.your_device) + System.getProperty("line.separator") + StbManager.deviceName);
        device.setIdentifier(sessionDataManager.getDeviceId());
        return device;
    }

    /**
     * Anonymous subclasses mark this device as local and JSON capable; the tablet variant below
     * does the same.
     */
    private static ItvScreenDevice getPhoneDevice() {
        return new ItvAndroidPhoneDevice() {
            @Override
            public boolean isLocal() {
                return true;
            }
            @Override
            public boolean supportsJSON() {
                return true;
            }
        };
    }

    private static ItvScreenDevice getTabletDevice() {
        return new ItvAndroidTabDevice() {
            @Override
            public boolean isLocal() {
                return true;
            }

            @Override
            public boolean supportsJSON() {
                return true;
            }
        };
    }

    protected final void setParentalIconState() {
        // The unlock item stays hidden when the session has no parental unlock string, and is
        // otherwise visible only while the about item is. Its icon and title show the action to
        // take next, and it is disabled while parental control is disabled.
        if (null == menuHandle) {
            return;
        }
        MenuItem item = menuHandle.findItem(R.id.menu_unlock);

        if (sessionDataManager.getParentalUnlockString() == null) {
            item.setVisible(false);
            return;
        } else {
            MenuItem about = menuHandle.findItem(R.id.menu_about);
            item.setVisible(about != null && about.isVisible());
        }

        if (parentalControlManager.isLocked()) {
            item.setIcon(R.drawable.ic_action_locked);
            item.setTitle(R.string.unlock);
        } else {
            item.setIcon(R.drawable.ic_action_unlocked);
            item.setTitle(R.string.lock);
        }

        if (parentalControlManager.isDisabled()) {
            setMenuItemEnabled(item, false);
        } else {
            setMenuItemEnabled(item, true);
        }
    }

    /**
     * Informs the fragment first, and tablets also re-send the current playable. Locking with an
     * active local player checks that playback and stops it when it is no longer allowed; other
     * locks check the receiver's media; an unlock extends the receiver's session.
     */
    private void notifyParentalLockChange(boolean locked) {
        try {
            getCurrentFragment().notifyParentalLockChanged();
            if (isTablet) {
                notifyFragmentForPlayable();
            }
        } catch (FragmentDetachedException ignore) {
        }

        if (locked && mPlayer != null && mPlayer.isActive()) {
            ParentallyRestrictedUnit playbackObject = mPlayer.getPlaybackCopy();

            if (playbackObject != null) {
                // Channels are judged by their current program when EPG data provides one, and
                // otherwise by the channel itself.
                if (playbackObject instanceof TvChannel) {
                    try {
                        TvProgram program = epgDataManager.getCurrentScheduledProgram((TvChannel) playbackObject);
                        if (program != null) {
                            playbackObject = program;
                        }
                    } catch (EpgDataManager.EpgNotCollectedException e) {
                        e.printStackTrace();
                    }
                }

                if (!parentalControlManager.getPermissions(playbackObject).isAllowed()) {
                    stopLocalRestrictedPlayback();
                }
            }
            // Returns here so a lock with active local playback never runs the cast path below.
            return;
        }

        if (locked) {
            // The media client is read on the UI thread, preferring the current queue item's media
            // over getMediaInfo, and the check itself runs on a new thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (remoteMediaClient != null) {
                        MediaInfo media;
                        if (remoteMediaClient.getCurrentItem() != null) {
                            media = remoteMediaClient.getCurrentItem().getMedia();
                        } else {
                            media = remoteMediaClient.getMediaInfo();
                        }
                        if (media != null) {
                            JSONObject customData = media.getCustomData();
                            new Thread(getNotifyParentalLockedRunnable(customData)).start();
                        }
                    }
                }
            });
        } else {
            new Thread(getNotifyParentalUnlockedRunnable()).start();
        }
    }

    @NonNull
    private Runnable getNotifyParentalUnlockedRunnable() {
        // Runs off the UI thread and tells the receiver the session now lasts the configured
        // number of hours: with 4 hours the value is now plus 14,400,000 ms. Nothing is sent
        // without cast integration, and any failure is only logged.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    int expireHours = getResources().getInteger(R.integer.cast_session_timeout_when_restricted_hours);
                    long sessionExpiresAt = new Date().getTime() + (expireHours * 60 * 60 * 1000);
                    JSONObject jsonObject = getCustomMessageData(sessionExpiresAt, false);
                    jsonObject.put("type", CustomCommunicationChannel.MessageTypes.updateSession);
                    jsonObject.put("deviceId", sessionDataManager.getDeviceId());
                    if (sessionManager != null) {
                        sendCastMessage(jsonObject.toString());
                        updateParentalStatus();
                    }
                } catch (Exception e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        };
    }

    private void updateParentalStatus() {
        // Both CastManager calls are posted to the UI thread because this is reached from
        // background threads.
        if (castManager != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    castManager.setDeviceParentalRestricted(false);
                    castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.UNLOCKED);
                }
            });
        }
    }

    @NonNull
    private Runnable getNotifyParentalLockedRunnable(final JSONObject customData) {
        // Runs on a background thread. The content comes from currentPlayable, or from the
        // receiver's uri and type when nothing plays locally; back-office or untyped content is
        // looked up directly, other types through a placeholder in the recordings manager.
        // Restricted content stops playback; otherwise the receiver receives how long playback may
        // continue. Failures, such as missing keys, are only logged.
        return new Runnable() {
            @Override
            public void run() {
                try {
                    String uri;
                    String type = null;
                    if (currentPlayable != null) {
                        uri = currentPlayable.getUri();
                    } else {
                        uri = customData.getString("uri");
                        type = customData.getString("type");
                    }

                    CommonInfo itvObject;
                    if (type == null || ExternalSourceType.parse(type) == ExternalSourceType.BACKOFFICE) {
                        itvObject = AbsDataManager.get(uri);
                    } else {
                        ItvCommonObject dummyObject = RecordingsUtils.getDummyCommonObject(uri, type);
                        itvObject = recordingsDataManager.get(dummyObject);
                    }

                    if (itvObject.isRestricted()) {
                        parentalUpdatedStopPlayback();
                        return;
                    }

                    int expireHours = getResources().getInteger(R.integer.cast_session_timeout_when_restricted_hours);
                    long timeout = TimeUnit.HOURS.toMillis(expireHours);
                    // The default of -1 and false is sent for everything except channels with EPG
                    // data.
                    Pair<Long, Boolean> parentalRestrictedUntil = new Pair<>(-1L, false);
                    if (itvObject instanceof TvChannel) {
                        if (epgDataManager != null) {
                            parentalRestrictedUntil = epgDataManager.getParentalRestrictedUntil(timeout, (TvChannel) itvObject);
                            // For channels, a restriction time that is not after the current time
                            // stops playback at once.
                            if (parentalRestrictedUntil.first <= new Date().getTime()) {
                                parentalUpdatedStopPlayback();
                                return;
                            }
                        }
                    }

                    JSONObject jsonObject = getMessageWithType(
                            parentalRestrictedUntil.first,
                            parentalRestrictedUntil.second,
                            CustomCommunicationChannel.MessageTypes.updateSession);

                    // The message is sent only with a live session, but the status becomes
                    // UNLOCKED whenever cast is integrated.
                    if (sessionManager != null) {
                        if (castSession != null) {
                            sendCastMessage(jsonObject.toString());
                        }
                        updateParentalStatus();
                    }
                } catch (Exception e) {
                    ItvLog.d(TAG, e.toString());
                }
            }
        };
    }

    private void parentalUpdatedStopPlayback() {
        // Marks the cast device locked when cast is integrated, then stops playback wherever it is
        // running.
        if (sessionManager != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    castManager.setDeviceParentalRestricted(true);
                    castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.LOCKED);
                }
            });
        }
        stopRestrictedPlayback();
    }

    public boolean isConnectedOrConnectingToGoogleCast() {
        // True exactly while a CastSession is held, which happens from session start or resume
        // until onApplicationDisconnected clears it.
        return castSession != null;
    }

    @Override
    protected void stopRestrictedPlayback() {
        // With a session the receiver gets a stop message carrying this device's id; otherwise the
        // local player is stopped on the UI thread.
        if (isConnectedOrConnectingToGoogleCast()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", CustomCommunicationChannel.MessageTypes.stop);
                jsonObject.put("deviceId", sessionDataManager.getDeviceId());
                sendCastMessage(jsonObject.toString());
            } catch (Exception e) {
                ItvLog.e(TAG, "Failed to send stop message to Chromecast", e);
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopLocalRestrictedPlayback();
                }
            });
        }
    }

    @Override
    public void onConnectionChanged(boolean connected) {
        // Losing the connection sends the user to the login screen with credentials kept.
        if (!connected) {
            switchUsers();
        }
    }

    @Override
    protected ItvScreenDevice getThisDevice() {
        return THIS_SCREEN;
    }

    @SuppressWarnings("WeakerAccess")
    protected final boolean tryToUnlockParental(String pin, @Nullable Runnable runOnSuccess) {
        boolean result = parentalControlManager.unlock(pin);
        if (result) {
            unlockParental(runOnSuccess);
        } else {
            lockParental();
        }
        return result;
    }

    protected final void lockParental() {
        lockParental(false);
    }

    @CallSuper
    protected void lockParental(boolean getPendingUnlockOnPlayerTeardown) {

        // Locking is deferred while active playback is fullscreen: shouldLock is set and
        // checkIfShouldLockAndProceed applies it later.
        if (getPendingUnlockOnPlayerTeardown && mPlayer != null && mPlayer.isActive() && isPlayerFullscreen()) {
            shouldLock = true;
            return;
        }
        // The unlock timeout is cancelled, and listeners and the icon are updated only when the
        // state actually changes.
        playbackHandler.removeMessages(Integer.MAX_VALUE - 1);
        if (!parentalControlManager.isLocked()) {
            parentalControlManager.lock();
            notifyParentalLockChange(true);
            setParentalIconState();
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void notifyFragmentForPlayable() throws FragmentDetachedException {
        notifyFragmentForPlayable(null, currentPlayable);
    }

    private void unlockParental(Runnable runOnSuccess) {
        // An unlock expires after the timeout, given in minutes: 15 schedules the lock after
        // 900,000 ms. A disabled control or a timeout of 0 schedules nothing.
        if (!parentalControlManager.isDisabled() && parentalControlManager.getUnlockTimeout() > 0) {
            playbackHandler.sendMessageDelayed(
                    playbackHandler.obtainMessage(Integer.MAX_VALUE - 1), TimeUnit.MINUTES.toMillis(parentalControlManager.getUnlockTimeout()));
        }

        // The queued action runs before the icon and listeners update.
        if (runOnSuccess != null) {
            runOnSuccess.run();
        }

        setParentalIconState();
        notifyParentalLockChange(false);
    }

    protected void logout() {
        // A plain logout clears credentials only when the login chooser is enabled; switchUsers
        // never clears them.
        logout(null, isLoginChooserEnabled);
    }

    protected void switchUsers() {
        logout(null, false);
    }

    private void logout(String loginMessage, boolean clearCredentials) {
        // Stops the notification, analytics, image cache and cast or multiscreen service, marks
        // the user logged out, and opens the login screen for the resources in use. Clearing
        // credentials takes precedence over the tablet switching flag.
        stopNotificationService();
        getAnalyticsListener().onLogout();
        ItvSession.getInstance().getImageManager().clearHardCache();
        stopChromecastOrMseService();
        SharedPreferences.Editor editor = getLoginPreferences().edit();
        editor.putString("LOGGED_IN", "NO");
        Intent intent = new Intent(this, Initializer.getLoginClass(getResources()));
        if (isLoginChooserEnabled && clearCredentials) {
            editor.putString("CVA_CLEAR_CREDENTIALS", "YES");
        } else if (isLoginChooserEnabled && isTablet) {
            intent.putExtra(SWITCHING_ACCOUNTS, true);
        }
        editor.apply();
        // The decoder choice is reset to its default only when the user cannot change it in
        // settings.
        if (!enableDecoderPreferenceSetting) {
            resetDecoderType();
        }
        intent.putExtra("LOGGED_IN", false);
        intent.putExtra("LOGIN_MESSAGE", loginMessage);
        startActivity(intent);
        finish();
    }

    /**
     * Player layout and command handling shared by the subclasses' player managers; it works
     * directly on the activity's player, views and shared handler.
     */
    public abstract class AbsPlayerManager implements PlayerManager {
        /**
         * Posted after layout changes: a playing player hides its controller and a paused one
         * shows it.
         */
        private final Runnable resetPlayerRunnable = new Runnable() {
            @Override
            public void run() {
                if (mPlayer == null) {
                    return;
                }
                MinervaPlayer player = mPlayer;
                boolean paused = player.isPaused();
                boolean active = player.isActive();
                boolean checkplaying = active && !paused;

                if (checkplaying) {
                    player.hideController();
                } else if (paused) {
                    player.showController();
                }
            }
        };

        protected RelativeLayout.LayoutParams playerLayoutParams = null;
        private CharSequence prevABTitle;

        protected AbsPlayerManager() {
        }

        @SuppressWarnings("WeakerAccess")
        protected void setMenuItemVisible(boolean visible, int id) {
            if (menuHandle != null) {
                MenuItem item = menuHandle.findItem(id);
                if (item != null) {
                    item.setVisible(visible);
                }
            }
        }

        @Override
        public void goFullScreen() throws InstantiationException {
            if (mPlayer == null) {
                throw new InstantiationException("MinervaPlayer is not instantiated");
            }
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null && !getPlayerManager().isFullScreen()) {
                prevABTitle = actionBar.getTitle();
            }
            if (prevABTitle == null) {
                prevABTitle = "";
            }
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(abBackgroundFullscreen);
                actionBar.setTitle(currentPlayable != null ? currentPlayable.getTitle() : null);
            }
            if (isPlayerFullscreen()) {
                return;
            }

            final View layoutHolder = findViewById(R.id.main_fragment_holder);
            final View videoView = findViewById(R.id.main_player_holder);

            layoutHolder.setVisibility(View.INVISIBLE);
            findViewById(R.id.main_itvscreen_list).setVisibility(View.INVISIBLE);

            // The original layout parameters are saved once and then reused, so restoreSize always
            // returns to the first windowed layout.
            if (playerLayoutParams == null) {
                playerLayoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            }
            videoView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

            // The action bar is hidden in fullscreen only without cast integration.
            if(sessionManager == null && actionBar != null) {
                actionBar.hide();
            }
            resetPlayerSurface();
            try {
                getCurrentFragment().onFullScreenPlaybackStarted();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.getMessage());
            }
        }

        @Override
        public void restoreSize() throws InstantiationException {
            if (playerLayoutParams == null || !isPlayerFullscreen()) {
                return;
            }

            final View layoutHolder = findViewById(R.id.main_fragment_holder);
            final View videoView = findViewById(R.id.main_player_holder);

            layoutHolder.setVisibility(View.VISIBLE);
            videoView.setLayoutParams(playerLayoutParams);

            ActionBar actionBar = getSupportActionBar();
            actionBar.setBackgroundDrawable(abBackgroundDefault);
            if (prevABTitle != null) {
                actionBar.setTitle(prevABTitle);
                prevABTitle = null;
            }
            if (sessionManager == null) {
                actionBar.show();
            }
            showStatusBar();
            resetPlayerSurface();
            try {
                getCurrentFragment().onFullScreenPlaybackStopped();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.getMessage());
            }
        }

        private void resetPlayerSurface() {
            // Posting to the fragment holder runs the reset after the pending layout pass.
            findViewById(R.id.main_fragment_holder).post(resetPlayerRunnable);
        }

        @Override
        public boolean isFullScreen() {
            return isPlayerFullscreen();
        }

        @Override
        public void showStatusBar() {
            setSystemUiVisibility(FLAGS_SYSTEM_UI_VISIBLE);
        }

        @Override
        public void hideStatusBar() {
            // Adds the fullscreen flags on top of the layout flags, so hiding the bars does not
            // shift the layout.
            setSystemUiVisibility(FLAGS_SYSTEM_UI_VISIBLE | FLAGS_FULLSCREEN);
        }

        @Override
        public Playable pullContent() {
            // Returns null when no player exists.
            return mPlayer != null ? mPlayer.pullPlayable() : null;
        }

        @Override
        public void onNotificationReceived(ItvScreenDevice device, int nid, PlayStatus result) {
            ItvLog.d(TAG, "Notification received from " + device + ": " + result.toString());

            String notification = null;
            switch (result) {
                case NOT_PURCHASED:
                    notification = getString(R.string.push_failed_not_purchased);
                    break;
                case UNKNOWN_ERROR:
                    notification = getString(R.string.command_failed_unknown);
                    break;
                case NO_CONTENT:
                    notification = getString(R.string.pull_failed_no_content);
                    break;
                case REQUEST_REJECTED:
                    notification = getString(R.string.command_failed_rejected);
                    break;
                case STANDBY:
                    notification = getString(R.string.push_failed_standby);
                    break;
                case CANNOT_EXECUTE:
                    notification = getString(R.string.push_failed_device_busy);
                    break;
                case PARENTAL:
                    notification = getString(R.string.push_failed_parental);
                    break;
                case RESTRICTED:
                    notification = getString(R.string.push_failed_legal);
                    break;
                case TECHNICALLY_UNPLAYABLE:
                    notification = getString(R.string.push_failed_technically_unplayable);
                    break;
                case DEVICE_TYPE_DENIED:
                    notification = getString(R.string.playback_platform_denied);
                    break;
            }
            if (notification != null && device != null && device.getName() != null) {
                ItvLog.d(TAG, "Notification received from " + device.getName() + " result " + result.toString());
                // The pending-pull check runs first and consumes the id for any result; only a
                // pending pull with UNKNOWN_ERROR puts the lower-cased "your device" text in place
                // of ##STB_NAME##.
                String stbName = playbackHandler.invalidatePullCommand(nid) && result == PlayStatus.UNKNOWN_ERROR
                        ? getString(R.string.your_device).toLowerCase() : device.getName();
                // 5: show notification
                playbackHandler.sendMessage(playbackHandler.obtainMessage(
                        5,
                        notification.replace("##STB_NAME##", stbName)));
            }
        }

        @Override
        public void stopPlayback(int rc) {
            // 1: stop playback
            playbackHandler.sendMessage(playbackHandler.obtainMessage(1, rc, 0));
        }

        @Override
        public void availableContent(ItvScreenDevice device, int nid, String itvObjectId, String arg) {
            ItvLog.d(TAG, "received transcoded content from " +
                    device.getName() + " uri: " + itvObjectId + " url: " + arg);

            ItvPlayableObject playable = new ItvPlayableObject(itvObjectId, 0);
            playable.setUri(itvObjectId);
            playable.setExternalSourceType(ExternalSourceType.TRANSCODED_CONTENT);
            playable.setPlaybackUrl(arg);
            MseBundle mseBundle = new MseBundle(playable, 0, device, nid);
            // 0: content available for playback
            playbackHandler.sendMessage(playbackHandler.obtainMessage(0, nid, 0, mseBundle));
        }

        @Override
        public Promise<Void> setBookmark(final Playable item, final int oldPositionInSeconds) {
            // A bookmark equal to the last one sent returns a failed promise and sends nothing;
            // lastBookmark is updated before the request is made.
            if (ItvPlayableObject.bookmarkEquals(item, lastBookmark)) {
                return Promise.forError(new RuntimeException("SKIPPED "));
            }
            lastBookmark = item;
            return itvSession.makePromise("Set Bookmark", new Callable<Promise<Void>>() {
                @Override
                public Promise<Void> call() throws Exception {
                    ItvLog.d(TAG, "");
                    // Assets and schedule items are bookmarked through the edge manager and
                    // recordings through the recordings manager; other types send nothing.
                    switch (item.getType()) {
                        case ASSET:
                        case TV_SCHEDULE:
                            edgeManager.setBookmark(item);
                            break;
                        case RECORDING:
                            recordingsDataManager.setBookmark("Network DVR", item, oldPositionInSeconds);
                            break;
                        default:
                            return null;
                    }
                    ItvLog.d(TAG, "Setting bookmark succeded");
                    return null;
                }
            });
        }

        @Override
        public Promise<Void> setWatched(final Playable playable, final int durationInSeconds, final boolean isFinished) {
            ItvLog.d(TAG, "Setting watched to " + playable.getPlayableId());
            // A failed request is only logged, so the promise resolves with null whether or not
            // the server accepted it.
            Promise<Void> promise = itvSession.makePromise("Set Watched", new Callable<Promise<Void>>() {
                @Override
                public Promise<Void> call() throws Exception {
                    try {
                        edgeManager.setWatched(playable, durationInSeconds, isFinished);
                        ItvLog.d(TAG, "Setting watched succeeded");
                    } catch (Exception exception) {
                        ItvLog.w(TAG, "Setting watched failed");
                    }
                    return null;
                }
            });
            promise.poke();
            return promise;
        }

        @Override
        public void onStoppingPlayback() {
            // A deferred parental lock is applied as soon as playback is stopping.
            checkIfShouldLockAndProceed();
        }
    }

    /**
     * Runs the activity's queued work by message code: 0 plays content found, 1 stops playback, 3
     * and 4 report playback start and end, 5 shows a toast, 7 records a pull command id, MAX_VALUE
     * rechecks parental control and MAX_VALUE - 1 ends an unlock.
     */
    @SuppressLint("HandlerLeak")
    public static class PlaybackHandler extends AbsPlaybackHandler<SharedMain> {

        /**
         * Ids of pull commands waiting for an answer; the status paths consume an id to tell a
         * failure on this screen from one reported by another device.
         */
        private final ArrayList<Integer> commandList = new ArrayList<>();

        private PlaybackHandler(SharedMain owner) {
            super(owner);
        }

        @Override
        public void onMessageReceived(SharedMain activity, Message msg) {
            switch (msg.what) {
                case 7: // pull command received
                    commandList.add(msg.arg1);
                    break;
                case 0: // playable content found
                    if (msg.obj instanceof MseBundle) {
                        // MseBundle content plays locally; bare CommonInfo content goes through
                        // the companion check with arg2 as the start position.
                        activity.startPlaybackOf((MseBundle)msg.obj, true);
                    } else if (msg.obj instanceof CommonInfo) {
                        activity.startPlaybackOf((CommonInfo)msg.obj, false, msg.arg2);
                    }
                    break;
                case 5: // show notification
                    activity.showMseCommandStatus((String)msg.obj);
                    break;
                case 3: // playback start
                    MinervaActivity.AnalyticsBundle bundleStart = (MinervaActivity.AnalyticsBundle)msg.obj;
                    activity.getAnalyticsListener().onStartPlayback(bundleStart.playable, activity.getDisplayedDetails(), bundleStart.playMode);
                    break;
                case 4: // playback end
                    MinervaActivity.AnalyticsBundle bundleEnd = (MinervaActivity.AnalyticsBundle)msg.obj;
                    // arg1 of 0 marks an end because time ran out, and arg2 is the final position.
                    activity.getAnalyticsListener().onStopPlayback(bundleEnd.playable,bundleEnd.subObject, bundleEnd.playMode, msg.arg1 == 0, msg.arg2);
                    break;
                case Integer.MAX_VALUE - 1: // parental unlock timed out
                    // Passes true, so an expired unlock is deferred while fullscreen playback is
                    // active.
                    activity.lockParental(true);
                    break;
                case 1: // stop playback
                    MinervaPlayer player = activity.getPlayer();
                    // currentPlayable is cleared even without a player; the player stops, hides,
                    // and the fragment is informed.
                    activity.currentPlayable = null;
                    if (player != null) {
                        player.stop(false);
                        player.hide();
                        try {
                            activity.notifyPlaybackChanged();
                        } catch (FragmentDetachedException ignore) {
                        }
                    }
                    break;
                case Integer.MAX_VALUE: // parental recheck
                    // Applies any deferred lock first, then restarts the bundle locally so the
                    // parental checks run again with the new state.
                    activity.checkIfShouldLockAndProceed();
                    activity.startPlaybackOf((MseBundle)msg.obj, true);
                    break;
                default:
                    break;
            }
        }

        boolean invalidatePullCommand(Integer commandId) {
            // The Integer parameter makes this remove(Object), removing the first matching id
            // rather than an index; it returns true only when the id was pending.
            return commandList.remove(commandId);
        }
    }

    /**
     * Player events handled for the subclasses' listeners: analytics through the shared handler,
     * audio focus, fullscreen and details updates, and channel gestures.
     */
    public abstract class AbsPlayerListener implements PlayerListener {

        protected AbsPlayerListener() {
        }

        @Override
        public void startPlayback(Playable playable, int position, boolean notifyStopListener) {
            // Requests from the player go through startPlaybackOf with localOnly false, so they
            // follow the current companion.
            startPlaybackOf(playable, false, position, notifyStopListener);
        }

        @CallSuper
        @Override
        public void onError(PlayableCopy playable, MinervaPlayer.PlayMode playMode, int errorCode) {
            showPlaybackError(playable, getDetailsHandler(), playMode, SharedMain.this, errorCode);
        }

        @CallSuper
        @Override
        public void onFinish(PlayableCopy finished, MinervaPlayer.PlayMode playMode) {
            // Ignored without finished content. Otherwise fullscreen ends, the current playable is
            // cleared and audio focus is released; finished assets refresh the tablet fragment
            // when the old details view is in use and are offered to recommendations.
            if (finished != null) {
                // reset full screen
                try {
                    if (getPlayerManager() != null && getPlayerManager().isFullScreen()) {
                        getPlayerManager().restoreSize();
                    }
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
                currentPlayable = null;
                try {
                    if (finished.getType() == ItvObjectType.ASSET) {
                        if (isTablet && !AppUtils.isUsingNewDetailsInfo(getCurrentFragment())) {
                            getCurrentFragment().refresh();
                        }
                        showRecommendations(new ItvPlayableObject(finished), SharedMain.this);
                    }
                } catch (FragmentDetachedException e) {
                    ItvLog.d(TAG, e.toString());
                }
                audioManager.abandonAudioFocus(null);
            }
        }

        @CallSuper
        @Override
        public void onStop(PlayableCopy playable, CommonInfo playableObject, MinervaPlayer.PlayMode playMode, boolean showDetails, boolean userInitiated, boolean timeUp, int finalPosition) {
            // Any start still waiting for its dwell time is cancelled, and the end is handled
            // immediately by calling onMessageReceived instead of queueing, with arg1 0 when time
            // ran out and arg2 the final position.
            if (playable != null) {
                ItvLog.d(TAG, "Listener notified of Stop at " + playable.getPosition());
                playbackHandler.removeMessages(3);
                Message msg = playbackHandler.obtainMessage(4, timeUp ?
                        0 : 1, finalPosition, new AnalyticsBundle(playable, getDetailsHandler().getDisplayedDetails(), playMode.ordinal()));
                playbackHandler.onMessageReceived(SharedMain.this, msg);
                audioManager.abandonAudioFocus(null);
                playbackHandler.removeMessages(Integer.MAX_VALUE);
            }
            // When the stopped asset belongs to the series the fragment shows, the fragment
            // switches to that asset and no details are opened.
            boolean dismissPlayer = false;
            try {
                SharedFragment<?> fragment = getCurrentFragment();
                Object fragmentParent = fragment.getParentObject();
                if (playableObject instanceof VodAsset && fragmentParent instanceof CommonInfo) {
                    String seriesUri = ((VodAsset)playableObject).getSeriesUri();
                    if (!TextUtils.isEmpty(seriesUri) && seriesUri.equals(((CommonInfo)fragmentParent).getUri())) {
                        ((SharedFragment) fragment).setRootObject(playableObject);
                        dismissPlayer = true;
                    }
                }

                // A fullscreen stop of a VOD asset or series not started by the user opens its
                // details, unless the fragment already shows that object.
                if (isPlayerFullscreen() && (playableObject instanceof ItvVodAssetObject
                       || playableObject instanceof ItvVodSeriesObject)
                        && !dismissPlayer && !userInitiated) {
                     if (fragmentParent == null || !fragmentParent.equals(playableObject)) {
                         showDetails(playableObject);
                     }
                }
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, "fragment detached!");
            }
        }

        @CallSuper
        @Override
        public void onStartPlayback(PlayableCopy playable, MinervaPlayer.PlayMode playMode) {
            if (playable != null) {
                ItvLog.d(TAG, "Listener notified of Start at " + playable.getPosition());
                // Channel starts are reported only after 30,000 ms, and any earlier pending start
                // is removed first, so quick channel switches report no start for the channels
                // skipped.
                long dwellTime = playable.getType() == ItvObjectType.TV_CHANNEL ?
                        TimeUnit.SECONDS.toMillis(30) : 0;
                playbackHandler.removeMessages(3);
                Message msg = playbackHandler.obtainMessage(3, new AnalyticsBundle(playable, getDetailsHandler().getDisplayedDetails(), playMode.ordinal()));
                playbackHandler.sendMessageDelayed(msg, dwellTime);
            }
            // Audio focus is requested on every start, even when no playable is given.
            audioManager.requestAudioFocus(null, AudioManager.USE_DEFAULT_STREAM_TYPE, AudioManager.AUDIOFOCUS_GAIN);
        }

        @CallSuper
        @Override
        public void onPause(PlayableCopy playable, MinervaPlayer.PlayMode playMode) {
            if (playable != null) {
                // Pauses are reported as trickplay action 4 at the current position.
                ItvLog.d(TAG, "Listener notified of Pause at " + playable.getPosition());
                // trickplay action 4: pause
                getAnalyticsListener().onTrickplay(playable, getDetailsHandler().getDisplayedDetails(), playMode.ordinal(), 4, playable.getPosition());
            }
            audioManager.abandonAudioFocus(null);
        }

        @CallSuper
        @Override
        public void onSeek(final PlayableCopy copy, MinervaPlayer.PlayMode playMode, final boolean forward, int dwellFrom) {
            if (copy != null) {
                ItvLog.d(TAG, "Listener notified of Seek at " + copy.getPosition());
                // trickplay action 1: forward, 2: rewind
                getAnalyticsListener().onTrickplay(copy, getDetailsHandler().getDisplayedDetails(), playMode.ordinal(), forward ? 1 : 2, dwellFrom);
                try {
                    getCurrentFragment().notifyPlaybackChanged(currentPlayable);
                } catch (FragmentDetachedException ignore) {
                }
            }
        }

        @CallSuper
        @Override
        public void onGesture(int direction) {
            // Only fullscreen channel playback with EPG data reacts: up tunes to the next playable
            // channel and down to the previous one.
            if (getPlayerManager().isFullScreen()) {
                if (currentPlayable != null && currentPlayable.getType() == ItvObjectType.TV_CHANNEL && epgDataManager != null) {
                    int index = epgDataManager.findChannel((ItvChannelObject)currentPlayable);
                    ItvLog.d(TAG, "Current channel: " + index);
                    switch (direction) {
                        case View.FOCUS_UP:
                            tuneToChannel(epgDataManager.getNextPlayableChannel(index, true));
                            break;
                        case View.FOCUS_DOWN:
                            tuneToChannel(epgDataManager.getPrevPlayableChannel(index, true));
                            break;
                    }
                }
            }
        }
    }

    private void tuneToChannel(final TvChannel channel) {
        // A deferred lock is applied before tuning. The current program's permission is checked in
        // the background, and any lookup failure leaves it not allowed, so the unlock dialog
        // appears.
        checkIfShouldLockAndProceed();
        new ParallelTask<TvChannel, Void, TvChannel>() {

            boolean currentProgramAllowed = false;

            @Override
            protected TvChannel doInBackground(TvChannel... args) {
                try {
                    currentProgramAllowed = parentalControlManager.getPermissions(epgDataManager.getCurrentProgram(args[0])).isAllowed();
                } catch (EdgeCommException | InstantiationException | IOException e) {
                    ItvLog.d(TAG, e.toString());
                }
                return args[0];
            }
            @Override
            protected void onPostExecute(final TvChannel result) {
                if (currentProgramAllowed) {
                    startPlaybackOf(result, true);
                } else {
                    showUnlockDialog(new Runnable() {
                        @Override
                        public void run() {
                            startPlaybackOf(result, true);
                        }
                    });
                }
            }
        }.exec(channel);
    }

    private void showPlaybackError(final PlayableCopy playable, DetailsHandler from,
                                   MinervaPlayer.PlayMode playMode,
                                   Context context, int errorCode) {
        // Nothing happens without a player or content. Otherwise the player stops, a pending start
        // report is cancelled, and an end is reported with arg1 1, not time up.
        if (mPlayer == null || playable == null) {
            return;
        }

        mPlayer.stop(false);
        PlaybackHandler handler = playbackHandler;
        handler.removeMessages(3);
        handler.sendMessage(handler.obtainMessage(4, 1, 0,
                new AnalyticsBundle(playable, from.getDisplayedDetails(), playMode.ordinal())));
        ItvLog.w(TAG, "Player encountered error");
        final AlertDialog.Builder errorDialog = new AlertDialog.Builder(context);
        int errorMessage = R.string.playback_error;
        boolean isCancelable = true;
        // The error code picks the message: 35 the whitelist message, 47 or 48 the rooted-device
        // message, and 99990, only while the software decoder is off, a dialog that cannot be
        // cancelled and that switches to the software decoder on dismissal. Any other code shows
        // the generic playback error.
        if (errorCode == 35) {
            errorMessage = R.string.device_not_in_white_list;
        } else if (errorCode == 47 || errorCode == 48) {
            errorMessage = R.string.rooted_device_error_message;
        } else if (errorCode == 99990 &&
                !ItvSession.getInstance().isSoftwareDecoderEnabled()){
            isCancelable = false;
            errorMessage = R.string.auto_switch_to_software_decoder_message;
            errorDialog.setTitle(R.string.auto_switch_to_software_decoder_title);
            errorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    switchToSWDecoder(playable, true);
                }
            });
        }
        errorDialog.setMessage(errorMessage);
        errorDialog.setCancelable(isCancelable);
        errorDialog.setPositiveButton(R.string.ok, null);
        final boolean finalIsCancelable = isCancelable;
        // The dialog is shown through the handler, so it appears after the current message
        // finishes.
        playbackHandler.post(new Runnable() {
            @Override
            public void run() {
                errorDialog.show()
                        .setCanceledOnTouchOutside(finalIsCancelable);
            }
        });
    }

    @SuppressWarnings("WeakerAccess")
    protected void checkIfShouldLockAndProceed() {
        // Clears the flag before locking, so a deferred lock is applied only once.
        if (shouldLock) {
            shouldLock = false;
            lockParental();
        }
    }

    protected boolean runOnUnlockIfParentalDisabled(Runnable onUnlock) {
        // Returns false when an unlock string exists and parental control is enabled, because the
        // caller must ask for it; otherwise the action runs at once and true is returned.
        if ((sessionDataManager.getParentalUnlockString() != null && !parentalControlManager.isDisabled())) {
            return false;
        }

        if (onUnlock != null) {
            onUnlock.run();
        }
        return true;
    }

    protected void presentUnlockDialog(final Runnable runWhenUnlocked) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.unlock_title);
        final AppCompatEditText edit = new AppCompatEditText(this);
        // Edge API level 4 and above asks for a PIN, and older levels for a password; the error
        // hint follows the same rule.
        edit.setHint(ItvEdgeManager.getApiLevel() >= 4 ? R.string.pin_hint : R.string.password_hint);
        edit.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(edit);
        builder.setPositiveButton(R.string.unlock, null);
        builder.setNegativeButton(R.string.cancel, null);

        final AlertDialog dialog = builder.create();
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean isFocused) {
                if (isFocused) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });
        edit.requestFocus();

        // As in the purchase dialog, the unlock button's listener replaces the automatic dismiss,
        // so a wrong entry empties the field and keeps the dialog open.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di) {
                Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Editable text = edit.getEditableText();
                        final String val = text.toString();
                        // A successful unlock runs runWhenUnlocked before the dialog closes.
                        if (tryToUnlockParental(val, runWhenUnlocked)) {
                            dialog.dismiss();
                        } else {
                            int hintId = ItvEdgeManager.getApiLevel() >= 4 ? R.string.wrong_pin : R.string.wrong_password;
                            edit.setHint(hintId);
                            edit.setText("");
                        }
                    }
                });
                edit.requestFocus();
            }
        });

        dialog.show();
    }

    private void switchToSWDecoder(Playable playable, boolean persistent){
        ItvLog.d(TAG, "Switch app to Software decoder");
        // persistent is passed on with the setting; any content given restarts locally at its
        // position.
        ItvSession.getInstance().setSoftwareDecoderEnabled(true, persistent);
        if(playable != null){
            startPlaybackOf(playable, true, playable.getPosition());
        }
    }

    private void showSettings() {
        // Opens settings directly on the general preference page without the header list, sliding
        // in from the right.
        final Intent intent = new Intent(this, SettingsActivity.class);
        intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT,
                SettingsActivity.GeneralPreferenceFragment.class.getName());
        startActivity(intent);
        overridePendingTransition(R.anim.fragment_enter_from_right, 0);
    }

    private void resetDecoderType(){
        ItvLog.d(TAG, "Restore default media decoder");
        ItvSession.getInstance().restoreDefaultMediaDecoder();
    }

    /**
     * Subclasses supply the player manager, themed context, details handler, fragment expansion
     * for cast, and the details display that setPlaybackDetails forwards to.
     */
    protected abstract PlayerManager getPlayerManager();
    protected abstract Context getThemedContext();
    protected abstract DetailsHandler getDetailsHandler();
    protected abstract void expandFragment(boolean cast);
    protected abstract CommonInfo setDisplayedDetails(CommonInfo currentPlayable);

    @NonNull
    @SuppressWarnings("WeakerAccess")
    public List<ItvScreenDevice> getMseDevices() throws InstantiationException {
        List<ItvScreenDevice> found = new ArrayList<>();

        if (sessionDataManager.hasPlayback()) {
            found.add(THIS_SCREEN);
        } else {
            found.add(createCurrentDevice());
        }
        found.addAll(StbManager.getInstance().getDevicesWithAnyCapability(ItvScreenDevice.ItvScreenCapability.PUSH,
                ItvScreenDevice.ItvScreenCapability.PULL, ItvScreenDevice.ItvScreenCapability.REMOTE));
        return found;
    }

    public void changeCompanionDeviceIfNotPresented() {
        // A remote companion is added back to the device manager; the local screen is skipped, and
        // nothing happens without a manager.
        if (StbManager.isInstantiated()) {
            try {
                if (companionDevice != THIS_SCREEN) {
                    StbManager.getInstance().add(companionDevice);
                }
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isGooglePlayServicesAvailable(Context context) {
        // Only a SUCCESS result counts as available; every other result is false.
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(context);
        return result == ConnectionResult.SUCCESS;
    }

    protected <T> Promise<T> hope(Promise<T> promise) {
        // Promises registered here are dropped in onPause; callbacks should remove their own
        // promise when done.
        return hopes.hold(promise);
    }

    @Override
    public void onUserInteraction() {
        // Lets the player know the user is active before the default handling.
        if (mPlayer != null) {
            mPlayer.setUserActive();
        }
        super.onUserInteraction();
    }

    private void sendCastMessage(final String message) {
        // The send happens on the UI thread and checks the session at that time, so a message
        // queued after a disconnect is dropped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (castSession != null) {
                    castSession.sendMessage(CustomCommunicationChannel.getNamespace(), message);
                }
            }
        });
    }

    private void parentalStatusUpdatedOnUiThread() {
        // Does nothing without a media client or loaded media; otherwise CastManager checks the
        // loaded media.
        if (remoteMediaClient != null && remoteMediaClient.getMediaInfo() != null) {
            castManager.parentalStatusUpdated(remoteMediaClient.getMediaInfo());
        }
    }

    @SuppressWarnings("WeakerAccess")
    protected void onResumeParentalUpdate() {
        // Same parental update as in onPause, without the cast-activity and disabled checks.
        if (castManager != null) {
            boolean isParentallyRestricted = castManager.isContentParentalRestricted();
            castManager.setDeviceParentalRestricted(isParentallyRestricted);
            if (isParentallyRestricted) {
                castManager.onParentalStatusUpdated(CastManager.CastParentalStatus.LOCKED);
            }
        }
    }

    @SuppressWarnings("unused")
    public void showUnlockDialog() {
        showUnlockDialog(null);
    }

    private void startNotificationService() {
        // Starts the notification service with an action and a "visible" extra set to true,
        // limited to this package.
        Intent service = new Intent(this, VideoCastNotificationService.class);
        service.setPackage(getPackageName());
        service.setAction("com.google.android.libraries.cast.companionlibrary.action.notificationvisibility");
        service.putExtra("visible", true);
        startService(service);
    }

    private void stopNotificationService() {
        stopService(new Intent(this, VideoCastNotificationService.class));
    }

    private void stopChromecastOrMseService() {
        // With a session it ends the session without stopping the receiver and clears the cast
        // manager; otherwise it releases the multiscreen manager.
        if (castSession != null) {
            ItvLog.d(TAG,"clear instance cast manager " );
            sessionManager.endCurrentSession(false);
            castManager.clearInstance();
        } else {
            ItvLog.d(TAG,"clear instance STB manager " );
            StbManager.release();
        }
    }

    /**
     * Media info together with a start position in seconds, which loadCastMedia converts to
     * milliseconds.
     */
    private static class CastMediaInfo {
        final MediaInfo info;
        final int position;

        CastMediaInfo(MediaInfo info, int position) {
            this.info = info;
            this.position = position;
        }
    }

}
