/*
 * Wraps an OSMP SDK VOCommonPlayer behind the MinervaPlayer contract and builds its views inside a
 * parent RelativeLayout: the video surface, a buffering spinner, a curtain, a details overlay, and
 * the binge and multiscreen bars. Playback starts in two phases. setItvObject stops any current
 * item and records the requested Playable, its mode and its start offset, then prepares the
 * surface. Once the surface exists, the surfaceCreated runnable creates or reuses the SDK player,
 * attaches the view and opens the URL asynchronously. SDK callbacks in m_listenerEvent then drive
 * the start, the initial seek, the buffering UI, track lists, completion and errors, and stop and
 * pause pass bookmarks and events to PlayerManager and PlayerListener. A static TrackingHandler
 * ticks every five seconds to add play time and advance an estimated bookmark position.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.TrackingDataManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.PlayableCopy;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.CasIdProvider;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.cast.ui.ThemedMediaRouteDialogFactory;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.players.OnPlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerGestureListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerManager;
import com.vallenex.android.itvfusion.devices.shared.views.MseScroller;
import com.vallenex.android.multiscreen.ItvScreenDevice;
import com.vallenex.android.multiscreen.StbManager;
import com.vallenex.android.utils.CommonFunc;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;
import com.visualon.OSMPPlayer.VOCommonPlayer;
import com.visualon.OSMPPlayer.VOCommonPlayerAssetSelection;
import com.visualon.OSMPPlayer.VOCommonPlayerListener;
import com.visualon.OSMPPlayer.VOOSMPInitParam;
import com.visualon.OSMPPlayer.VOOSMPOpenParam;
import com.visualon.OSMPPlayer.VOOSMPType;
import com.visualon.OSMPPlayer.VOOSMPVerificationInfo;
import com.visualon.OSMPPlayerImpl.VOCommonPlayerImpl;
import com.visualon.OSMPUtils.voSurfaceView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class HlsPlayer extends MinervaPlayer {

    /**
     * Created lazily by setupSurface and never set back to null here, so isStopped reports true
     * only until the first surface is set up.
     */
    private SurfaceView m_svMain = null;
    private SurfaceHolder m_shMain = null;
    private ProgressBar mBufferingView;
    private View curtain;
    private VOCommonPlayer m_sdkPlayer = null;
    /**
     * Start offset in seconds for the next open. After OPEN_FINISHED, a positive value is seeked
     * to and reset to 0. A negative value keeps the curtain down until VIDEO_RENDER_START seeks to
     * the item's stored position. Zero leaves the start as is, except that CUTV seeks to 0.
     */
    private int m_nInitPos = -1;
    private String m_strVideoPath = "";
    /**
     * Set only when the SDK pause call succeeds; cleared by resume, stopVideo and initItvObject.
     */
    private boolean m_bPaused = false;
    /**
     * Mirrors the last value passed to enableSubtitle through setSubsEnabled.
     */
    private boolean isSubsEnabled = false;
    /**
     * Makes the automatic subtitle choice in enablePreferredTextTrack happen at most once per
     * playback; uninitPlayer resets it.
     */
    private boolean isPrefLanguageSelectionPassed = false;

    /**
     * Milliseconds; ff and rew jump by this amount, which is 30 seconds.
     */
    private static final int TRICKPLAY_INTERVAL = 30000;
    private static final String CC_ENABLED_KEY = "HlsPlayer.CC_ENABLED";
    @SuppressWarnings("FieldCanBeLocal")
    private Context mContext;
    /**
     * Static, so each new HlsPlayer replaces the handler that every instance uses, and the
     * replacement is bound to the newest instance's tracking provider.
     */
    private static TrackingHandler mTrackingHandler;
    private final SessionDataManager sessionDataManager;
    private final ItvEdgeManager mEdgeManager;
    private final ParentalControlManager mParentalManager;
    private final SharedPreferences mPrefs;
    private final boolean enableDecoderPreferenceSetting;
    private final boolean mSetPreagreedLicense;
    /**
     * Cached copy of the CC_ENABLED_KEY preference, read once in the constructor and kept in step
     * by saveCCEnabled.
     */
    private boolean isCcEnabledSharedPreferences;
    private PlayerListener mListener;

    private final RelativeLayout relativeParent;
    private final RelativeLayout playerParent;
    private RelativeLayout mParent;
    private final boolean mIsTablet;
    private final MseScroller mMseScroller;
    private BingeController mBingeController;
    private Toolbar mToolbar;
    private final GestureDetector mGestureDetector;
    private final HlsMediaController mController;
    private PlayerManager mPlayerManager;

    /**
     * Counts items that ended through stopVideo without notification while a binge episode limit
     * is set (not -1). setUserActive resets it and isUserIdle compares it to the limit.
     */
    private int consecutiveContentCount;
    /**
     * Epoch milliseconds of the last setUserActive call. It starts at 0, so any time limit other
     * than -1 counts as exceeded until setUserActive first runs.
     */
    private long lastUserActivityTime;
    private TrackingDataManager.TrackingInfoProvider mProvider;
    private ViewGroup mDetails;
    /**
     * Set by the surfaceCreated runnable from playableRequested and cleared by stop. pullPlayable,
     * goTo and the SDK callbacks read it to know what is playing.
     */
    private ItvPlayableObject currentlyPlayingObject;
    private boolean isBingeAlreadyShown;
    /**
     * Pending request between initItvObject and the surfaceCreated runnable. The runnable clears
     * it after opening, so a second post of the runnable does nothing.
     */
    private Playable playableRequested;
    /**
     * Buffering flags for audio and video; the spinner hides only when both are false again.
     */
    private boolean mAudioBufferStart;
    private boolean mVideoBufferStart;
    /**
     * True from the holder's surfaceCreated callback until surfaceDestroyed. setupSurface reads it
     * to decide whether it must post the start runnable itself, because the callback will not fire
     * again for a surface that already exists.
     */
    private Boolean mSurfaceCreated = false;
    /**
     * Carries a paused state across a background stop or an overlay pause. pauseOnRender consumes
     * it, resumeOnOverlayViewHidden clears it, and setBookmark is skipped while it is true.
     */
    private boolean isInPausedState = false;
    /**
     * True from initItvObject until the runnable opens the stream, which makes isActive report
     * true before the SDK player exists.
     */
    private boolean mStartRequested;
    /**
     * Decoder mode used by the last playback. A mismatch with the session setting makes the
     * runnable destroy and recreate the SDK player before opening.
     */
    private boolean lastPlaybackUsedSWDecoder = false;

    /**
     * Passed to addConfiguration at the end of setupParameters.
     */
    public static final String HTTP302REDIRECT_CONFIG_STRING = "{\"http302redirect\": \"true\"}";

    private static final String TAG = "HlsPlayer";

    /**
     * Error codes checked by onError against the errorCode argument, which the event listener
     * fills from nParam1. A match sets isLastErrorRequiringRecreationOfPlayer, so the next start
     * destroys and recreates the SDK player.
     */
    private static final Set<Integer> ERRORS_REQUIRING_RECREATE_ON_PLAYER = new HashSet<>();

    static {
        ERRORS_REQUIRING_RECREATE_ON_PLAYER.add(47);
        ERRORS_REQUIRING_RECREATE_ON_PLAYER.add(35);
    }

    private boolean isLastErrorRequiringRecreationOfPlayer = false;

    /**
     * Builds the view tree and loads the DRM native library, but does not create the SDK player;
     * that happens on the first surface callback. mGestureListener and the other listener fields
     * are already set when this body runs, because instance field initializers run before any
     * constructor body.
     */
    public HlsPlayer(Context context, RelativeLayout parent) {
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        sessionDataManager = ItvSession.getInstance().getSessionData();
        mEdgeManager = sessionDataManager.getEdgeManager();
        mParentalManager = ItvSession.getInstance().getParental();

        enableDecoderPreferenceSetting = context.getResources().getBoolean(R.bool.enable_decoder_preference_setting);
        mSetPreagreedLicense = context.getResources().getBoolean(R.bool.visualon_set_preagreed_license);

        isCcEnabledSharedPreferences = mPrefs.getBoolean(CC_ENABLED_KEY, false);

        // Inflated without attaching, then added at full size and centered so the player fills the
        // parent.
        relativeParent = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.von_player, parent, false);
        playerParent = (RelativeLayout) relativeParent.findViewById(R.id.von_player_parent);

        mParent = parent;
        mIsTablet = context.getResources().getBoolean(R.bool.tablet);
        RelativeLayout.LayoutParams playerParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        playerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        parent.addView(relativeParent, playerParams);

        mMseScroller = (MseScroller) relativeParent.findViewById(R.id.mse_bar);

        // The binge layout is added to the same parent after the player, so it draws above the
        // video. It stays GONE until BingeController shows it.
        ConstraintLayout bingeLayout = (ConstraintLayout) LayoutInflater.from(context).inflate(R.layout.player_binge_view, parent, false);
        RelativeLayout.LayoutParams bingeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bingeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        bingeLayout.setLayoutParams(bingeParams);
        bingeLayout.setVisibility(View.GONE);
        parent.addView(bingeLayout);

        // BingeController exists only when binge is enabled; every use of mBingeController checks
        // for null.
        if (sessionDataManager.isBingeEnabled()) {
            mBingeController = new BingeController(bingeLayout, ItvSession.getInstance().getImageManager(), sessionDataManager);
        }
        if (mMseScroller != null) {
            mMseScroller.setEnabled(sessionDataManager.hasMultiScreen());
            mMseScroller.setPlayer(this);
            mMseScroller.setExitButtonOnClickListener(onClickListener);
        }

        // Without multiscreen the layout's toolbar is used. A cast button is added only when that
        // toolbar exists and cast integration is on.
        if (!sessionDataManager.hasMultiScreen()) {
            mToolbar = (Toolbar) relativeParent.findViewById(R.id.player_action_bar);
            boolean hasCastIntegration = sessionDataManager.hasCastIntegration();
            if (mToolbar != null && hasCastIntegration) {
                addCastButton();
            }
        }
        mGestureDetector = new GestureDetector(mContext, new PlayerGestureListener(mGestureListener));
        relativeParent.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches are ignored until VIDEO_RENDER_START sets mIsRenderStarted; stopVideo
                // clears it again.
                if (!mIsRenderStarted) {
                    return false;
                }

                // A touch first tries to dismiss a visible binge view. When hide(true) returns
                // true the event is consumed, and only otherwise does it reach the gesture
                // detector.
                return ((mBingeController != null && mBingeController.hide(true))
                        || mGestureDetector.onTouchEvent(event));
            }
        });
        mController = new HlsMediaController(mContext);
        mController.setHlsPlayer(this);

        // setupParameters later reads cap.xml from the user path via setDeviceCapabilityByFile.
        CommonFunc.copyFile(mContext, "cap.xml", "cap.xml");
        // TrackingDataManager is created once, and only when device tracking is on. A failure is
        // logged, and the TrackingHandler below is still built with whatever provider was set.
        try {
            mProvider = new TrackingDataManager.TrackingInfoProvider(sessionDataManager.getDeviceId());
            if (!TrackingDataManager.isInstantiated() && sessionDataManager.hasDeviceTracking()) {
                TrackingDataManager.instantiate(mContext, sessionDataManager.getTrackingData(), mProvider, sessionDataManager, mEdgeManager, sessionDataManager.hasStreamManagement());
            }
        } catch (InstantiationException e) {
            ItvLog.e(TAG, "Failed to instantiate TrackingDataManager", e);
        }
        mTrackingHandler = new TrackingHandler(mProvider);

        // The DRM library is loaded only when its .so file is found in the app's native library
        // directory; otherwise the miss is logged and startup continues.
        String casLibrarySOName = CasIdProvider.getDRMLibrarySOName();
        String filename = CommonFunc.getUserNativeLibPath(context) + "/lib" + casLibrarySOName + ".so";
        if (new File(filename).exists()) {
            ItvLog.d(TAG, "Before loadLibrary, lib" + casLibrarySOName);
            System.loadLibrary(casLibrarySOName);
            ItvLog.d(TAG, "After loadLibrary, lib" + casLibrarySOName);
        } else {
            ItvLog.d(TAG, "File " + filename + " does not exist. Can't loadLibrary.");
        }
        initBufferingView();
    }

    /**
     * Turns an event parameter into a readable label. For the three adaptive-streaming error,
     * warning and info ids it looks up the enum and returns its name with the number in
     * parentheses. For any other id, or when no enum is found, it returns only the decimal value,
     * such as "7".
     */
    private static String paramToString(VOCommonPlayerListener.VO_OSMP_CB_EVENT_ID id, int param) {
        Enum<?> en = null;
        switch (id) {
            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
                en = VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_ERROR_EVENT.valueOf(param);
                break;

            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_WARNING:
                en = VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_WARNING_EVENT.valueOf(param);
                break;

            case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
                en = VOCommonPlayerListener.VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT.valueOf(param);
                break;
        }
        if (en != null) {
            return String.format("%s(%d)", en, param);
        } else {
            return String.valueOf(param);
        }
    }

    /**
     * Re-applies a pause remembered in isInPausedState, from a background stop or an overlay, once
     * rendering starts. The flag is cleared so this happens only once.
     */
    public void pauseOnRender() {
        if (isInPausedState) {
            mController.pause();
            showController();
            isInPausedState = false;
        }
    }

    /**
     * Fits the video inside playerParent while keeping its aspect ratio, using integer math.
     * Example: a 640x480 video in a 1920x1080 area gives 1920*480 = 921600 > 640*1080 = 691200, so
     * height = 1080 and width = 1080*640/480 = 1440. A 1280x720 video gives equal products and
     * takes the else branch: width 1920, height 1080.
     */
    private void onVideoSizeChanged(int width, int height) {
        int controlWidth = playerParent.getWidth();
        int controlHeight = playerParent.getHeight();

        ViewGroup.LayoutParams lps = m_svMain.getLayoutParams();
        if (controlWidth * height > width * controlHeight) {
            lps.height = controlHeight;
            lps.width = controlHeight * width / height;
        } else {
            lps.width = controlWidth;
            lps.height = controlWidth * height / width;
        }
        m_svMain.setLayoutParams(lps);
    }

    /**
     * Offers the next binge item at most once per item, because setItvObject resets
     * isBingeAlreadyShown. The flag is set even when the player is not fullscreen, so a call
     * outside fullscreen uses up that one chance without showing anything.
     */
    void showBingeView(final BingeObject nextBinge) {
        if (!isBingeAlreadyShown && mBingeController != null) {
            isBingeAlreadyShown = true;
            if (isPlayerFullscreen() && !mBingeController.isShown()) {
                hideController();
                mBingeController.showBinge(nextBinge, getPlaybackCopy(), getRemainingTime(), isUserIdle());
            }
        }
    }

    /**
     * Duration in milliseconds converted to seconds, minus the position in seconds. Example:
     * duration 3,600,000 ms and position 3,540 s give 60.
     */
    private int getRemainingTime() {
        return (int) (TimeUnit.MILLISECONDS.toSeconds(getDuration()) - getPosition());
    }

    private boolean isPlayerFullscreen() {
        return mPlayerManager != null && mPlayerManager.isFullScreen();
    }

    /**
     * Rebuilds the details overlay each time a controller is set, first removing the previous one
     * so overlays do not stack. A dimension of 0 means MATCH_PARENT. On tablets the overlay sits
     * in mParent above the controls and follows the controller's visibility. Otherwise it sits in
     * relativeParent under the exit bar or multiscreen bar and follows MseScroller's visibility,
     * with animation and pausing.
     */
    @Override
    public void onControllerSet(View controller) {
        int detailWidth = mContext.getResources().getDimensionPixelSize(R.dimen.details_overlay_width);
        int detailHeight = mContext.getResources().getDimensionPixelSize(R.dimen.details_overlay_height);
        if (detailWidth == 0) {
            detailWidth = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (detailHeight == 0) {
            detailHeight = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (mDetails != null) {
            ViewGroup parent = (ViewGroup) mDetails.getParent();
            if (parent != null) {
                parent.removeView(mDetails);
            }
        }

        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(detailWidth, detailHeight);
        if (mIsTablet) {
            params.addRule(RelativeLayout.ABOVE, R.id.player_controls);
            mController.setOnVisibilityChangeListener(new HlsMediaController.OnVisibilityChangeListener() {
                @Override
                public void onVisibilityChange(int visibility) {
                    // Outside fullscreen the overlay is always forced to GONE, whatever the
                    // controller reports.
                    if (!isPlayerFullscreen()) {
                        visibility = View.GONE;
                    }
                    if (mDetails != null) {
                        mDetails.setVisibility(visibility);
                    }
                }
            });
            mDetails = (ViewGroup) LayoutInflater.from(controller.getContext()).inflate(R.layout.details_overlay, mParent, false);
            mDetails.setVisibility(View.GONE);
            mParent.addView(mDetails, params);
            NestedScrollView nestedScrollView = (NestedScrollView) mDetails.findViewById(R.id.scroll_description);
            nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Scrolling the description restarts the controller's visible timeout, so the
                    // overlay does not vanish while it is being read.
                    mController.continueShowing();
                }
            });
        } else {
            mMseScroller.setOnVisibilityChangeListener(new HlsMediaController.OnVisibilityChangeListener() {
                @Override
                public void onVisibilityChange(int visibility) {
                    if (!isPlayerFullscreen()) {
                        visibility = View.GONE;
                    } else if (mPlayerManager != null) {
                        mPlayerManager.hideStatusBar();
                    }
                    showOrHideDetails(visibility);
                }
            });
            if (mToolbar != null) {
                // The exit bar exists only when a toolbar was found, which means no multiscreen.
                // Its button hides the multiscreen bar through onClickListener.
                exitButtonLayout = (RelativeLayout) LayoutInflater.from(mContext).inflate(R.layout.exit_button, relativeParent, false);
                exitButtonLayout.setBackgroundColor(mContext.getResources().getColor(R.color.fullscreen_info_bar_bg_color));
                exitButtonLayout.setVisibility(View.GONE);
                ImageView view = (ImageView) exitButtonLayout.findViewById(R.id.exit_button);
                view.setOnClickListener(onClickListener);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) exitButtonLayout.getLayoutParams();
                // Below KitKat the bar gets extra top padding from a dimension resource.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    exitButtonLayout.setPadding(0, (int) mContext.getResources().getDimension(R.dimen.full_screen_info_bar_padding), 0, 0);
                }
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                relativeParent.addView(exitButtonLayout, layoutParams);
            }

            mDetails = (ViewGroup) LayoutInflater.from(controller.getContext()).inflate(R.layout.details_overlay, relativeParent, false);
            mDetails.setBackgroundColor(mContext.getResources().getColor(R.color.fullscreen_info_bar_bg_color));
            mDetails.setVisibility(View.GONE);
            if (mToolbar != null) {
                // The anchor is the inflated exit layout's own id, read from its root view.
                params.addRule(RelativeLayout.BELOW, exitButtonLayout.getId());
            } else {
                params.addRule(RelativeLayout.BELOW, R.id.mse_bar);
            }
            relativeParent.addView(mDetails, params);
        }
    }

    /**
     * When shown, the overlay is brought to the front, slides in, and pauses active seekable
     * playback through pauseOnOverlayViewShown. When hidden, it slides out and playback resumes
     * unless it was already paused. The exit bar shares the same Animation object and visibility.
     */
    private void showOrHideDetails(int visibility) {
        if (mDetails != null) {
            Animation anim;
            if (visibility == View.VISIBLE) {
                mDetails.getParent().bringChildToFront(mDetails);
                anim = AnimationUtils.loadAnimation(mDetails.getContext(), R.anim.fragment_enter_from_right);
                if (isActive()) {
                    pauseOnOverlayViewShown();
                }
            } else {
                anim = AnimationUtils.loadAnimation(mDetails.getContext(), R.anim.fragment_exit_to_right);
                resumeOnOverlayViewHidden();
            }
            mDetails.startAnimation(anim);
            mDetails.setVisibility(visibility);
            if (exitButtonLayout != null) {
                exitButtonLayout.startAnimation(anim);
                exitButtonLayout.setVisibility(visibility);
            }
        }
    }

    @Override
    public ViewGroup getDetailsOverlay() {
        return mDetails;
    }

    /**
     * The first call creates a voSurfaceView at child index 0 of playerParent, so the spinner and
     * curtain stay above it, and waits for the holder callback. Later calls post the start
     * runnable directly when the surface already exists. If the view exists but its surface is not
     * yet created, the callback will post it.
     */
    private void setupSurface() throws IllegalStateException {
        if (null == m_svMain) {
            mSurfaceCreated = false;
            m_svMain = new voSurfaceView(mContext);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // setSecure is available from API 17; it keeps the surface out of screenshots and
                // non-secure displays.
                m_svMain.setSecure(true);
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            playerParent
                    .addView(m_svMain, 0, params);
            m_svMain.setTag("SURFACE");
            m_shMain = m_svMain.getHolder();
            m_shMain.addCallback(m_cbSurfaceHolder);
            // Requests a 32-bit RGBA surface format from the holder.
            m_shMain.setFormat(PixelFormat.RGBA_8888);
        } else if (mSurfaceCreated) {
            relativeParent.post(surfaceCreated);
        }
    }

    /**
     * Hiding and showing the SurfaceView can tear down and recreate its surface. surfaceDestroyed
     * then clears mSurfaceCreated and detaches the SDK view, and surfaceCreated posts the start
     * runnable, which does nothing unless a playable is pending.
     */
    private void uninitSurface() throws IllegalStateException {
        if (m_svMain != null) {
            m_svMain.setVisibility(View.INVISIBLE);
            m_svMain.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks decoders and opens the URL asynchronously. Both decoders are software unless the
     * session's software decoder setting is off. Then API 16+ uses hardware auto-selected video
     * with MediaCodec audio, and older devices use IOMX video with software audio. The two type
     * values are ORed into one flag. A synchronous open failure goes to onError with errorCode -1;
     * success is confirmed later by OPEN_FINISHED.
     */
    private void playVideo(final String video) {
        VOOSMPType.VO_OSMP_SRC_FORMAT format = VOOSMPType.VO_OSMP_SRC_FORMAT.VO_OSMP_SRC_AUTO_DETECT;
        VOOSMPType.VO_OSMP_SRC_FLAG flag = VOOSMPType.VO_OSMP_SRC_FLAG.VO_OSMP_FLAG_SRC_OPEN_ASYNC;
        VOOSMPOpenParam param = new VOOSMPOpenParam();
        int videoDecoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_SW.getValue();
        int audioDecoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_SW.getValue();
        if (!ItvSession.getInstance().isSoftwareDecoderEnabled()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                videoDecoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_HARDWARE_AUTO_SELECTED.getValue();
                audioDecoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_AUDIO_MEDIACODEC.getValue();
            } else {
                videoDecoderType = VOOSMPType.VO_OSMP_DECODER_TYPE.VO_OSMP_DEC_VIDEO_IOMX.getValue();
            }
        }
        param.setDecoderType(videoDecoderType | audioDecoderType);
        mController.resetControls();
        if (CasIdProvider.shouldInitDRMOnStart() && ItvEdgeManager.CAS_SERVER != null) {
            // Relies on currentlyPlayingObject, which the surfaceCreated runnable sets before
            // calling playVideo.
            initDRM(currentlyPlayingObject.getDefaultPlayableResource().isEncrypted());
        }
        VOOSMPType.VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.open(video, flag, format, param);
        ItvLog.d(TAG, nRet.name());
        if (nRet == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.d(TAG, "MediaPlayer is Opened.");
        } else {
            onError(nRet.getValue(), 0, -1);
        }
    }

    /**
     * Creates a new SDK instance, initializes it with the VOME2 engine and the app's native
     * library directory, and then applies setupParameters. An init failure is reported through
     * onError with errorCode -1, and no parameters are set.
     */
    private void initPlayer() {
        Log.i("SamplePlayer", "Called initPlayer()");
        m_sdkPlayer = new VOCommonPlayerImpl();
        mStartRequested = false;

        String sopath = CommonFunc.getUserNativeLibPath(mContext) + "/";

        ItvLog.d(TAG, "APK path:" + sopath);

        VOOSMPType.VO_OSMP_PLAYER_ENGINE vo_engine_hls = VOOSMPType.VO_OSMP_PLAYER_ENGINE.VO_OSMP_VOME2_PLAYER;

        Log.i("SamplePlayer", "Creating init object");
        VOOSMPInitParam initParam = new VOOSMPInitParam();
        // Set library path and application context for player
        initParam.setContext(mContext.getApplicationContext());
        initParam.setLibraryPath(sopath);

        Log.i("SamplePlayer", "Calling init() on player");
        VOOSMPType.VO_OSMP_RETURN_CODE ret = m_sdkPlayer.init(vo_engine_hls, initParam);
        Log.i(TAG, String.format("init() completed with code (name: %s) (value: %d)", ret.name(), ret.getValue()));
        if (ret == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.d(TAG, "MediaPlayer is initialized.");
            setupParameters();
        } else {
            Log.i(TAG, "Error on init() " + ret.getValue());
            onError(ret.getValue(), 0, -1);
        }
    }

    /**
     * Gives the SDK the CAS server string for encrypted content and an empty string otherwise.
     */
    public void initDRM(boolean isDrmMediaFile) {
        VOOSMPVerificationInfo veriInfo = new VOOSMPVerificationInfo();
        veriInfo.setDataFlag(1);
        if (isDrmMediaFile) {
            veriInfo.setVerificationString(ItvEdgeManager.CAS_SERVER);
        } else {
            veriInfo.setVerificationString("");
        }
        m_sdkPlayer.setDRMVerificationInfo(veriInfo);
    }

    /**
     * Configures the SDK in a fixed order. The event listener, DRM library, DRM file path, license
     * content and optional pre-agreed license each return early on failure, which skips buffering
     * times, languages and the redirect setting. Only a failed capability file is logged and
     * ignored.
     */
    private void setupParameters() {
        ItvLog.i(TAG, "setting up parameters");
        int width = LayoutUtils.getMetrics().widthPixels;
        int height = LayoutUtils.getMetrics().heightPixels;
        VOOSMPType.VO_OSMP_RETURN_CODE ret = m_sdkPlayer.setOnEventListener(m_listenerEvent);
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "setOnEventListener() failed with code " + ret);
            return;
        }
        String capPath = CommonFunc.getUserPath(mContext) + "/cap.xml";
        ret = m_sdkPlayer.setDeviceCapabilityByFile(capPath);
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "Ignoring setDeviceCapabilityByFile() failed with code " + ret);
        }
        ret = m_sdkPlayer.setDRMLibrary(CasIdProvider.getDRMLibraryName(), CasIdProvider.getDRMLibraryAPIName());
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, String.format(Locale.US, "setDRMLibrary(%s, %s) failed with code %s",
                    CasIdProvider.getDRMLibraryName(), CasIdProvider.getDRMLibraryAPIName(), ret));
            return;
        }
        ret = m_sdkPlayer.setDRMFilePath(CommonFunc.getUserPath(mContext));
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, String.format(Locale.US, "setDRMFilePath(%s) failed with code %s", CommonFunc.getUserPath(mContext), ret));
            return;
        }

        // One read call fills the 32 KiB buffer and the byte count is only logged.
        // setLicenseContent always receives the whole buffer, also after a read error.
        InputStream fin = null;
        byte[] buffer = new byte[32 * 1024];
        try {
            fin = mContext.getAssets().open("voVidDec.dat");
            int bytes = fin.read(buffer);
            ItvLog.d(TAG, "license file size: " + bytes);
        } catch (IOException e1) {
            ItvLog.d(TAG, "Error reading voVidDec.dat file", e1);
        } finally {
            try {
                if (fin != null) {
                    fin.close();
                }
            } catch (Exception e) {
                ItvLog.d(TAG, "Error closing voVidDec.dat file", e);
            }
        }
        ret = m_sdkPlayer.setLicenseContent(buffer);
        if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
            ItvLog.e(TAG, "setLicenseContent() failed with code " + ret);
            return;
        }
        if (mSetPreagreedLicense) {
            // Concatenates the trimmed text that getLicenseKey reads from two raw resources.
            String preAgreedLicense = getLicenseKey(R.drawable.mse_pull_64_64) + getLicenseKey(R.drawable.mse_pull_32_32);
            ret = m_sdkPlayer.setPreAgreedLicense(preAgreedLicense);
            if (ret != VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                ItvLog.e(TAG, String.format(Locale.US, "setPreAgreedLicense() failed with code %s", ret));
                return;
            }
        }
        // Each buffering value is applied only when its resource is above 0, so 0 leaves the SDK
        // default.
        int initialBuffering = mContext.getResources().getInteger(R.integer.initial_buffering);
        if (initialBuffering > 0) {
            m_sdkPlayer.setInitialBufferingTime(initialBuffering);
        }
        int playbackBuffering = mContext.getResources().getInteger(R.integer.playback_buffering);
        if (playbackBuffering > 0) {
            m_sdkPlayer.setPlaybackBufferingTime(playbackBuffering);
        }
        int maxBuffering = mContext.getResources().getInteger(R.integer.max_buffering);
        if (maxBuffering > 0) {
            m_sdkPlayer.setMaxBufferingTime(maxBuffering);
        }
        // Null preference arrays are skipped; the SDK then keeps its own language choice.
        String[] preferredAudioLanguage = sessionDataManager.getPreferredAudio();
        String[] preferredSubtitleLanguage = sessionDataManager.getPreferredSubtitles();
        if (preferredAudioLanguage != null) {
            m_sdkPlayer.setPreferredAudioLanguage(preferredAudioLanguage);
        }
        if (preferredSubtitleLanguage != null) {
            m_sdkPlayer.setPreferredSubtitleLanguage(preferredSubtitleLanguage);
        }

        m_sdkPlayer.addConfiguration(HTTP302REDIRECT_CONFIG_STRING);
    }

    /**
     * Null until the first surface callback creates the SDK player, and again after destroyPlayer.
     */
    @Nullable
    public String getPlayerVersion() {
        if (m_sdkPlayer == null) {
            return null;
        } else {
            return m_sdkPlayer.getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_SDK);
        }
    }

    @Nullable
    public String getDrmVersion() {
        if (m_sdkPlayer == null) {
            return null;
        } else {
            return m_sdkPlayer.getVersion(VOOSMPType.VO_OSMP_MODULE_TYPE.VO_OSMP_MODULE_TYPE_DRM_VENDOR_A);
        }
    }

    private void setPlayerView(SurfaceView view) {
        if (m_sdkPlayer != null) {
            m_sdkPlayer.setView(view);
        }
    }

    /**
     * Stops playback with notification, then picks a recovery. For errorCode 99990, which the
     * listener sends on codec-not-supported, it switches the session to the software decoder and
     * restarts the same item, but only if software decoding is off and the decoder preference
     * setting is disabled. The runnable then sees the decoder mismatch and rebuilds the SDK
     * player. Any other error sets the recreate flag and is reported to the listener.
     */
    public void onError(int what, int extra, int errorCode) {
        ItvLog.e(TAG, "Error message, what is " + what + " extra is " + extra);
        stopVideo(false, true);

        if (errorCode == 99990 && !ItvSession.getInstance().isSoftwareDecoderEnabled() && !enableDecoderPreferenceSetting) {
            ItvSession.getInstance().setSoftwareDecoderEnabled(true, true);
            initItvObject(getPlaybackCopy());
        } else if (mListener != null) {
            isLastErrorRequiringRecreationOfPlayer = ERRORS_REQUIRING_RECREATE_ON_PLAYER.contains(errorCode);
            mListener.onError(pullPlayable(), mMode, errorCode);
        }
    }

    /**
     * Stops and closes the SDK player but keeps the instance, which the next start reuses unless
     * it must be recreated. notify calls PlayerManager.onStoppingPlayback. Without it, a
     * configured binge episode limit increments consecutiveContentCount. keepStream keeps the
     * tracking stream open. Exceptions are logged and the stop is still logged as done.
     */
    private void stopVideo(boolean keepStream, boolean notify) {
        m_bPaused = false;
        mIsRenderStarted = false;
        stopBookmarkTracking();
        if (m_sdkPlayer != null) {
            try {
                if (mBingeController != null) {
                    mBingeController.hide(false);
                }
                if (notify) {
                    mPlayerManager.onStoppingPlayback();
                } else if (sessionDataManager.getBingeAutoplayEpisodesCount() != -1) {
                    consecutiveContentCount++;
                }
                m_sdkPlayer.stop();
                m_sdkPlayer.close();
                uninitPlayer();
                if (!keepStream) {
                    TrackingDataManager.getInstance().releaseStream();
                }
            } catch (Exception e) {
                ItvLog.e(TAG, "Error stopping video", e);
            }
            ItvLog.d(TAG, "MediaPlayer stopped.");
        }
    }

    /**
     * Resets the per-playback subtitle state and clears the session's currently-playing item. The
     * SDK instance is left for destroyPlayer.
     */
    private void uninitPlayer() {
        if (m_sdkPlayer != null) {
            isPrefLanguageSelectionPassed = false;
            // toggle subtitles on and off to reset their state
            setSubsEnabled(true);
            setSubsEnabled(false);
            isSubsEnabled = false;

            sessionDataManager.getInfoProvider().setCurrentlyPlaying(null);
            try {
                uninitSurface();
            } catch (IllegalStateException e) {
                ItvLog.w(TAG, e.toString());
            }
            ItvLog.d(TAG, "MediaPlayer released.");
        }
    }

    /**
     * Frees the SDK instance and sets it to null, so the next surfaceCreated run calls initPlayer
     * for a fresh one.
     */
    @SuppressWarnings("SameParameterValue")
    private void destroyPlayer() {
        if (m_sdkPlayer != null) {
            ItvLog.d(TAG, "destroyPlayer()");
            m_sdkPlayer.destroy();
            m_sdkPlayer = null;
        }
    }

    /**
     * After this, mContext is null and every child of the parent is removed, including the binge
     * and details views added to it.
     */
    @Override
    public void cleanup() {
        destroyPlayer();
        if (mParent != null) {
            mParent.removeAllViews();
            mParent = null;
        }
        mContext = null;
    }

    @Override
    public void setFullScreenManager(PlayerManager manager) {
        mPlayerManager = manager;
    }

    /**
     * The listener is also handed to BingeController when one exists.
     */
    @Override
    public void setPlayerListener(PlayerListener listener) {
        mListener = listener;
        if (mBingeController != null) {
            mBingeController.setPlayer(this, listener);
        }
    }

    /**
     * Restarts the SDK, keeps the screen on, restarts bookmark and watched-status tracking and
     * shows the controller. It reports onStartPlayback whenever an item is current, even if no SDK
     * player exists.
     */
    @Override
    public void resume() {
        show();
        if (m_sdkPlayer != null) {
            m_sdkPlayer.start();
            relativeParent.setKeepScreenOn(true);
            m_bPaused = false;
            startBookmarkTracking();
            mController.startWatchedStatusTracking();
            showController();
        }
        ItvPlayableObject itvObject = pullPlayable();
        if (itvObject != null) {
            mListener.onStartPlayback(itvObject, mMode);
        }
    }

    /**
     * Returns a copy of the current item at the SDK position in seconds. When that reads 0 but the
     * tracker has a positive bookmark, the tracked value is used instead. The copy is marked with
     * stopPlayback, and currentlyPlayingObject itself is never changed.
     */
    @Nullable
    @Override
    public ItvPlayableObject pullPlayable() {
        if (currentlyPlayingObject != null) {
            ItvPlayableObject temp = new ItvPlayableObject(currentlyPlayingObject);
            temp.setPosition(getPosition());
            if (temp.getPosition() == 0 && mTrackingHandler.getBookmarkPosition() > 0) {
                temp.setPosition(mTrackingHandler.getBookmarkPosition());
            }
            temp.stopPlayback();
            return temp;
        } else {
            return null;
        }
    }

    @Override
    public boolean setItvObject(Playable playable) {
        return setItvObject(playable, true);
    }

    /**
     * Returns false when the base class rejects the item. Otherwise any current item is stopped
     * with keepItvObject true, which avoids a nested setItvObject(null) and keeps the tracking
     * stream. resetConsecutiveCount decides whether PlayerManager is notified or the binge count
     * grows. The new item is then started.
     */
    @Override
    public boolean setItvObject(Playable playable, boolean resetConsecutiveCount) {
        if (!super.setItvObject(playable, resetConsecutiveCount)) {
            return false;
        }
        isBingeAlreadyShown = false;
        ItvPlayableObject playableObject = pullPlayable();
        if (mListener != null && playableObject != null) {
            stop(playableObject, null, false, true, resetConsecutiveCount, false);
        }
        return initItvObject(playable);
    }

    /**
     * Prepares a start without opening anything. It resolves the URL (null when there is no
     * resource), sets mMode from the item type, and adjusts the start offset for running
     * recordings and programs. Item types not listed leave mMode unchanged.
     */
    private boolean initItvObject(Playable playable) {
        PlayableResource video = playable.getDefaultPlayableResource();
        m_strVideoPath = video != null ? video.getPlaybackUrl() : null;
        m_bPaused = false;
        ItvLog.p(TAG, m_strVideoPath);
        ItvLog.d(TAG, "setItvObject() content is encrypted " + (video != null ? video.isEncrypted() : "resource is null"));

        hideMseScroller();
        m_nInitPos = playable.getPosition();
        switch (playable.getType()) {
            case ASSET:
                mMode = PlayMode.VOD;
                break;
            case TV_CHANNEL:
                mMode = PlayMode.LIVE;
                break;
            case RECORDING:
                TvProgram recording = (TvProgram) playable;
                if (recording.isCurrentlyRunning()) {
                    long start = recording.getStartDateTime();
                    // Subtracts the seconds elapsed since the program started. Example: position 0
                    // and a start 600 s ago give m_nInitPos = -600, so the curtain stays down and
                    // the render-start seek uses the item's stored position.
                    m_nInitPos -= (System.currentTimeMillis() - start) / 1000;
                }
                mMode = PlayMode.RECORDING;
                break;
            case TV_SCHEDULE:

                TvProgram program = (TvProgram) playable;

                // A running scheduled program becomes RESTART_TV with the same offset adjustment;
                // one that is not running becomes CUTV and keeps its position.
                if (program.isCurrentlyRunning()) {
                    long start = program.getStartDateTime();
                    m_nInitPos -= (System.currentTimeMillis() - start) / 1000;
                    mMode = PlayMode.RESTART_TV;
                } else {
                    mMode = PlayMode.CUTV;
                }
                break;

            case TRAILER:
                mMode = PlayMode.TRAILER;
                break;
        }
        ItvLog.d(TAG, "Starting " + m_strVideoPath + " from " + m_nInitPos);
        show();
        playableRequested = playable;

        // The actual open happens later on the UI thread through the surfaceCreated runnable. An
        // IllegalStateException from the surface is only logged, and the method still returns
        // true.
        mStartRequested = true;
        try {
            setupSurface();
        } catch (IllegalStateException e) {
            ItvLog.w(TAG, e.toString());
        }
        return true;
    }

    /**
     * For a program this is its start time in epoch milliseconds plus the position. Example: start
     * S and position 90 s give S + 90,000. Live channels return the current time, and anything
     * else returns the raw getPosition value.
     */
    public long getCurrentPlaybackTimeMillis() {
        Playable current = getPlaybackCopy();
        if (current instanceof TvProgram) {
            return ((TvProgram) current).getStartDateTime() + getPosition() * 1000L;
        } else if (current instanceof TvChannel) {
            return System.currentTimeMillis();
        } else if (current != null && current.getType() == ItvObjectType.TV_CHANNEL) {
            return System.currentTimeMillis();
        } else {
            return getPosition();
        }
    }

    /**
     * stop(false) clears isInPausedState, so the earlier paused state is written back afterwards.
     * pauseOnRender can then pause again once playback is restarted and renders.
     */
    public void stopForGoingInBackground() {
        boolean wasPaused = isPaused();
        stop(false);
        isInPausedState = wasPaused;
    }

    /**
     * Full stop: clears the item, keeps nothing, and notifies PlayerManager because
     * eraseConsecutiveCount is true.
     */
    @Override
    public void stop(boolean finished) {
        stop(pullPlayable(), getPlaybackCopy(), finished, false, true, false);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    @Override
    public boolean isPaused() {
        return m_sdkPlayer != null && m_bPaused;
    }

    private boolean isStopped() {
        return m_svMain == null;
    }

    /**
     * Only seekable modes are paused, so LIVE keeps playing under the overlay. The previous paused
     * state is remembered so that hiding the overlay does not resume something the user had
     * paused.
     */
    public void pauseOnOverlayViewShown() {
        if (isSeekable()) {
            isInPausedState = isPaused();
            mController.pause();
        }
    }

    public void resumeOnOverlayViewHidden() {
        if (!isInPausedState) {
            mController.resume();
        }
        isInPausedState = false;
    }

    /**
     * Returns at once if already paused. It bookmarks and reports onPause before pausing the SDK,
     * and the SDK is paused only when CasIdProvider says it is playing. m_bPaused is set only on
     * success, so a failed pause can be tried again.
     */
    @Override
    public void pause() {
        if (m_bPaused) {
            return;
        }
        mController.stopWatchedStatusTracking();
        ItvPlayableObject playable = pullPlayable();
        if (playable != null && currentlyPlayingObject != null && mListener != null) {
            setBookmark(playable, currentlyPlayingObject);
            relativeParent.setKeepScreenOn(false);
            mListener.onPause(playable, mMode);
        }

        if (m_sdkPlayer != null && CasIdProvider.isPlayerPlaying(m_sdkPlayer)) {
            VOOSMPType.VO_OSMP_RETURN_CODE ret = m_sdkPlayer.pause();
            if (ret == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                m_bPaused = true;
            }
        }
        stopBookmarkTracking();
    }

    @Override
    public void hide() {
        relativeParent.setVisibility(View.GONE);
    }

    @Override
    public void hideController() {
        mController.hide();
        hideMseScroller();
    }

    @Override
    public void showController() {
        if ((mBingeController != null && mBingeController.isShown()) || mController.isShown()) {
            mController.resumeTimeUpdate();
        } else {
            mController.show();
            hideMseScroller();
        }
    }

    @Override
    public void start() {
        resume();
    }

    @Override
    public void show() {
        relativeParent.setVisibility(View.VISIBLE);
    }

    @Override
    public void stop() {
        stop(false);
    }

    /**
     * Bookmarks only ASSET, RECORDING and TV_SCHEDULE items. It is skipped while isInPausedState
     * is set, and when the surface was never set up unless the position is positive. PlayerManager
     * receives current's previous position, and then current takes the new one.
     */
    private void setBookmark(Playable playable, Playable current) {
        if (playable != null && current != null && !isInPausedState && (!isStopped() || playable.getPosition() > 0)) {
            switch (current.getType()) {
                case ASSET:
                case RECORDING:
                case TV_SCHEDULE:
                    mPlayerManager.setBookmark(playable, current.getPosition());
                    current.setPosition(playable.getPosition());
                    break;
            }
        }
    }

    /**
     * The order matters. Duration is read while the SDK is still open, setBookmark runs before
     * currentlyPlayingObject is cleared, and onStop reaches the listener before stopVideo closes
     * the SDK. Removing message 0 cancels the MSG_PLAY_TIME loop. stopVideo gets keepItvObject as
     * keepStream and eraseConsecutiveCount as notify. Example: a 5,400,000 ms duration is reported
     * as 5400 seconds.
     */
    void stop(PlayableCopy playable, CommonInfo currentItem, final boolean finished, final boolean keepItvObject, boolean eraseConsecutiveCount, boolean bookmarkSet) {
        long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(getDuration());
        mController.stopWatchedStatusTracking();
        isInPausedState = false;
        mTrackingHandler.removeMessages(0);
        setBookmark(playable, currentlyPlayingObject);
        hideController();
        currentlyPlayingObject = null;
        if (!keepItvObject) {
            setItvObject(null);
        }
        hide();
        if (mListener != null && playable != null) {
            if (currentItem == null) {
                currentItem = playable;
            }
            mListener.onStop(playable, currentItem, mMode, finished, keepItvObject, bookmarkSet, (int) durationSeconds);
        }
        if (m_sdkPlayer != null) {
            stopVideo(keepItvObject, eraseConsecutiveCount);
        }
    }

    @Override
    public TrackingDataManager.TrackingInfoProvider getTrackingProvider() {
        return mProvider;
    }

    @Override
    public void goFullScreen(boolean full) throws InstantiationException {
        mController.hideStreamSelection();
        if (full) {
            mController.goFullScreen();
        } else {
            mController.restoreSize();
            hideMseScroller();
        }
    }

    /**
     * Every mode except LIVE is seekable; this also controls overlay pausing and the seek bar row.
     */
    @Override
    public boolean isSeekable() {
        return mMode != PlayMode.LIVE;
    }

    /**
     * True while a start is pending, or while an SDK player exists and either a playback copy or a
     * current item is known.
     */
    @Override
    public boolean isActive() {
        return mStartRequested || (m_sdkPlayer != null && (getPlaybackCopy() != null || currentlyPlayingObject != null));
    }

    RelativeLayout getParent() {
        return mParent;
    }

    PlayerManager getPlayerManager() {
        return mPlayerManager;
    }

    /**
     * Jumps forward 30 s, capped at the duration. Example: position 100 s and duration 110,000 ms
     * give min(130,000, 110,000) = 110,000.
     */
    @Override
    public void ff() {
        if (m_sdkPlayer != null) {
            goTo(Math.min(getPosition() * 1000 + TRICKPLAY_INTERVAL, getDuration()));
        }
    }

    /**
     * Jumps back 30 s, floored at 0. Example: position 20 s gives max(-10,000, 0) = 0.
     */
    @Override
    public void rew() {
        if (m_sdkPlayer != null) {
            goTo(Math.max(getPosition() * 1000 - TRICKPLAY_INTERVAL, 0));
        }
    }

    /**
     * Length in milliseconds of the seekable window, max minus min position. When that is not
     * positive it falls back to the SDK duration, and it returns 0 without an SDK player.
     */
    int getDuration() {
        if (m_sdkPlayer != null) {
            long min = m_sdkPlayer.getMinPosition();
            long max = m_sdkPlayer.getMaxPosition();
            int duration = (int) (max - min);
            if (duration <= 0) {
                duration = (int) m_sdkPlayer.getDuration();
            }
            return duration;
        } else {
            return 0;
        }
    }

    /**
     * Seconds from the window's minimum position, so positions stay relative when the window start
     * moves. Example: SDK position 125,500 ms with minimum 5,000 ms gives 120.
     */
    @Override
    public int getPosition() {
        int position = 0;
        if (m_sdkPlayer != null) {
            long pos = m_sdkPlayer.getPosition();
            long start = m_sdkPlayer.getMinPosition();
            position = (int) ((pos - start) / 1000);
            ItvLog.d(TAG, "reported position " + position);
        }
        ItvLog.d(TAG, "position " + position);
        return position;
    }

    void goTo(final int time) {
        goTo(time, false);
    }

    /**
     * Seeks to a window-relative time in milliseconds, but only when the current item allows
     * trickplay. silent skips the onSeek report. Time updates stop until the seek completes.
     * Example: current 60 s and target 90,000 ms give forward true and a difference of 30 seconds.
     */
    private void goTo(final int time, boolean silent) {
        ItvLog.d(TAG, "go to " + time);
        if (m_sdkPlayer != null && currentlyPlayingObject != null) {
            if (currentlyPlayingObject.isTrickplayAllowed()) {
                PlayableCopy current = pullPlayable();
                if (current != null) {
                    int time1 = current.getPosition() * 1000;
                    boolean forward = time1 < time;
                    int difference = Math.abs(time1 - time) / 1000;
                    ItvLog.d(TAG, "seek difference " + difference + " forward " + forward);
                    ItvLog.d(TAG, "seeking to " + time);
                    int min = (int) m_sdkPlayer.getMinPosition();

                    // The SDK works in absolute positions, so the window minimum is added back.
                    m_sdkPlayer.setPosition(min + time);
                    if (!silent) {
                        current.setPosition(time / 1000);
                        mListener.onSeek(current, mMode, forward, difference);
                    }
                    mController.stopTimeUpdate();
                }
            }
        }
    }

    /**
     * Set on VIDEO_RENDER_START and cleared by stopVideo; the touch listener ignores input while
     * it is false.
     */
    private boolean mIsRenderStarted;

    private void initBufferingView() {
        mBufferingView = (ProgressBar) relativeParent.findViewById(R.id.buffering_view);
        curtain = relativeParent.findViewById(R.id.curtain);
    }

    private void showBuffering() {
        mBufferingView.setVisibility(View.VISIBLE);
    }

    private void hideBuffering() {
        mBufferingView.setVisibility(View.GONE);
    }

    /**
     * Reveals the video and starts bookmark tracking. Called on seek completion, on render start
     * when the start offset is not negative, and when an open fails.
     */
    private void curtainUp() {
        curtain.setVisibility(View.INVISIBLE);
        startBookmarkTracking();
    }

    /**
     * Restarts the position loop from the SDK's current position, but only while playback is
     * active and not paused.
     */
    private void startBookmarkTracking() {
        mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
        if (isActive() && !isPaused()) {
            mTrackingHandler.setBookmarkPosition(getPosition());
            mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_TRACK_POSITION, TrackingHandler.TICK_PERIOD);
        }
    }

    private void stopBookmarkTracking() {
        mTrackingHandler.removeMessages(TrackingHandler.MSG_TRACK_POSITION);
    }

    private void curtainDown() {
        curtain.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on the thread whose Looper was current when it was built. It drives two
     * self-rescheduling loops: MSG_PLAY_TIME adds 5 seconds of play time per tick, and
     * MSG_TRACK_POSITION advances the estimated bookmark by 5 seconds per tick without asking the
     * SDK.
     */
    private static class TrackingHandler extends Handler {

        static final int TICK_PERIOD = 5000;
        static final int TICK_SECONDS = TICK_PERIOD / 1000;
        static final int MSG_PLAY_TIME = 0;
        static final int MSG_TRACK_POSITION = 1;
        private final TrackingDataManager.TrackingInfoProvider mProvider;
        private int bookmarkPosition = 0;

        private TrackingHandler(TrackingDataManager.TrackingInfoProvider provider) {
            mProvider = provider;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_TIME:
                    mProvider.addPlayTime(TICK_SECONDS);
                    sendEmptyMessageDelayed(MSG_PLAY_TIME, TICK_PERIOD);
                    break;

                case MSG_TRACK_POSITION:
                    // Example: seeded at 300 s, the estimate reads 315 after three ticks unless
                    // startBookmarkTracking reseeds it.
                    setBookmarkPosition(bookmarkPosition + TICK_SECONDS);
                    sendEmptyMessageDelayed(MSG_TRACK_POSITION, TICK_PERIOD);
                    break;
            }
        }

        public int getBookmarkPosition() {
            return bookmarkPosition;
        }

        public void setBookmarkPosition(int bookmarkPosition) {
            ItvLog.v(TAG, "bookmark position updated to:  " + bookmarkPosition);
            this.bookmarkPosition = bookmarkPosition;
        }
    }

    /**
     * surfaceChanged tells the SDK the resize is finished. surfaceCreated posts the start runnable
     * only on the change from not created to created. surfaceDestroyed detaches the SDK from the
     * view.
     */
    private final SurfaceHolder.Callback m_cbSurfaceHolder = new SurfaceHolder.Callback() {

        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (m_sdkPlayer != null) {
                ItvLog.d(TAG, "surface changed to " + width + ":" + height);
                m_sdkPlayer.setSurfaceChangeFinished();
                m_svMain.requestLayout();
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            ItvLog.i(TAG, "Surface Created");
            if (!mSurfaceCreated) {
                relativeParent.post(surfaceCreated);
            }
            mSurfaceCreated = true;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            ItvLog.d(TAG, "Surface Destroyed");
            mSurfaceCreated = false;
            setPlayerView(null);
        }
    };

    /**
     * Runs on the UI thread and acts only when a request is pending. It builds and publishes the
     * current item, recreates the SDK player after an error in the recreate set or a decoder mode
     * change, creates the player if needed, attaches the surface, and opens the URL. Clearing the
     * request at the end makes repeated posts harmless.
     */
    private final Runnable surfaceCreated = new Runnable() {
        @Override
        public void run() {
            if (playableRequested != null) {
                relativeParent.setKeepScreenOn(true);
                currentlyPlayingObject = new ItvPlayableObject(playableRequested);
                currentlyPlayingObject.startPlayback();
                sessionDataManager.getInfoProvider().setCurrentlyPlaying(currentlyPlayingObject);
                mController.invalidate();

                if (isLastErrorRequiringRecreationOfPlayer
                        || lastPlaybackUsedSWDecoder != ItvSession.getInstance().isSoftwareDecoderEnabled()) {
                    isLastErrorRequiringRecreationOfPlayer = false;
                    destroyPlayer();
                    lastPlaybackUsedSWDecoder = ItvSession.getInstance().isSoftwareDecoderEnabled();
                }

                if (m_sdkPlayer == null) {
                    initPlayer();
                }

                setPlayerView(m_svMain);

                playVideo(m_strVideoPath);
                mStartRequested = false;
                playableRequested = null;
            }
        }
    };

    @NonNull
    private Track[] getAudioTracks() {
        // Math.max keeps a negative SDK count from sizing the array.
        int streamCount = Math.max(0, m_sdkPlayer != null ? m_sdkPlayer.getAudioCount() : 0);
        Track[] tracks = new Track[streamCount];
        for (int i = 0; i < streamCount; i++) {
            VOCommonPlayerAssetSelection.VOOSMPAssetProperty property = m_sdkPlayer.getAudioProperty(i);
            // Uses the value at property index 1 when properties exist; otherwise the audio label
            // followed by the 1-based index.
            String result = property.getPropertyCount() == 0 ? mContext.getString(R.string.audio) + Integer.toString(i + 1) : (String) property.getValue(1);
            tracks[i] = new Track(result, -1, (byte) -1);
        }
        return tracks;
    }

    /**
     * Finds the first track whose label matches ignoring case, switches the SDK only when that
     * differs from the playing audio index, and always closes the stream selector.
     */
    void setAudioStream(Track audio) {
        if (m_sdkPlayer != null) {
            VOCommonPlayerAssetSelection.VOOSMPAssetIndex index = m_sdkPlayer.getPlayingAsset();
            int newAudioIndex = getAudioIndex(audio);
            if (index.getAudioIndex() != newAudioIndex) {
                m_sdkPlayer.selectAudio(newAudioIndex);
                m_sdkPlayer.commitSelection();
            }
            mController.hideStreamSelection();
        }
    }

    private int getAudioIndex(final Track audio) {
        return Arrays.asList(getAudioTracks()).indexOf(audio);
    }

    /**
     * The audio choice is offered only when there are at least two tracks, with the playing audio
     * index as the selection.
     */
    void setAudioStreamsInController() {
        if (m_sdkPlayer != null) {
            VOCommonPlayerAssetSelection.VOOSMPAssetIndex index = m_sdkPlayer.getPlayingAsset();
            if (index != null) {
                Track[] tracks = getAudioTracks();

                if (tracks.length > 1) {
                    int audioIndex = index.getAudioIndex();
                    mController.addStreams(isSubsEnabled, R.string.audio, 2, audioIndex, tracks);
                }
            }
        }
    }

    /**
     * Label for SDK subtitle i: the value at property index 1, or the subtitles label with the
     * 1-based index.
     */
    private String getTextTrackKey(int i) {
        String key = null;
        if (m_sdkPlayer != null) {
            VOCommonPlayerAssetSelection.VOOSMPAssetProperty property = m_sdkPlayer.getSubtitleProperty(i);
            key = property.getPropertyCount() == 0 ? mContext.getString(R.string.subtitles) + Integer.toString(i + 1) : (String) property.getValue(1);
        }
        return key;
    }

    /**
     * Label for SDK audio i, read the same way as in getAudioTracks, with the fallback label
     * followed by index i.
     */
    private String getAudioKey(int i) {
        String key = null;
        if (m_sdkPlayer != null) {
            VOCommonPlayerAssetSelection.VOOSMPAssetProperty property = m_sdkPlayer.getAudioProperty(i);
            key = property.getPropertyCount() == 0 ? mContext.getString(R.string.audio) + Integer.toString(i) : (String) property.getValue(1);
        }
        return key;
    }

    /**
     * Returns Off at position 0 and SDK subtitle i at position i + 1. The array is empty when
     * there is no SDK player or no subtitles, so Off is never offered alone.
     */
    @NonNull
    private Track[] getTextTracks() {
        if (m_sdkPlayer != null) {
            int count = m_sdkPlayer.getSubtitleCount();
            if (count <= 0) {
                return new Track[0];
            }

            Track result[] = new Track[count + 1];
            result[0] = new Track(mContext.getString(R.string.off), R.string.off, (byte) 0);
            for (int i = 0; i < count; i++) {
                String subtitleResult = getTextTrackKey(i);
                result[i + 1] = new Track(subtitleResult, -1, (byte) -1);
            }
            return result;
        } else {
            return new Track[0];
        }
    }

    void setSubtitleStreamsInController() {
        if (m_sdkPlayer != null) {
            VOCommonPlayerAssetSelection.VOOSMPAssetIndex index = m_sdkPlayer.getPlayingAsset();
            if (index != null) {
                Track[] tracks = getTextTracks();
                if (tracks.length > 0) {
                    // Example: SDK subtitle index 2 is list position 3.
                    int subtitleIndex = index.getSubtitleIndex() + 1; //adding one since Off track
                    mController.addStreams(isSubsEnabled, R.string.subtitles, 0, subtitleIndex, tracks);
                }
            }
        }
    }

    /**
     * 0 means Off matched, and -1 means no match.
     */
    private int getTextTrackIndex(final Track subtitle) {
        return Arrays.asList(getTextTracks()).indexOf(subtitle);
    }

    /**
     * Needs a non-null SDK player; every caller checks first.
     */
    private void setSubsEnabled(boolean val) {
        ItvLog.d(TAG, "setSubsEnabled(): " + val);
        m_sdkPlayer.enableSubtitle(val);
        isSubsEnabled = val;
    }

    /**
     * A list position of 0 or below (Off or not found) turns subtitles off and saves CC as off.
     * Otherwise it subtracts one to get the SDK index, turns subtitles on, saves whether the track
     * is CC, and selects it only if another is playing. Example: position 2 selects SDK subtitle
     * 1.
     */
    void setSubtitlesStream(Track subtitle) {
        if (m_sdkPlayer != null) {
            int storedSubtitleIndex = getTextTrackIndex(subtitle);

            if (storedSubtitleIndex <= 0) {
                setSubsEnabled(false);
                saveCCEnabled(false);
            } else {
                storedSubtitleIndex--;
                setSubsEnabled(true);
                saveCCEnabled(isCC(subtitle));

                VOCommonPlayerAssetSelection.VOOSMPAssetIndex index = m_sdkPlayer.getPlayingAsset();
                int currentSubtitleIndex = index.getSubtitleIndex();

                if (currentSubtitleIndex != storedSubtitleIndex) {
                    m_sdkPlayer.selectSubtitle(storedSubtitleIndex);
                    m_sdkPlayer.commitSelection();
                }
            }
            mController.hideStreamSelection();
        }
    }

    private boolean isCC(final Track subtitle) {
        // Case-insensitive test for a label starting with "cc".
        return subtitle != null && subtitle.getLangCode() != null && subtitle.getLangCode().toLowerCase(Locale.US).startsWith("cc");
    }

    /**
     * Starts at 1 to skip the Off entry at position 0.
     */
    private boolean hasNonCC(final Track[] subtitles) {
        for (int i = 1; i < subtitles.length; i++) {
            if (!isCC(subtitles[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Assumes the context is a SharedMain.
     */
    private void addCastButton() {
        ((SharedMain) mContext).addCastButton(mToolbar.getMenu(), new ThemedMediaRouteDialogFactory(null, null));
    }

    public boolean isMseScrollerShown() {
        return mMseScroller != null && mMseScroller.isShown();
    }

    public void hideMseScroller() {
        if (isMseScrollerShown()) {
            mMseScroller.hide();
        }
    }

    /**
     * Shows the multiscreen bar only in fullscreen, hiding the controller first and listing
     * devices with PUSH capability. The list is empty when StbManager is not instantiated. An
     * InstantiationException skips the rest, including the exit bar.
     */
    public void showMseScroller() {
        try {
            if (mMseScroller != null && !mMseScroller.isShown() && mPlayerManager != null && mPlayerManager.isFullScreen()) {
                if (mController.isShown()) {
                    hideController();
                }
                ArrayList<ItvScreenDevice> devices;
                if (ItvFusionApp.isInstantiated(StbManager.class)) {
                    devices = ItvFusionApp.getInstance(StbManager.class).getDevicesWithCapability(ItvScreenDevice.ItvScreenCapability.PUSH);
                } else {
                    devices = new ArrayList<>();
                }
                mMseScroller.show(devices);
            }
            if (exitButtonLayout != null) {
                exitButtonLayout.setVisibility(View.VISIBLE);
            }
        } catch (InstantiationException ignored) {
            //if we don't have StbManager instantiated we will not show mMseScroller
        }
    }

    /**
     * Runs until one choice sticks. If CC was saved as enabled and any CC track exists, subtitles
     * are turned on. Otherwise, once an audio track is playing, subtitles turn on only when non-CC
     * tracks exist and the playing audio language differs from the first preferred audio language.
     * Example: preference "en" with audio "en-US" turns subtitles off, and audio "fr" turns them
     * on.
     */
    private void enablePreferredTextTrack() {
        Track[] textTracks = getTextTracks();
        if (textTracks.length == 0) {
            return;
        }
        String[] preferredLanguage = sessionDataManager.getPreferredAudio();

        Track[] audioTracks = getAudioTracks();
        VOCommonPlayerAssetSelection.VOOSMPAssetIndex assetIndex = m_sdkPlayer.getPlayingAsset();

        if (isCcEnabledSharedPreferences) {
            for (Track textTrack : textTracks) {
                if (isCC(textTrack)) {
                    setSubsEnabled(true);
                    isPrefLanguageSelectionPassed = true;
                    break;
                }
            }
        }

        if (!isPrefLanguageSelectionPassed && audioTracks.length > 0 && assetIndex != null && assetIndex.getAudioIndex() > -1) {
            isPrefLanguageSelectionPassed = true;
            if (hasNonCC(textTracks)) {
                setSubsEnabled(!isPreferredLanguageSelected(getAudioKey(assetIndex.getAudioIndex()), preferredLanguage));
            } else {
                setSubsEnabled(false);
            }
        }
    }

    /**
     * Compares only the part of the audio label before the first "-" with the first preferred
     * language through Locale. A null or empty preference list, or an empty preferred language,
     * gives false.
     */
    private static boolean isPreferredLanguageSelected(final String audioKey, final String[] preferredLanguages) {
        boolean result = false;
        if (preferredLanguages != null && preferredLanguages.length != 0) {
            String[] roughLang = audioKey.split("-");
            String lang = roughLang[0];
            Locale localeA = new Locale(preferredLanguages[0]);
            Locale localeB = new Locale(lang);
            result = (!localeA.getLanguage().isEmpty() && localeA.getLanguage().equals(localeB.getLanguage()));
        }
        return result;
    }

    /**
     * apply() writes the preference asynchronously, and the cached field updates at once.
     */
    private void saveCCEnabled(boolean val) {
        isCcEnabledSharedPreferences = val;
        mPrefs.edit().putBoolean(CC_ENABLED_KEY, val).apply();
    }

    /**
     * A null result from the stream helper becomes an empty string; otherwise the text is trimmed.
     */
    private String getLicenseKey(int resId) {
        String key = LayoutUtils.getFromStream(mContext, mContext.getResources().openRawResource(resId), 31);
        return key == null ? "" : key.trim();
    }

    /**
     * Created in onControllerSet only when not on a tablet and a toolbar exists; null otherwise,
     * and every use checks it.
     */
    private RelativeLayout exitButtonLayout;

    /**
     * Shared by the multiscreen bar's exit button and the exit bar; either hides the multiscreen
     * bar.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            hideMseScroller();
        }
    };

    /**
     * Receives SDK events and returns success for every one. Error events call onError with the
     * event id's value and pass nParam1 as errorCode, which is what the recreate set is matched
     * against.
     */
    private final VOCommonPlayerListener m_listenerEvent = new VOCommonPlayerListener() {

        private final String TAG = "HlsPlayer";

        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE onVOEvent(VO_OSMP_CB_EVENT_ID nID, int nParam1, int nParam2, Object obj) {
            String strEventDes = "onVOEvent";

            switch (nID) {
                case VO_OSMP_SRC_CB_DRM_NOT_SECURE:
                case VO_OSMP_CB_ERROR:
                case VO_OSMP_CB_LICENSE_FAIL:
                case VO_OSMP_SRC_CB_CONNECTION_FAIL:
                case VO_OSMP_SRC_CB_DOWNLOAD_FAIL:
                case VO_OSMP_SRC_CB_DRM_AV_OUT_FAIL:
                case VO_OSMP_SRC_CB_DRM_FAIL:
                case VO_OSMP_SRC_CB_PLAYLIST_PARSE_ERR:
                case VO_OSMP_SRC_CB_CONNECTION_REJECTED:
                case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_ERROR:
                    ItvLog.e(TAG, "Error " + nID.name());
                    onError(nID.getValue(), 0, nParam1);
                    break;

                // Adaptive-streaming info events are only logged.
                case VO_OSMP_SRC_CB_ADAPTIVE_STREAMING_INFO:
                    VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT eventId = VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT
                            .valueOf(nParam1);
                    switch (eventId) {
                        case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE:
                            ItvLog.v(TAG, "OnEvent " + "VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_BITRATE_CHANGE, param2 is " + nParam2);
                            break;
                        case VO_OSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE:
                            ItvLog.v(TAG, "OnEvent " + "VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, param2 is " + nParam2);

                            VO_OSMP_AVAILABLE_TRACK_TYPE typeId = VO_OSMP_AVAILABLE_TRACK_TYPE.valueOf(nParam2);
                            switch (typeId) {
                                case VO_OSMP_AVAILABLE_PUREAUDIO:
                                    ItvLog.v(TAG, "OnEvent " + "VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREAUDIO");
                                    break;
                                case VO_OSMP_AVAILABLE_PUREVIDEO:
                                    ItvLog.v(TAG, "OnEvent " + "VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_PUREVIDEO");
                                    break;
                                case VO_OSMP_AVAILABLE_AUDIOVIDEO:
                                    ItvLog.v(TAG, "OnEvent " + "VOOSMP_SRC_ADAPTIVE_STREAMING_INFO_EVENT_MEDIATYPE_CHANGE, VOOSMP_AVAILABLE_AUDIOVIDEO");
                                    break;
                            }
                            break;
                    }
                    break;

                // Position 0 is stored so the finished item resumes from the start. stop runs with
                // bookmarkSet=true before onFinish, which gets a copy at the end position.
                case VO_OSMP_CB_PLAY_COMPLETE:
                    if (currentlyPlayingObject != null) {
                        PlayableCopy playableCopy = pullPlayable();
                        PlayableCopy watched = pullPlayable();
                        playableCopy.setPosition(0);
                        stop(playableCopy, null, false, false, true, true);
                        if (mListener != null) {
                            mListener.onFinish(watched, mMode);
                        }
                    }
                    break;

                // Restarts the watched-status tracking paused by goTo and lifts the curtain.
                case VO_OSMP_CB_SEEK_COMPLETE:
                    ItvLog.d(TAG, "seek " + nParam1 + ":" + nParam2);
                    mController.startWatchedStatusTracking();
                    curtainUp();
                    break;


                case VO_OSMP_CB_VIDEO_SIZE_CHANGED:
                    onVideoSizeChanged(nParam1, nParam2);
                    break;

                // Enables touch handling. With a negative start offset, the seek to the item's
                // stored position is posted to the tracking handler, out of this callback, and
                // done silently before pauseOnRender. Otherwise the video is revealed at once.
                // Then it reports playback start, fills the audio and subtitle choices, and sets
                // the seek bar row.
                case VO_OSMP_CB_VIDEO_RENDER_START:
                    mIsRenderStarted = true;
                    if (m_svMain != null) {
                        ItvLog.i(TAG, "surface size " + m_svMain.getWidth() + "x" + m_svMain.getHeight());
                    }
                    if (m_nInitPos < 0) {
                        if (currentlyPlayingObject != null) {
                            mTrackingHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (currentlyPlayingObject != null) {
                                        goTo(currentlyPlayingObject.getPosition() * 1000, true);
                                        m_nInitPos = 0;
                                        pauseOnRender();
                                    }
                                }
                            }, 0);
                        }
                    } else {
                        mController.startWatchedStatusTracking();
                        curtainUp();
                        pauseOnRender();
                    }
                    ItvPlayableObject itvObject = pullPlayable();
                    if (mListener != null && itvObject != null) {
                        mListener.onStartPlayback(itvObject, mMode);
                    }
                    setAudioStreamsInController();
                    setSubtitleStreamsInController();
                    hideSeekBarRow();
                    break;

                // Retries the automatic subtitle choice on each of these events until one choice
                // is made.
                case VO_OSMP_CB_AUDIO_RENDER_START:
                case VO_OSMP_SRC_CB_PROGRAM_CHANGED:
                    if (m_sdkPlayer != null && !isPrefLanguageSelectionPassed) {
                        enablePreferredTextTrack();
                    }
                    break;

                // Clears the matching flag; the spinner hides only once audio and video have both
                // stopped buffering.
                case VO_OSMP_CB_AUDIO_STOP_BUFFER:
                case VO_OSMP_CB_VIDEO_STOP_BUFFER:
                    if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_STOP_BUFFER) {
                        mVideoBufferStart = false;
                    } else {
                        mAudioBufferStart = false;
                    }
                    if (!mAudioBufferStart && !mVideoBufferStart) {
                        hideBuffering();
                    }
                    break;

                case VO_OSMP_CB_AUDIO_START_BUFFER:
                case VO_OSMP_CB_VIDEO_START_BUFFER:
                    if (nID == VO_OSMP_CB_EVENT_ID.VO_OSMP_CB_VIDEO_START_BUFFER) {
                        mVideoBufferStart = true;
                    } else {
                        mAudioBufferStart = true;
                    }
                    showBuffering();
                    break;

                // Bitrate and download-recovery events are only logged.
                case VO_OSMP_SRC_CB_BA_HAPPENED:
                    strEventDes = "VOOSMP_SRC_CB_BA_Happened";
                    ItvLog.v(TAG, "OnEvent " + strEventDes + ", param is %d " + nParam1);
                    break;

                case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_WAITING_RECOVER:
                    strEventDes = "VOOSMP_SRC_CB_Download_Fail_Waiting_Recover";
                    ItvLog.v(TAG, "OnEvent " + strEventDes + ", param is %d " + nParam1);
                    break;

                case VO_OSMP_SRC_CB_DOWNLOAD_FAIL_RECOVER_SUCCESS:
                    strEventDes = "VOOSMP_SRC_CB_Download_Fail_Recover_Success";
                    ItvLog.v(TAG, "OnEvent " + strEventDes + ", param is %d " + nParam1);
                    break;

                // On success it counts a play, starts the play-time loop after 5 s, starts the
                // SDK, and applies the start offset. A positive offset is seeked in milliseconds
                // and reset, a negative one drops the curtain, and zero seeks to 0 only for CUTV.
                // On failure it lifts the curtain and reports the open code.
                case VO_OSMP_SRC_CB_OPEN_FINISHED:
                    strEventDes = "VOOSMP_SRC_CB_Open_Finished";
                    ItvLog.v(TAG, "OnEvent " + strEventDes + ", param is %d " + nParam1);
                    if (nParam1 == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE.getValue()) {
                        ItvLog.d(TAG, "MediaPlayer is opened async.");
                        mProvider.addPlayCount(1);
                        mTrackingHandler.removeMessages(TrackingHandler.MSG_PLAY_TIME);
                        mTrackingHandler.sendEmptyMessageDelayed(TrackingHandler.MSG_PLAY_TIME, 5000);
                        VOOSMPType.VO_OSMP_RETURN_CODE nRet = m_sdkPlayer.start();
                        if (nRet == VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE) {
                            ItvLog.d(TAG, "MediaPlayer run async");
                        } else {
                            onError(nRet.getValue(), 0, -1);
                        }
                        if (m_nInitPos > 0) {
                            m_sdkPlayer.setPosition(m_nInitPos * 1000L);
                            m_nInitPos = 0;
                        } else if (m_nInitPos < 0) {
                            curtainDown();
                        } else {
                            if (mMode == PlayMode.CUTV) {
                                m_sdkPlayer.setPosition(0);
                            }
                        }
                    } else {
                        curtainUp();
                        onError(nParam1, 0, -1);
                    }
                    break;

                // 99990 is the errorCode onError treats as the trigger for the software-decoder
                // fallback.
                case VO_OSMP_CB_CODEC_NOT_SUPPORT:
                    onError(nID.getValue(), 0, 99990);
                    break;

                default:
                    break;
            }
            return VOOSMPType.VO_OSMP_RETURN_CODE.VO_OSMP_ERR_NONE;
        }

        // Sync events are handled by CasIdProvider with this player and the current item.
        @Override
        public VOOSMPType.VO_OSMP_RETURN_CODE onVOSyncEvent(VO_OSMP_CB_SYNC_EVENT_ID nId, int param1, int param2, Object obj) {
            return CasIdProvider.onVOSyncEvent(HlsPlayer.this, nId, param1, param2, obj, currentlyPlayingObject);
        }
    };

    /**
     * Gestures are ignored when no SDK player exists or the multiscreen bar is showing. Up and
     * down are passed to the listener, a single tap toggles the controller, and a double tap
     * switches size only when half screen is supported. Long click, left and right do nothing.
     */
    private final OnPlayerGestureListener mGestureListener = new OnPlayerGestureListener() {

        @Override
        public void onGestureUp() {
            if (m_sdkPlayer != null && !isMseScrollerShown()) {
                if (mListener != null) {
                    mListener.onGesture(View.FOCUS_UP);
                }
            }
        }

        @Override
        public void onGestureDown() {
            if (m_sdkPlayer != null && !isMseScrollerShown()) {
                if (mListener != null) {
                    mListener.onGesture(View.FOCUS_DOWN);
                }
            }
        }

        @Override
        public void onSingleTap() {
            if (m_sdkPlayer != null && !isMseScrollerShown()) {
                if (mController.isShown()) {
                    hideController();
                } else {
                    showController();
                }
            }
        }

        @Override
        public void onDoubleTap() {
            if (m_sdkPlayer != null && !isMseScrollerShown() && mPlayerManager != null) {
                if (mPlayerManager.isHalfScreenSupported()) {
                    mController.switchSize();
                }
            }
        }

        @Override
        public void onLongClick() {
        }

        @Override
        public void onGestureLeft() {
        }

        @Override
        public void onGestureRight() {
        }
    };

    /**
     * -1 turns off either limit. Example: a limit of 3 episodes with consecutiveContentCount 3 is
     * idle, and so is a 7200 s limit when the last activity was more than 7,200,000 ms ago.
     */
    @Override
    public boolean isUserIdle() {
        int maxConsecutiveCount = sessionDataManager.getBingeAutoplayEpisodesCount();
        long maxIdleTime = sessionDataManager.getBingeAutoplayTimeLimitSeconds();

        boolean countExceeded = maxConsecutiveCount != -1 && consecutiveContentCount >= maxConsecutiveCount;
        boolean idleTimeExceeded = maxIdleTime != -1 && (lastUserActivityTime + TimeUnit.SECONDS.toMillis(maxIdleTime)) < System.currentTimeMillis();
        return countExceeded || idleTimeExceeded;

    }

    @Override
    public void setUserActive() {
        ItvLog.d(TAG, "setUserActive()");
        lastUserActivityTime = System.currentTimeMillis();
        consecutiveContentCount = 0;
    }

    /**
     * Passes VISIBLE for seekable modes and GONE for LIVE to the controller.
     */
    private void hideSeekBarRow() {
        int visibility = isSeekable() ? View.VISIBLE : View.GONE;
        mController.hideSeekBarRow(visibility);
    }

    @Override
    @SuppressWarnings("RedundantIfStatement")
    public boolean onBackPressed() {
        // Never consumes the back press.
        return false;
    }

    /**
     * Null when binge is disabled; otherwise a promise for the next item, built from the playback
     * copy and the parental lock state.
     */
    @Nullable
    Promise<BingeObject> getBingePromise() {
        return mBingeController != null ? mEdgeManager.createBingePromise(getPlaybackCopy(), mParentalManager.isLocked()) : null;
    }

    /**
     * Assumes the context is an Activity; after cleanup the context is null.
     */
    Activity getActivity() {
        return (Activity) mContext;
    }

    /**
     * An audio or subtitle choice. langCode holds the label from the SDK or a fallback. The Off
     * entry uses R.string.off with priority 0, and SDK tracks use -1 for both. Equality compares
     * only langCode ignoring case, which is how list positions are found.
     */
    public static class Track {
        private final String langCode;
        private final String languageName;
        private @StringRes
        int nameResId;
        private byte priority;

        public Track(String langCode, @StringRes int nameResId, byte priority) {
            this.langCode = langCode;
            // Labels starting with lowercase "cc" are shown as-is. Others go through Locale, where
            // a code such as "fr" becomes its display name in the default locale.
            if (langCode.startsWith("cc")) {
                languageName = langCode;
            } else {
                languageName = new Locale(langCode).getDisplayName();
            }
            this.nameResId = nameResId;
            this.priority = priority;
        }

        public String getLangCode() {
            return langCode;
        }

        @StringRes
        public int getName() {
            return nameResId;
        }

        public void setName(@StringRes int nameResId) {
            this.nameResId = nameResId;
        }

        public byte getPriority() {
            return priority;
        }

        public void setPriority(byte priority) {
            this.priority = priority;
        }

        @Override
        public boolean equals(Object anObject) {
            // An object of another class is never equal; otherwise only the labels are compared,
            // ignoring case.
            if (getClass() != anObject.getClass()) {
                return false;
            }
            return (langCode.equalsIgnoreCase(((Track) anObject).getLangCode()));
        }

        public String getLanguageName() {
            return languageName;
        }
    }

}
