/*
 * Builds an on-screen control bar for an HLS player, wires its buttons and seek bar to the player,
 * and attaches itself to the player's parent view. One Handler runs three message loops: code 0
 * hides the bar after a quiet period, code 1 refreshes duration and position every second while
 * shown, and code 2 polls the position to prefetch binge data and, once end credits start, show
 * the binge view and mark the item watched. Audio and subtitle popups are filled through
 * addStreams and report choices back through onItemSelectionChanged, and dismissing one asks the
 * player to resume. Size changes go through invalidate, which queues a pre-draw pass that fits
 * padding to the system insets and switches buttons between full and half screen. setHlsPlayer
 * must run before show, hide or any click, since those read the player.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.MinervaPlayer;
import com.vallenex.android.itvfusion.devices.shared.views.MediaStreamSelector;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.concurrent.TimeUnit;

/**
 * Listens to its own view tree and to both stream popups; onGlobalLayout is implemented with an
 * empty body.
 */
public class HlsMediaController implements ViewTreeObserver.OnPreDrawListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        MediaStreamSelector.OnItemSelectionChangedListener,
        PopupWindow.OnDismissListener {
    private static final String TAG = HlsMediaController.class.getSimpleName();

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(int visibility);
    }

    /**
     * Type codes shared by addStreams and onItemSelectionChanged; SUBTITLES and CLOSED_CAPTIONING
     * both go to the subtitles popup.
     */
    static final int SUBTITLES = 0;
    private static final int CLOSED_CAPTIONING = 1;
    static final int AUDIO = 2;

    /**
     * Lead time in seconds: binge data is prefetched once the position passes the end-credits
     * limit minus this value.
     */
    private static final long REQUEST_TIMEOUT_SEC = 60;

    private OnVisibilityChangeListener visibilityListener = null;

    private final LinearLayout mHlsMediaController;
    private LinearLayout seekBarRow;

    /**
     * Dispatches on the view's string tag, which the pause/resume button flips between "pause" and
     * "resume" so one view serves both actions.
     */
    private final View.OnClickListener controllerOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ItvLog.d(TAG, "clicked button " + v.getTag());
            // Player calls in this block can throw InstantiationException; it is logged as a
            // warning and the click ends without rescheduling auto-hide.
            try {
                if (v.getTag().equals("pause")) {
                    hideStreamSelection();
                    pause();
                } else if (v.getTag().equals("resume")) {
                    hideStreamSelection();
                    resume();
                } else if (v.getTag().equals("stop")) {
                    stop();
                } else if (v.getTag().equals("ff")) {
                    mHlsPlayer.ff();
                } else if (v.getTag().equals("rew")) {
                    mHlsPlayer.rew();
                } else if (v.getTag().equals("fullscreen")) {
                    // Without a player manager the click does nothing and the auto-hide timer
                    // keeps its old schedule.
                    if (mHlsPlayer.getPlayerManager() == null) {
                        return;
                    }
                    if (mHlsPlayer.getPlayerManager().isHalfScreenSupported()) {
                        mHlsPlayer.goFullScreen(!mHlsPlayer.getPlayerManager().isFullScreen());
                    } else {
                        stop();
                    }
                } else if (v.getTag().equals("subtitles")) {
                    if (subtitlesSelector != null) {
                        if (!subtitlesSelector.isDisplayed()) {
                            hideStreamSelection();

                            // Refreshes the popup's entries from the player and pauses playback
                            // before showing it; onDismiss later resumes.
                            mHlsPlayer.setSubtitleStreamsInController();
                            mHlsPlayer.pauseOnOverlayViewShown();

                            // Places the popup above the bar: x is the bar's right edge minus half
                            // the popup width, y is the bar's top minus the popup height; e.g.
                            // right 1920 and width 400 give x 1720.
                            subtitlesSelector.showAtLocation(v,
                                    Gravity.NO_GRAVITY,
                                    mHlsMediaController.getRight() - selectorWidth / 2,
                                    (int) mHlsMediaController.getY() - selectorHeight);
                            // Returning here, after removing code 0, keeps the bar from
                            // auto-hiding while the popup is open.
                            controllerHandler.removeMessages(0);

                            return;
                        } else {
                            hideStreamSelection();
                        }
                    }
                } else if (v.getTag().equals("audio")) {
                    if (audioSelector != null) {
                        if (!audioSelector.isDisplayed()) {
                            hideStreamSelection();

                            mHlsPlayer.setAudioStreamsInController();
                            mHlsPlayer.pauseOnOverlayViewShown();

                            audioSelector.showAtLocation(v,
                                    Gravity.NO_GRAVITY,
                                    mHlsMediaController.getRight() - selectorWidth / 2,
                                    (int) mHlsMediaController.getY() - selectorHeight);
                            controllerHandler.removeMessages(0);

                            return;
                        } else {
                            hideStreamSelection();
                        }
                    }
                } else if (v.getTag().equals("info")) {
                    mHlsPlayer.showMseScroller();
                }
                // Every other handled click restarts the five-second auto-hide countdown.
                controllerHandler.removeMessages(0);
                controllerHandler.sendEmptyMessageDelayed(0, 5000);
            } catch (InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        // Resets the pause/resume button to its play state, so the next press goes through resume.
        private void stop() {
            mHlsPlayer.stop(false);
            pauseResumeButton.setTag("resume");
            pauseResumeButton.setImageResource(R.drawable.player_control_play);
        }
    };

    /**
     * Set from the player in setHlsPlayer; the bar is added to it and brought to the front in
     * show.
     */
    private RelativeLayout parentView;

    private static final int SHOW_DELAY = 5000;
    private static final int UPDATE_TIME_DELAY = 1000;
    private static final int BINGE_VIEW_INDICATOR_DELAY = 1000;

    /**
     * Duration in milliseconds as the player reports it; it is the seek bar maximum and, in live
     * mode, the offset formatTime subtracts.
     */
    private int videoDuration;

    /**
     * True while the user drags the seek bar, so progress callbacks only update the time text
     * until the drag ends.
     */
    private boolean seekBarLocked;

    private final boolean isTablet;

    private final ImageView ffButton;
    private final ImageView pauseResumeButton;
    private final ImageView stopButton;
    private final ImageView fullscreenButton;
    private final ImageView audioButton;
    private final ImageView subtitlesButton;
    private final SeekBar seekBar;
    private final ImageView infoButton;

    private MediaStreamSelector audioSelector;
    private MediaStreamSelector subtitlesSelector;

    private final int selectorWidth;
    private final int selectorHeight;

    /**
     * Set by show and cleared by hide; resumeTimeUpdate restarts the code 1 loop only when this is
     * true.
     */
    private boolean shown;

    private HlsPlayer mHlsPlayer;

    /**
     * Keeps the binge prefetch to at most once per item; resetControls clears it.
     */
    private boolean isBingePrefetchStarted;
    private final boolean isBingeEnabled;
    /**
     * Null until prefetchBingeData runs, and null after it if the player offers no promise, in
     * which case showBinge does nothing.
     */
    private @Nullable Promise<BingeObject> mBingeDataPromise;

    public HlsMediaController(Context context) {
        isTablet = context.getResources().getBoolean(R.bool.tablet);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent; setHlsPlayer attaches it to the player's view.
        mHlsMediaController = (LinearLayout)inflater.inflate(R.layout.hls_media_controls, null);
        mHlsMediaController.setId(R.id.player_controls);

        seekBarRow = mHlsMediaController.findViewById(R.id.seek_bar_row);
        pauseResumeButton = mHlsMediaController.findViewById(R.id.hls_controls_pause_resume);
        stopButton = mHlsMediaController.findViewById(R.id.hls_controls_stop);
        // Rewind and fast-forward are hidden here and nothing in this class shows them again,
        // though their clicks are still wired.
        ImageView rewButton = mHlsMediaController.findViewById(R.id.hls_controls_rew);
        rewButton.setVisibility(View.GONE);
        ffButton = mHlsMediaController.findViewById(R.id.hls_controls_ff);
        ffButton.setVisibility(View.GONE);
        fullscreenButton = mHlsMediaController.findViewById(R.id.hls_controls_fullscreen);
        audioButton = mHlsMediaController.findViewById(R.id.hls_controls_audio);
        subtitlesButton = mHlsMediaController.findViewById(R.id.hls_controls_subtitles);
        seekBar = mHlsMediaController.findViewById(R.id.hls_controls_seek);

        infoButton = mHlsMediaController.findViewById(R.id.hls_controls_info);

        mHlsMediaController.setOnClickListener(controllerOnClickListener); // catch the rest of clicks
        pauseResumeButton.setOnClickListener(controllerOnClickListener);
        // The initial tag assumes playback is running; show and onPreDraw later resync it from the
        // player.
        pauseResumeButton.setTag("pause");

        selectorWidth = context.getResources().getDimensionPixelSize(R.dimen.stream_selector_width);
        selectorHeight = context.getResources().getDimensionPixelSize(R.dimen.stream_selector_height);

        // The audio and subtitles buttons may be absent from the layout, so their popups exist
        // only when the button does; later code checks them for null.
        if (audioButton != null) {
            audioButton.setOnClickListener(controllerOnClickListener);

            audioSelector = new MediaStreamSelector(context);
            audioSelector.setWidth(selectorWidth);
            audioSelector.setHeight(selectorHeight);
            audioSelector.setOnDismissListener(this);
            audioSelector.setOnItemSelectionChangedListener(this);
        }
        if (subtitlesButton != null) {
            subtitlesButton.setOnClickListener(controllerOnClickListener);

            subtitlesSelector = new MediaStreamSelector(context);
            subtitlesSelector.setWidth(selectorWidth);
            subtitlesSelector.setHeight(selectorHeight);
            subtitlesSelector.setOnDismissListener(this);
            subtitlesSelector.setOnItemSelectionChangedListener(this);
        }

        stopButton.setOnClickListener(controllerOnClickListener);
        rewButton.setOnClickListener(controllerOnClickListener);
        ffButton.setOnClickListener(controllerOnClickListener);
        fullscreenButton.setOnClickListener(controllerOnClickListener);
        seekBar.setOnSeekBarChangeListener(controllerSeekBarChangeListener);
        infoButton.setOnClickListener(controllerOnClickListener);

        isBingeEnabled = ItvSession.getInstance().getSessionData().isBingeEnabled();
        // The info button starts hidden on tablets; onPreDraw applies the same rule in full
        // screen.
        infoButton.setVisibility(isTablet ? View.GONE : View.VISIBLE);
    }

    /**
     * Must run before show, hide or any click, because those read mHlsPlayer and parentView. The
     * bar starts invisible and is pinned to the bottom of the parent.
     */
    void setHlsPlayer(HlsPlayer hlsPlayer) {
        seekBarLocked = false;
        mHlsPlayer = hlsPlayer;
        parentView = mHlsPlayer.getParent();
        mHlsMediaController.setVisibility(View.INVISIBLE);
        parentView.addView(mHlsMediaController, new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        // The cast relies on the parent being a RelativeLayout, as the parentView field type
        // declares.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHlsMediaController.getLayoutParams();
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mHlsMediaController.setLayoutParams(lp);
        hlsPlayer.onControllerSet(mHlsMediaController);
    }

    boolean isShown() {
        return shown;
    }

    /**
     * Defers padding and button updates to the next pre-draw pass, where onPreDraw does them.
     */
    void invalidate() {
        mHlsMediaController.getViewTreeObserver().addOnPreDrawListener(this);
    }

    /**
     * Starts code 1 at once for the time display and queues code 0 to hide after SHOW_DELAY;
     * pending hides are cleared first so only one countdown runs.
     */
    void show() {
        invalidate();
        syncPauseResumeButton();
        mHlsMediaController.setVisibility(View.VISIBLE);
        mHlsMediaController.bringToFront();
        parentView.bringChildToFront(mHlsMediaController);
        parentView.requestLayout();
        // Reads the duration before the first tick so the seek bar maximum is already set.
        getVideoDuration();
        if (mHlsPlayer.getPlayerManager() != null) {
            mHlsPlayer.getPlayerManager().showStatusBar();
        }
        controllerHandler.removeMessages(0);
        controllerHandler.sendEmptyMessage(1);
        controllerHandler.sendEmptyMessageDelayed(0, SHOW_DELAY);

        shown = true;
        notifyVisibilityListener();
    }

    /**
     * Postpones auto-hide by a fresh five seconds without touching the other loops.
     */
    void continueShowing() {
        controllerHandler.removeMessages(0);
        controllerHandler.sendEmptyMessageDelayed(0, SHOW_DELAY);
    }

    /**
     * streamCount is matched against the type constants, not used as a count, and other values are
     * ignored; type 1 streams go to the subtitles popup too.
     */
    void addStreams(boolean enabled, int language, int streamCount, int initSelected, HlsPlayer.Track... streams) {
        switch (streamCount) {
            case SUBTITLES:
            case CLOSED_CAPTIONING:
                if (subtitlesButton != null) {
                    subtitlesButton.setEnabled(true);
                    // Detaching the listener while adding keeps selection changes made by add from
                    // reaching onItemSelectionChanged and the player.
                    subtitlesSelector.setOnItemSelectionChangedListener(null);
                    subtitlesSelector.add(enabled, language, streamCount, initSelected, streams);
                    subtitlesSelector.setOnItemSelectionChangedListener(this);
                }
                break;
            case AUDIO:
                if (audioButton != null) {
                    audioButton.setEnabled(true);
                    audioSelector.setOnItemSelectionChangedListener(null);
                    audioSelector.add(enabled, language, streamCount, initSelected, streams);
                    audioSelector.setOnItemSelectionChangedListener(this);
                }
                break;
        }
    }

    /**
     * Readies the bar for a new item: popups are closed and emptied with their buttons disabled
     * until addStreams fills them, the seek row and time texts are shown, the button shows pause,
     * and binge prefetch may run again.
     */
    void resetControls() {
        if (subtitlesButton != null) {
            subtitlesButton.setEnabled(false);
            subtitlesSelector.dismiss();
            subtitlesSelector.clearAll();
        }

        if (audioButton != null) {
            audioButton.setEnabled(false);
            audioSelector.dismiss();
            audioSelector.clearAll();
        }

        hideSeekBarRow(View.VISIBLE);
        pauseResumeButton.setImageResource(R.drawable.player_control_pause);
        pauseResumeButton.setTag("pause");
        mHlsMediaController.findViewById(R.id.hls_controls_current_time).setVisibility(View.VISIBLE);
        mHlsMediaController.findViewById(R.id.hls_controls_duration).setVisibility(View.VISIBLE);
        isBingePrefetchStarted = false;
    }

    void hideStreamSelection() {
        if (audioSelector != null) {
            audioSelector.dismiss();
        }
        if (subtitlesSelector != null) {
            subtitlesSelector.dismiss();
        }
    }

    /**
     * Stops codes 0 and 1 but not code 2, so watched tracking keeps running while the bar is
     * hidden.
     */
    void hide() {
        controllerHandler.removeMessages(0);
        controllerHandler.removeMessages(1);

        hideStreamSelection();

        mHlsMediaController.setVisibility(View.GONE);

        // The status bar is hidden again only in full screen, while show reveals it in any size.
        if (mHlsPlayer.getPlayerManager() != null && mHlsPlayer.getPlayerManager().isFullScreen()) {
            mHlsPlayer.getPlayerManager().hideStatusBar();
        }

        shown = false;

        notifyVisibilityListener();
    }

    /**
     * invalidate runs before the null check, so the pre-draw pass is queued even when no manager
     * exists.
     */
    void goFullScreen() throws InstantiationException {
        invalidate();
        if (mHlsPlayer.getPlayerManager() == null) {
            return;
        }
        mHlsPlayer.getPlayerManager().goFullScreen();
    }

    /**
     * Returns true when the padding already equals the target insets and false after changing it,
     * so onPreDraw can wait for a pass with settled padding. Half screen targets zero padding;
     * full screen uses the window's system UI insets.
     */
    private boolean adjustPadding(boolean isFullScreen) {
        boolean isDone = false;

        Window window = ((Activity)mHlsMediaController.getContext()).getWindow();
        Rect insets;
        if (isFullScreen) {
            insets = UIUtils.getSystemUiInsets(window);
        } else {
            insets = new Rect(0, 0, 0, 0);
        }

        if (!new Rect(mHlsMediaController.getPaddingLeft(),
                     mHlsMediaController.getPaddingTop(),
                     mHlsMediaController.getPaddingRight(),
                     mHlsMediaController.getPaddingBottom())
                .equals(insets)) {
            mHlsMediaController.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        } else {
            isDone = true;
        }

        return isDone;
    }

    /**
     * Queues code 0 at once, so the bar hides immediately if playback is active and not paused.
     */
    void restoreSize() throws InstantiationException {
        invalidate();
        if (mHlsPlayer.getPlayerManager() == null) {
            return;
        }
        mHlsPlayer.getPlayerManager().restoreSize();
        controllerHandler.removeMessages(0);
        controllerHandler.sendEmptyMessage(0);
    }

    /**
     * Goes through the same click path as the fullscreen button, including its stop fallback.
     */
    public void switchSize() {
        fullscreenButton.performClick();
    }

    public void pause() {
        mHlsPlayer.pause();
        pauseResumeButton.setTag("resume");
        pauseResumeButton.setImageResource(R.drawable.player_control_play);
    }

    public void resume() {
        mHlsPlayer.start();
        pauseResumeButton.setTag("pause");
        pauseResumeButton.setImageResource(R.drawable.player_control_pause);
    }

    void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        visibilityListener = listener;
    }

    /**
     * Called on show and on every code 1 tick, so the duration text and seek bar maximum follow
     * the player.
     */
    private void getVideoDuration() {
        videoDuration = mHlsPlayer.getDuration();
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_duration)).setText(formatTime(videoDuration));
        seekBar.setMax(videoDuration);
    }

    /**
     * The position is multiplied by 1000 to match the millisecond scale of the seek bar maximum;
     * e.g. 90 s becomes progress 90000.
     */
    private void updateSeekBar() {
        int videoPosition = mHlsPlayer.getPosition() * 1000;
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(videoPosition));
        seekBar.setProgress(videoPosition);
    }

    private void updateTimeDisplay() {
        int progress = seekBar.getProgress();
        ((TextView) mHlsMediaController.findViewById(R.id.hls_controls_current_time)).setText(formatTime(progress));
    }

    /**
     * Takes milliseconds and drops any remainder below a second. In live mode the value is shown
     * relative to the duration, so 30000 with a 90000 duration gives "-00:01:00"; otherwise
     * 3725000 gives "01:02:05". Hours are not wrapped, so 100 hours prints as 100.
     */
    private String formatTime(int time) {
        String negative = "";
        if (mHlsPlayer.getMode() == MinervaPlayer.PlayMode.LIVE) {
            time -= videoDuration;
        }
        // Negative values are printed as their magnitude with a leading minus.
        if (time < 0) {
            time = -time;
            negative = "-";
        }

        final int toSecs = 1000;

        time = time / toSecs;

        int secs = time % 60;
        time = time / 60;

        int mins = time % 60;

        int hrs = time / 60;

        return negative + String.format("%02d:%02d:%02d",
                hrs,
                mins,
                secs);
    }

    void stopTimeUpdate() {
        controllerHandler.removeMessages(1);
    }

    /**
     * Restarts code 1 only while shown, removing any pending one first so two loops never run.
     */
    public void resumeTimeUpdate() {
        if (isShown()) {
            controllerHandler.removeMessages(1);
            controllerHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Marks the item only once, since the flag set here stops later calls; the player's current
     * position is sent along.
     */
    private void setIsWatched(Playable playbackCopy) {
        if (!playbackCopy.isWatched()) {
            playbackCopy.setIsWatched(true);
            mHlsPlayer.getPlayerManager().setWatched(playbackCopy, mHlsPlayer.getPosition(), true);
        }
    }

    /**
     * Delivers the prefetched binge object to the player's binge view through a UI callback on the
     * player's activity; failures are only logged. Does nothing if no prefetch happened.
     */
    private void showBinge() {
        if (mBingeDataPromise != null) {
            mBingeDataPromise.subscribe(new Promise.UICallback<BingeObject>(mHlsPlayer.getActivity()) {
                @Override
                protected void onArrival(BingeObject object) {
                    if (mHlsPlayer != null) {
                        mHlsPlayer.showBingeView(object);
                    }
                }

                @Override
                protected void onError(Exception e) {
                    ItvLog.w(TAG, "Failed to fetch binge", e);
                }
            });
        }
    }

    /**
     * Keeps the player's binge promise and pokes it; showBinge later subscribes to this same
     * promise.
     */
    private void prefetchBingeData() {
        mBingeDataPromise = mHlsPlayer.getBingePromise();
        if (mBingeDataPromise != null) {
            mBingeDataPromise.poke();
        }
    }

    /**
     * With a 3600 s stream and 120 s of end credits the limit is 3480, so this turns true once the
     * position passes 3420. A zero-length stream never qualifies.
     */
    private boolean isPrefetchBingeReached(Playable playbackCopy) {
        return getStreamLength() > 0 && mHlsPlayer.getPosition() > (getEndCreditsLimit(playbackCopy) - REQUEST_TIMEOUT_SEC);
    }

    /**
     * Needs a playback copy with a positive end-credits duration; pending code 2 is cleared first
     * so restarting never doubles the loop.
     */
    public void startWatchedStatusTracking() {
        Playable playbackCopy = mHlsPlayer.getPlaybackCopy();
        if (playbackCopy != null && playbackCopy.getEndCreditsDuration() > 0 && controllerHandler != null) {
            stopWatchedStatusTracking();
            ItvLog.d(TAG, "startWatchedStatusTracking()");
            controllerHandler.sendEmptyMessage(2);
        }
    }

    public void stopWatchedStatusTracking() {
        if (controllerHandler != null) {
            controllerHandler.removeMessages(2);
            ItvLog.d(TAG, "stopWatchedStatusTracking()");
        }
    }

    private boolean isEndCreditsReached(Playable playbackCopy) {
        return getStreamLength() > 0 && mHlsPlayer.getPosition() > getEndCreditsLimit(playbackCopy);
    }

    /**
     * Seconds from the start where end credits begin: stream length in seconds minus the
     * end-credits duration.
     */
    private long getEndCreditsLimit(Playable playbackCopy) {
        return getStreamLength() - playbackCopy.getEndCreditsDuration();
    }

    /**
     * Converts the player's millisecond duration to whole seconds, truncating; e.g. 3600999 ms
     * gives 3600.
     */
    private long getStreamLength() {
        return TimeUnit.MILLISECONDS.toSeconds(mHlsPlayer.getDuration());
    }

    /**
     * Returning false cancels this drawing pass. While adjustPadding reports a change the listener
     * stays registered, so the next pass checks again; once padding is settled it unregisters and
     * updates the buttons.
     */
    @Override
    public boolean onPreDraw() {
        hideStreamSelection();

        fullscreenButton.setVisibility(View.VISIBLE);

        boolean isFullScreen = mHlsPlayer.getPlayerManager() != null && mHlsPlayer.getPlayerManager().isFullScreen();

        if (!adjustPadding(isFullScreen)) {
            return false;
        }

        mHlsMediaController.getViewTreeObserver().removeOnPreDrawListener(this);

        // Half screen hides the stream and info buttons; full screen refreshes both popups from
        // the player and shows them, with info still hidden on tablets.
        if (audioButton != null && subtitlesButton != null) {
            if (!isFullScreen) {
                audioButton.setVisibility(View.GONE);
                subtitlesButton.setVisibility(View.GONE);
                infoButton.setVisibility(View.GONE);
            } else {
                mHlsPlayer.setSubtitleStreamsInController();
                mHlsPlayer.setAudioStreamsInController();
                audioButton.setVisibility(View.VISIBLE);
                subtitlesButton.setVisibility(View.VISIBLE);
                infoButton.setVisibility(isTablet ? View.GONE : View.VISIBLE);
            }
        }

        if (isFullScreen) {
            fullscreenButton.setImageResource(R.drawable.player_control_shrink);
        } else {
            fullscreenButton.setImageResource(R.drawable.player_control_expand);
        }

        if (pauseResumeButton != null) {
            syncPauseResumeButton();
        }

        notifyVisibilityListener();

        return false;
    }

    @Override
    public void onGlobalLayout() {
    }

    private void notifyVisibilityListener() {
        if (visibilityListener != null) {
            visibilityListener.onVisibilityChange(mHlsMediaController.getVisibility());
        }
    }

    private void syncPauseResumeButton() {
        if (pauseResumeButton != null) {
            if (mHlsPlayer.isPaused()) {
                pauseResumeButton.setTag("resume");
                pauseResumeButton.setImageResource(R.drawable.player_control_play);
            } else {
                pauseResumeButton.setTag("pause");
                pauseResumeButton.setImageResource(R.drawable.player_control_pause);
            }
        }
    }

    /**
     * Type 1 selections reach no player setter. Auto-hide is requeued five seconds out, since
     * opening a popup had cancelled it.
     */
    @Override
    public void onItemSelectionChanged(int type, HlsPlayer.Track selectedTrack) {
        ItvLog.d(TAG, "onItemSelectionChanged " + type + ":" + selectedTrack);
        switch (type) {
            case SUBTITLES:
                mHlsPlayer.setSubtitlesStream(selectedTrack);
                break;
            case AUDIO:
                mHlsPlayer.setAudioStream(selectedTrack);
                break;
        }

        controllerHandler.sendEmptyMessageDelayed(0, SHOW_DELAY);
    }

    /**
     * Popups are opened after pauseOnOverlayViewShown, so dismissing one asks the player to
     * resume.
     */
    @Override
    public void onDismiss() {
        if (mHlsPlayer != null) {
            mHlsPlayer.resumeOnOverlayViewHidden();
        }
    }

    /**
     * Despite the name, this sets whatever visibility it is given; resetControls passes VISIBLE.
     */
    public void hideSeekBarRow(int visibility) {
        seekBarRow.setVisibility(visibility);
    }

    private final SeekBar.OnSeekBarChangeListener controllerSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        // Clears the pending codes 0 and 1, which onStopTrackingTouch requeues. Code 2 keeps
        // running.
        public void onStartTrackingTouch(SeekBar bar) {
            seekBarLocked = true;
            controllerHandler.removeMessages(0);
            controllerHandler.removeMessages(1);
        }

        // Non-user changes, as from updateSeekBar, and changes during a drag only refresh the time
        // text; a user change outside a drag, such as a key press, seeks at once and restarts
        // auto-hide.
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            if (!fromuser || seekBarLocked) {
                updateTimeDisplay();
            } else {
                mHlsPlayer.goTo(progress);
                controllerHandler.removeMessages(0);
                controllerHandler.sendEmptyMessageDelayed(0, SHOW_DELAY);
            }
        }

        // Seeks to the final thumb position and restarts both the hide countdown and the
        // per-second time loop that onStartTrackingTouch cleared.
        public void onStopTrackingTouch(SeekBar bar) {
            seekBarLocked = false;
            mHlsPlayer.goTo(seekBar.getProgress());
            controllerHandler.removeMessages(0);
            controllerHandler.sendEmptyMessageDelayed(0, SHOW_DELAY);
            controllerHandler.removeMessages(1);
            controllerHandler.sendEmptyMessage(1);
        }
    };

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the controller. Code 0 hides, code 1 ticks the time display, code 2 tracks end credits.
     */
    private final Handler controllerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // Auto-hide is skipped when the player is inactive or paused, leaving the bar
                    // up until the next show or click requeues it.
                    if (mHlsPlayer.isActive() && !mHlsPlayer.isPaused()) {
                        hide();
                    }
                    break;
                case 1:
                    getVideoDuration();
                    updateSeekBar();
                    // Reschedules itself each second; only removeMessages(1) stops it.
                    sendEmptyMessageDelayed(1, UPDATE_TIME_DELAY);
                    break;
                case 2:
                    ItvLog.d(TAG, "Received message with ID = 2");
                    // Clears any duplicate before evaluating, so at most one code 2 stays pending.
                    removeMessages(2);

                    Playable playbackCopy = mHlsPlayer.getPlaybackCopy();
                    // Prefetch happens at most once per item and only when binge is enabled in the
                    // session.
                    if (isBingeEnabled && !isBingePrefetchStarted && isPrefetchBingeReached(playbackCopy)) {
                        isBingePrefetchStarted = true;
                        prefetchBingeData();
                    }

                    // Reaching end credits ends the loop by showing binge and marking the item
                    // watched; otherwise it polls again after a second.
                    if (isEndCreditsReached(playbackCopy)) {
                        showBinge();
                        setIsWatched(playbackCopy);
                    } else {
                        sendEmptyMessageDelayed(2, BINGE_VIEW_INDICATOR_DELAY);
                    }
                    break;
            }
        }
    };
}
