/*
 * Drives the overlay that suggests the next content after playback: showBinge fills the poster,
 * title, subtitle, description and buttons from a BingeObject and may start a one-second countdown
 * on bingeHandler that ends in playNextContent. Every way out (cancel, details, play, countdown
 * end, or an outside hide call) goes through hide, which runs the exit animation or calls its
 * listener callbacks directly. Those callbacks drop pending countdown messages and then clear the
 * views. mCurrentBingeObject and nextPlayableQualifier carry state from showBinge to the click,
 * tick and playback paths. setPlayer has to be called before play or details are used, because
 * both go through hlsPlayer or playerListener.
 */
package com.vallenex.android.itvfusion.devices.shared.players.voplayer;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.BingeObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.cachers.ImageCacher;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.Genre;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.players.PlayerListener;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

class BingeController implements View.OnClickListener, Animation.AnimationListener {
    private static final String TAG = "BingeController";
    /**
     * Placeholder inside the auto-play string templates, replaced by the pluralised seconds text
     * on each tick.
     */
    private static final String NUM_SECONDS = "##NUM_SECONDS##";

    /**
     * Upper bound, in seconds, for the countdown's starting value.
     */
    private static final int AUTOPLAY_TIMEOUT = 10;
    private static final int AUTO_PLAY_COUNTDOWN = 1;

    /**
     * Values for nextPlayableQualifier, which choose between episode and season wording.
     */
    private static final int EPISODE = 1;
    private static final int SEASON = 2;
    /**
     * Pixel left margin given to the cancel button only while the details button is visible.
     */
    private final int leftMarginCancelBtn;
    @ColorInt
    private final int accentColor;

    private final ImageView mPosterIv;
    private final TextView mTitle;
    private final TextView mSubtitle;
    private final TextView mSuggestionTv;
    private final TextView mDescription;
    private final Button detailsButton;
    private final Context mContext;
    private final View mCancelButton;
    private final View playIcon;

    @NonNull
    private final View mBingeView;

    private final DetailedInfoProvider mDetailedInfoProvider;

    private final Resources res;

    @NonNull
    private final Animation mExitAnimation;

    @NonNull
    private final Animation mEntranceAnimation;

    private PlayerListener playerListener;

    private ImageCacher mImageManager;
    private ItvEdgeManager mEdgeManager;

    private BingeObject mCurrentBingeObject;

    private int nextPlayableQualifier;

    private HlsPlayer hlsPlayer;

    /**
     * Built once by getPosterLayers and reused as the poster placeholder on every later show.
     */
    private LayerDrawable mPosterLayers;

    /**
     * Each countdown message carries the seconds left in arg1. With userAutoPlayDelay 6 the first
     * arg1 is min(10, 5) = 5, so ticks show 5, 4, 3, 2, 1 one second apart and the message with
     * arg1 0 starts playback.
     */
    private Handler bingeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case AUTO_PLAY_COUNTDOWN:
                    // A start value of 0 or below (userAutoPlayDelay of 1 or less) skips every
                    // tick and plays on the first message.
                    if (msg.arg1 > 0) {
                        onAutoPlayTextTick(msg.arg1);
                        Message message = obtainMessage(AUTO_PLAY_COUNTDOWN);
                        message.arg1 = msg.arg1 - 1;
                        sendMessageDelayed(message, 1000);
                    } else {
                        playNextContent();
                    }
                    break;
            }
        }
    };

    BingeController(@NonNull View bingeView, ImageCacher imageCacher, SessionDataManager sessionDataManager) {
        mBingeView = bingeView;
        // Consume clicks so they don't reach the views underneath
        mBingeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // The application context supplies strings, resources, colors and animations.
        mContext = bingeView.getContext().getApplicationContext();
        mImageManager = imageCacher;
        mEdgeManager = sessionDataManager.getEdgeManager();
        mDetailedInfoProvider = sessionDataManager.getInfoProvider();

        mPosterIv = mBingeView.findViewById(R.id.binge_poster_iv);
        mSuggestionTv = mBingeView.findViewById(R.id.binge_suggestion_tv);
        mTitle = mBingeView.findViewById(R.id.binge_title_tv);
        mSubtitle = mBingeView.findViewById(R.id.binge_subtitle_tv);
        mDescription = mBingeView.findViewById(R.id.binge_description_tv);
        playIcon = mBingeView.findViewById(R.id.binge_play_iv);
        detailsButton = mBingeView.findViewById(R.id.binge_show_details_btn);

        mEntranceAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fragment_enter_from_bottom);
        mExitAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fragment_exit_to_bottom);

        mCancelButton = mBingeView.findViewById(R.id.binge_cancel_btn);
        mCancelButton.setOnClickListener(this);
        // Only the exit animation reports to this listener, so onAnimationStart and onAnimationEnd
        // mean hiding has begun or finished.
        mExitAnimation.setAnimationListener(this);

        detailsButton.setOnClickListener(this);
        playIcon.setOnClickListener(this);

        accentColor = ContextCompat.getColor(mContext, R.color.accent);
        res = mContext.getResources();

        leftMarginCancelBtn = (int) res.getDimension(R.dimen.binge_left_margin_cancel_btn);
    }

    /**
     * Returns with the overlay hidden when the suggested item is null or restricted. Otherwise it
     * can be played only if it is a Playable this device can play and, when it is Purchasable, is
     * free or purchased.
     */
    void showBinge(BingeObject binge, Playable playable, int userAutoPlayDelay, boolean skipAutoplay) {

        mCurrentBingeObject = binge;
        CommonInfo commonInfo = binge.getPlayableObject();
        //if commonInfo is restricted, don't show binge, as it cannot be watched!
        if (commonInfo == null || commonInfo.isRestricted()) {
            ItvLog.d(TAG, "commonInfo for binge is restricted! Skipping Binge!");
            mBingeView.setVisibility(View.GONE);
            return;
        }
        boolean canPlay = commonInfo instanceof Playable && mDetailedInfoProvider.isCompanionDeviceCapableOfPlaying((Playable) commonInfo, false);
        showPoster(commonInfo);
        setTitle(commonInfo);

        if (commonInfo instanceof Purchasable) {
            Purchasable purchasable = (Purchasable) commonInfo;
            canPlay = canPlay && (purchasable.isFree() || purchasable.isPurchased());
        }

        // SEASON is chosen only when both items are Episodic and their season numbers differ, for
        // example season 2 finishing with a season 3 suggestion.
        nextPlayableQualifier = EPISODE; //by default
        if (playable instanceof Episodic) {
            if (commonInfo instanceof Episodic) {
                Episodic playableObj = (Episodic) playable;
                Episodic bingeEpisode = (Episodic) commonInfo;

                if (playableObj.getSeasonNumber() != bingeEpisode.getSeasonNumber()) {
                    nextPlayableQualifier = SEASON;
                }
            }
        }

        String text = mContext.getString(R.string.binge_recommended);
        if (binge.isConsecutive()) {
            if (canPlay && !skipAutoplay) {
                Message message = bingeHandler.obtainMessage(AUTO_PLAY_COUNTDOWN);
                // A user delay of 30 starts at 10. sendMessage only queues the message, so on the
                // handler's thread the first tick runs after this method returns and replaces the
                // text set below.
                message.arg1 = Math.min(AUTOPLAY_TIMEOUT, userAutoPlayDelay - 1);
                bingeHandler.sendMessage(message);
            } else {
                // A consecutive item that cannot auto-play (not playable, or autoplay skipped)
                // gets a static next-episode or next-season label instead of a countdown.
                text = mContext.getString(nextPlayableQualifier == EPISODE ? R.string.binge_next_episode : R.string.binge_next_season);
            }
        } else {
            if (binge.isPreviousMissed()) {
                text = mContext.getString(R.string.binge_next_content_missing_episode);
            }
        }
        mSuggestionTv.setText(text);

        playIcon.setVisibility(canPlay ? View.VISIBLE : View.GONE);
        //Show detail button only if cannot play or cannot consecutive!
        detailsButton.setVisibility((binge.isConsecutive() && canPlay) ? View.GONE : View.VISIBLE);

        ConstraintLayout.LayoutParams cancelPress = (ConstraintLayout.LayoutParams) mCancelButton.getLayoutParams();
        // Only the left margin changes. It becomes leftMarginCancelBtn when details is visible and
        // 0 otherwise, and the other margins are kept.
        cancelPress.setMargins(detailsButton.getVisibility() == View.VISIBLE ? leftMarginCancelBtn : 0, cancelPress.topMargin, cancelPress.rightMargin, cancelPress.bottomMargin);
        mCancelButton.setLayoutParams(cancelPress);

        // Subtitle falls back from the season/episode title to the genre and is hidden when both
        // are empty.
        String subtitle = null;
        if (commonInfo instanceof Episodic) {
            subtitle = UIUtils.getSeasonEpisodeFullTitle(mContext, (Episodic) commonInfo);
        }
        if (TextUtils.isEmpty(subtitle) && commonInfo instanceof Genre) {
            subtitle = UIUtils.getGenre(commonInfo);
        }
        if (!TextUtils.isEmpty(subtitle)) {
            mSubtitle.setVisibility(View.VISIBLE);
            mSubtitle.setText(subtitle);
        } else {
            mSubtitle.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(commonInfo.getDescription())) {
            mDescription.setVisibility(View.VISIBLE);
            mDescription.setText(commonInfo.getDescription());
        } else {
            mDescription.setVisibility(View.GONE);
        }
        // bringToFront keeps the overlay above sibling views before it slides in.
        mBingeView.bringToFront();
        mBingeView.startAnimation(mEntranceAnimation);
        mBingeView.setVisibility(View.VISIBLE);
    }

    /**
     * VOD assets with a non-empty series title show that title instead of their own.
     */
    private void setTitle(CommonInfo commonInfo) {
        String title = commonInfo.getTitle();
        if (commonInfo instanceof VodAsset) {
            VodAsset playableObj = (VodAsset) commonInfo;
            if (!TextUtils.isEmpty(playableObj.getSeriesTitle())) {
                title = playableObj.getSeriesTitle();
            }
        }
        mTitle.setText(title);
    }

    /**
     * Uses landscape poster dimensions when a scene image exists and portrait ones otherwise. The
     * actual image load waits for the next pre-draw so it can be sized to the laid-out view.
     */
    private void showPoster(final CommonInfo playableObj) {
        final boolean isContainingSceneImage = playableObj.hasImage(ImageUsage.S_DESC);

        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mPosterIv.getLayoutParams();
        if (isContainingSceneImage) {
            layoutParams.width = (int) res.getDimension(R.dimen.binge_poster_horizontal_width);
            layoutParams.height = (int) res.getDimension(R.dimen.binge_poster_horizontal_height);
        } else {
            layoutParams.width = (int) res.getDimension(R.dimen.binge_poster_vertical_width);
            layoutParams.height = (int) res.getDimension(R.dimen.binge_poster_vertical_height);
        }
        mPosterIv.setLayoutParams(layoutParams);
        mPosterIv.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removing the listener first makes it run for a single frame only.
                mPosterIv.getViewTreeObserver().removeOnPreDrawListener(this);

                mPosterIv.setImageDrawable(getPosterLayers());

                // Skips the request when the view is not shown or has no size yet, leaving the
                // placeholder in place.
                if (mPosterIv.isShown() && mPosterIv.getWidth() > 0 && mPosterIv.getHeight() > 0) {
                    ImageRequest.Builder builder = new ImageRequest.Builder(mEdgeManager, mPosterIv.getWidth(), mPosterIv.getHeight())
                            .setCommonInfo(playableObj)
                            .setImageUsage((isContainingSceneImage ? ImageUsage.S_DESC : ImageUsage.DETAILS))
                            .createStack(playableObj instanceof ItvVodSeriesObject)
                            .setImageView(mPosterIv);
                    mImageManager.displayImage(builder.build());
                }
                // Returning false cancels this drawing pass, so the next frame draws with the new
                // drawable.
                return false;
            }
        });
    }

    /**
     * Two layers of the same play button drawable, created on first use.
     */
    private Drawable getPosterLayers() {
        if (mPosterLayers == null) {
            Drawable drawable = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.play_btn, null);
            mPosterLayers = new LayerDrawable(new Drawable[]{drawable, drawable});
        }
        return mPosterLayers;
    }

    /**
     * Returns true only when hiding starts. It does nothing and returns false if the overlay is
     * not shown or the exit animation is already running, so repeated calls cannot restart it.
     */
    boolean hide(boolean animated) {
        Animation animation = mBingeView.getAnimation();
        if (mBingeView.isShown() && (animation == null || animation.equals(mEntranceAnimation))) {
            // A running entrance animation is cancelled so the exit can start from the current
            // state.
            if (animation != null && animation.equals(mEntranceAnimation) && !animation.hasEnded()) {
                animation.cancel();
            }
            if (animated) {
                mBingeView.startAnimation(mExitAnimation);
            } else {
                // Calling the listener directly gives the same cleanup as an animated exit, minus
                // the visual transition.
                onAnimationStart(mExitAnimation);
                onAnimationEnd(mExitAnimation);
            }
            return true;
        }
        return false;
    }

    boolean isShown() {
        return mBingeView.isShown();
    }

    /**
     * numStart and numEnd are taken before the replace. With the template "Next episode in
     * ##NUM_SECONDS##" and quantity "5 seconds", numStart is 16 and numEnd 25, which covers
     * exactly the inserted seconds text. The template must contain the placeholder, because
     * setSpan rejects a start of -1.
     */
    private void onAutoPlayTextTick(int tickSeconds) {
        String template = mContext.getResources().getString(nextPlayableQualifier == EPISODE ? R.string.binge_auto_play_episode : R.string.binge_auto_play_season);
        String quantity = mContext.getResources().getQuantityString(R.plurals.num_seconds, tickSeconds, tickSeconds);
        int numStart = template.indexOf(NUM_SECONDS);
        int numEnd = numStart + quantity.length();
        template = template.replace(NUM_SECONDS, quantity);

        Spannable spannable = new SpannableString(template);
        spannable.setSpan(new ForegroundColorSpan(accentColor), numStart, numEnd, 0);
        mSuggestionTv.setText(spannable);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.binge_cancel_btn) {
            hide(true);
        } else if (id == R.id.binge_show_details_btn) {
            // The details request is sent to the player before the overlay starts to close.
            showDetails();
            hide(true);
        } else if (id == R.id.binge_play_iv) {
            playNextContent();
        }
    }

    private void showDetails() {
        // Hands the player both the currently playing item and the suggested one.
        hlsPlayer.stop(hlsPlayer.pullPlayable(), mCurrentBingeObject.getPlayableObject(), false, false, true, false);
    }

    /**
     * The null check turns a second trigger, such as a play click racing the countdown end, into a
     * no-op. The Playable cast relies on showBinge only starting the countdown or showing the play
     * icon when canPlay held, which requires a Playable.
     */
    private void playNextContent() {
        if (mCurrentBingeObject != null) {
            Playable playable = (Playable) mCurrentBingeObject.getPlayableObject();
            playerListener.startPlayback(playable, 0, false);
            // hide starts the exit animation, whose start callback removes any remaining countdown
            // messages.
            hide(true);
            mCurrentBingeObject = null;
        }
    }

    private void clearContent() {
        mCurrentBingeObject = null;
        mPosterIv.setImageDrawable(null);
        mSuggestionTv.setText("");
        mSubtitle.setText("");
        mDescription.setText("");
    }

    @Override
    public void onAnimationStart(Animation animation) {
        //Remove any pending messages, both countdown and autoplay
        bingeHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Views are emptied first so stale text and images are gone when the overlay next appears.
        clearContent();
        mBingeView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * Must be set before any play or details action, since those paths call into both objects
     * without checks.
     */
    void setPlayer(HlsPlayer hlsPlayer, PlayerListener playerListener) {
        this.hlsPlayer = hlsPlayer;
        this.playerListener = playerListener;
    }
}
