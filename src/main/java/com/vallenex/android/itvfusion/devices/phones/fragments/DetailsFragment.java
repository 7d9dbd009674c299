/*
 * Shows the details page of a selected item on phones: text fields, a poster, an optional progress
 * bar and a column of action buttons. onCreateView fills in any unset branding colours, paints the
 * root background and hands the root to presentView. Later, refresh() goes through runInPortrait,
 * which waits until the view is portrait-shaped, and starts a PresentDetails task; its result is
 * passed to displayDetails. displayDetails sets the text fields at once but posts the poster load
 * and addButtons until after layout, when view sizes are known. Each button builder stores its
 * target objects in view tags, and onClick reads those tags back to start playback or open another
 * fragment.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.constants.Task;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.Purchasable;
import com.vallenex.android.interfaces.TvAsset;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvRecording;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.interfaces.VodBundle;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.VideoDetailsTask;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.UIUtils;

public class DetailsFragment extends ItvFragment<CommonInfo> implements View.OnClickListener {
    /**
     * Divisor in getButtonLayoutParams: each button gets at most a quarter of the button column's
     * height, whatever the number of buttons actually added.
     */
    private static final int MAX_BUTTON_COUNT = 4;
    private static final String TAG = "DetailsFragment";
    private static final boolean EPISODES_BUTTON_FOR_SCHEDULES_ONLY = false;

    /**
     * Taken from the session data manager in onAttach and fetched again in
     * PresentDetails.onPreExecute, so each fetch uses the provider current at that moment.
     */
    private DetailedInfoProvider mInfoProvider;
    /**
     * The three colours use -1 to mean "not set". setVodCategoryBranding may fill them first;
     * applyBrandingDefaults then fills only those still at -1.
     */
    private int titleColor = -1;
    private int contentColor = -1;
    private int backgroundColor = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mInfoProvider = sessionDataManager.getInfoProvider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.main_fragment, container, false);
        // Must run before the background is applied. Otherwise an unset backgroundColor would be
        // painted as -1, which as an ARGB int is opaque white.
        applyBrandingDefaults();
        rootView.setBackgroundColor(backgroundColor);
        presentView(rootView);
        return rootView;
    }

    /**
     * Overrides only the colours the category branding actually supplies; a -1 from the branding
     * keeps the current value. A null branding changes nothing. The background only takes effect
     * if this is called before onCreateView. Title and content colours are read again on every
     * displayDetails call.
     */
    public void setVodCategoryBranding(BrandingDataManager.VodCategoryBranding vodCategoryBranding) {
        if (vodCategoryBranding != null) {
            int color = vodCategoryBranding.getBackgroundColor();
            if (color != -1) backgroundColor = color;

            color = vodCategoryBranding.getTitleTextColor();
            if (color != -1) titleColor = color;

            color = vodCategoryBranding.getContentTextColor();
            if (color != -1) contentColor = color;
        }
    }

    /**
     * Uses the global branding only for colours still at -1, so category colours set earlier win
     * over these defaults.
     */
    private void applyBrandingDefaults() {
        BrandingDataManager bm = brandingDataManager;
        if (titleColor == -1) titleColor = bm.getDetailsTitleTextColor();
        if (backgroundColor == -1) backgroundColor = bm.getBackground();
        if (contentColor == -1) contentColor = bm.getContentTextColor();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.DETAILS;
    }

    /**
     * The details page has no separate title view.
     */
    @Override
    public View getTitleView(ViewGroup viewGroup) throws Fragment.InstantiationException {
        return null;
    }

    /**
     * Builds the content area from the flipper layout. It holds a loaded panel (details_loaded)
     * and a loading panel (details_loading), which refresh and onPostExecute switch between.
     */
    @Override
    public View getContentView(ViewGroup viewGroup)
            throws java.lang.InstantiationException {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.details_flipper, viewGroup, false);
        View loadedView = view.findViewById(R.id.details_loaded);

        // The loaded panel starts as a ViewStub that is filled with the phone layout here. After
        // inflate() the stub is removed from the hierarchy, so this branch does not repeat for the
        // same view.
        if (loadedView instanceof ViewStub) {
            ViewStub stub = (ViewStub) loadedView;
            stub.setLayoutResource(R.layout.phone_details);
            stub.inflate();
        }

        return view;
    }

    /**
     * Asks the info provider whether this device can play the item. With Cast integration enabled,
     * it also passes whether a Cast session is currently connected; without it, false is always
     * passed.
     */
    private boolean isTechnicallyPlayable(Playable playable) {
        boolean castIntegration = ItvSession.getInstance().getSessionData().hasCastIntegration();
        if (castIntegration) {
            CastContext castContext = CastContext.getSharedInstance(getContext());
            CastSession currentCastSession = castContext.getSessionManager().getCurrentCastSession();
            boolean castSessionConnected = currentCastSession != null && currentCastSession.isConnected();
            return mInfoProvider.isCompanionDeviceCapableOfPlaying(playable, castSessionConnected);
        }
        return mInfoProvider.isCompanionDeviceCapableOfPlaying(playable, false);
    }

    @Override
    public void restoreState(Bundle bundle) {

    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    /**
     * No state is kept: restoreState ignores its bundle, saveSettings returns null and this
     * returns an empty bundle.
     */
    @Override
    public Bundle saveState() {
        return new Bundle();
    }

    /**
     * If runInPortrait runs the fetch at once, this returns without touching visibility. If the
     * run is postponed, the loaded panel is hidden and the loading panel shown. If the fragment is
     * detached or has no view, nothing is fetched.
     */
    @Override
    public void refresh() {
        if (runInPortrait("refresh", refreshRunnable)) return;
        View v = getView();
        if (v == null) return;

        View loaded = v.findViewById(R.id.details_loaded);
        if (loaded == null) return;

        // INVISIBLE rather than GONE keeps the loaded panel's space in the layout while the
        // spinner shows.
        loaded.setVisibility(View.INVISIBLE);
        v.findViewById(R.id.details_loading).setVisibility(View.VISIBLE);
    }

    @Override
    public void notifyPlayableUpdated() {

    }

    //region refresh
    private PresentDetails refreshTask;
    /**
     * Starts a details fetch for the parent object only when none is in flight. refreshTask is
     * cleared in both onPostExecute and onCancelled, so repeated refreshes never run parallel
     * fetches.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (refreshTask == null) {
                refreshTask = new PresentDetails();
                refreshTask.exec(getParentObject());
            }
        }
    };
    //endregion

    //region utils
    private boolean runInPortrait(final String tag, final Runnable runnable) {
        // Runs the runnable only once the root is not wider than tall whenever portrait was the
        // last orientation requested. While a rotation is still pending, it reposts itself every
        // 100 ms. It returns true only when the runnable ran during this call. It returns false
        // both when the run is postponed and when the fragment is detached or viewless; in that
        // case nothing is retried.
        MainActivity activity;
        try {
            activity = getMainActivity();
        } catch (FragmentDetachedException e) {
            return false;
        }
        final View root = getView();
        if (root == null) return false;

        // For example, with portrait requested and a root still 1920x1080 from landscape, the run
        // is postponed. Once the root reports 1080x1920, it runs.
        if (activity.getLastRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && root.getWidth() > root.getHeight()) {
            ItvLog.d(TAG, "runInPortrait() delayed " + tag);
            // The retry calls this method again and ignores its result, so a postponed run that
            // later succeeds does not repeat the visibility change in refresh.
            root.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runInPortrait(tag, runnable);
                }
            }, 100);
            return false;
        }
        ItvLog.d(TAG, "runInPortrait() execute " + tag);
        runnable.run();
        return true;
    }
    //endregion

    private class PresentDetails extends VideoDetailsTask {
        /**
         * Fetches the details of an object through the edge manager and fills the loaded panel on
         * success.
         */
        PresentDetails() {
            super(edgeManager);
        }

        @Override
        protected void onPreExecute() {
            // Refreshed before each fetch so displayDetails and the button builders use the
            // session's current provider.
            mInfoProvider = sessionDataManager.getInfoProvider();
        }

        @Override
        protected void onPostExecute(VideoDetails vd) {
            // Cleared first so a new refresh can start even when the view is gone and the result
            // is dropped.
            refreshTask = null;
            final View root = getView();
            if (root == null) return;

            ItvLog.d(TAG, "got " + vd.toString());

            // If the loaded panel cannot be found, the content is rebuilt through presentView
            // before the details are filled.
            View view = root.findViewById(R.id.details_loaded);
            if (view == null) {
                presentView(root);
                view = root.findViewById(R.id.details_loaded);
            }
            displayDetails(vd, view);
            // Shown only after displayDetails has set all fields, so the user never sees a
            // half-filled panel.
            root.findViewById(R.id.details_loaded).setVisibility(View.VISIBLE);
            root.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
        }

        /**
         * A cancelled fetch is reported through onCommError. If the fragment has detached
         * meanwhile, that report is only logged.
         */
        @Override
        protected void onCancelled() {
            refreshTask = null;
            try {
                onCommError();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    }

    /**
     * Fills the loaded panel from the details object. The text comes from the info provider; c0
     * uses the title colour and c1–c10 the content colour. The object is stored as the panel's
     * tag. Work that needs measured sizes (poster, buttons, progress guideline) is posted to run
     * after layout.
     */
    private void displayDetails(final VideoDetails vd, final View view) {
        view.setTag(vd);

        TextView c0 = (TextView) view.findViewById(R.id.details_c0);
        TextView c1 = (TextView) view.findViewById(R.id.details_c1);
        TextView c2 = (TextView) view.findViewById(R.id.details_c2);
        TextView c3 = (TextView) view.findViewById(R.id.details_c3);
        TextView c4 = (TextView) view.findViewById(R.id.details_c4);
        TextView c5 = (TextView) view.findViewById(R.id.details_c5);
        TextView c6 = (TextView) view.findViewById(R.id.details_c6);
        TextView c7 = (TextView) view.findViewById(R.id.details_c7);
        TextView c8 = (TextView) view.findViewById(R.id.details_c8);
        TextView c9 = (TextView) view.findViewById(R.id.details_c9);
        TextView c10 = (TextView) view.findViewById(R.id.details_c10);
        TextView c11 = (TextView) view.findViewById(R.id.details_c11);

        final LinearLayout buttons = (LinearLayout) view.findViewById(R.id.details_buttons);

        ProgressBar c6Bar = (ProgressBar) view.findViewById(R.id.details_c6_bar);

        c0.setTextColor(titleColor);
        c1.setTextColor(contentColor);
        c2.setTextColor(contentColor);
        c3.setTextColor(contentColor);
        c4.setTextColor(contentColor);
        c5.setTextColor(contentColor);
        c6.setTextColor(contentColor);
        c7.setTextColor(contentColor);
        c8.setTextColor(contentColor);
        c9.setTextColor(contentColor);
        c10.setTextColor(contentColor);

        String c0_value = mInfoProvider.getTitle(vd);
        String c1_value = mInfoProvider.getSecondaryTitle(vd);
        Spannable c2_value = mInfoProvider.getSeasonDurationSpannable(vd);
        Spannable c3_value = mInfoProvider.getRatingGenreSpannable(vd);
        Spannable c4_value = mInfoProvider.getChannelNumberCallSign(vd);
        String c5_value = mInfoProvider.getTimingString(vd);

        SharedMain activity = (SharedMain) getActivity();
        // Timing text and progress are computed against the activity's current playback time. When
        // the activity is gone, -1 is passed instead.
        long timestamp = activity != null ? activity.getCurrentPlaybackDateTime() : -1L;
        String c6_value = mInfoProvider.getTimingValue(vd, timestamp);

        final String c7_value = mInfoProvider.getCast(vd);
        String c8_value = mInfoProvider.getDirector(vd);
        String c9_value = mInfoProvider.getDescription(vd);
        String c10_value = mInfoProvider.getExpiration(vd);
        boolean showCutvImg = mInfoProvider.shouldShowCutvIcon(vd);

        c0.setText(c0_value);
        c1.setText(c1_value);
        c2.setText(c2_value);
        c3.setText(c3_value);
        c4.setText(c4_value);
        c5.setText(c5_value);
        c6.setText(c6_value);
        // c7–c9 go through UIUtils.setTextOrGone, while c0–c6 are always set directly.
        UIUtils.setTextOrGone(c7, c7_value);
        UIUtils.setTextOrGone(c8, c8_value);
        UIUtils.setTextOrGone(c9, c9_value);
        // The catch-up icon is only ever made visible here.
        if (showCutvImg) {
            view.findViewById(R.id.details_c10_icon).setVisibility(View.VISIBLE);
        }
        // An empty expiration string leaves c10's text untouched; a null value still reaches
        // setText.
        if (!"".equals(c10_value)) {
            c10.setText(c10_value);
        }

        view.requestLayout();
        // Posted so it runs after the layout pass requested just above. The poster and the button
        // column need real sizes, and addButtons divides the column's height among the buttons.
        view.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have detached before the post ran; nothing is loaded or built
                // then.
                if (getActivity() == null) {
                    return;
                }
                ImageView poster = view.findViewById(R.id.details_poster);
                try {
                    // A thumbnail is requested only for a poster with a non-zero size, which is
                    // then passed as the wanted image size.
                    if (poster.getWidth() > 0 && poster.getHeight() > 0) {
                        vd.getType().getDefaultDataManager().putThumbnail(
                                vd, poster.getWidth(), poster.getHeight(), poster);
                    }
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                }

                addButtons(vd, buttons);
            }
        });

        String c11_value = mInfoProvider.getUnplayableMessage(vd);
        c11.setText(c11_value);

        // While the cast controller is visible, the expiration and unplayable-message lines are
        // hidden.
        if (getActivity().findViewById(R.id.cast_controller).getVisibility() == View.VISIBLE) {
            c10.setVisibility(View.GONE);
            c11.setVisibility(View.GONE);
        }

        // The progress bar uses the provider's maximum, and current progress at the same timestamp
        // used for the c6 text, so bar and text agree.
        if (mInfoProvider.shouldShowProgressBar(vd)) {
            //align progress bar
            final float textWidth = c6.getPaint().measureText(c6.getText().toString());
            // This places the progress bar's start guideline just left of the c6 text. For
            // example, with a 1000px view and 300px of text, (1000 - 300) / 1000 - 0.02 = 0.68.
            // It is posted so that view has its laid-out width when this runs.
            view.post(new Runnable() {
                @Override
                public void run() {
                    // Skips the guideline update when the view has no width yet, which would
                    // otherwise divide by zero.
                    if (view.getWidth() <= 0) return;
                    float percents = (view.getWidth() - textWidth) / view.getWidth() - 0.02f;
                    ((Guideline) view.findViewById(R.id.details_c6_start)).setGuidelinePercent(percents);
                }
            });

            c6Bar.setVisibility(View.VISIBLE);
            c6Bar.setMax(mInfoProvider.getMaxProgressValue(vd));
            c6Bar.setProgress(mInfoProvider.getCurrentProgressValue(vd, timestamp));
        }
    }

    /**
     * Rebuilds the button column from scratch on every call. The instanceof checks run in this
     * order, so an object matching several types takes the first branch. Because disabled
     * DisappearingButtons are GONE, only usable buttons stay visible.
     */
    private void addButtons(VideoDetails videoDetails, LinearLayout buttons) {
        buttons.removeAllViews();

        // Read after layout (see the post in displayDetails). A height of 0 gives every button a
        // height of 0.
        final int buttonsHeight = buttons.getHeight();

        // Recordings get Play and Resume on the recording itself, or with a null playable if it is
        // not Playable, which leaves both buttons hidden.
        if (videoDetails instanceof TvRecording) {
            Playable playable = null;
            if (videoDetails instanceof Playable) {
                playable = (Playable) videoDetails;
            }
            buttons.addView(getPlayButton(videoDetails, playable), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
            buttons.addView(getResumeButton(videoDetails, playable), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
        } else if (videoDetails instanceof TvAsset) {
            TvAsset tvAsset = (TvAsset) videoDetails;

            // A program that is on air can be watched live on its channel. Otherwise liveChannel
            // is null and Play is hidden.
            boolean inTrunkMode = tvAsset.isCurrentlyRunning();

            TvChannel liveChannel = inTrunkMode ? tvAsset.getChannel() : null;
            Playable playable = null;

            // True once the program has ended. It then plays as catch-up on the asset itself, or
            // else from a matching recording when recordings are supported.
            boolean playable_ = tvAsset.getEndDateTime() < System.currentTimeMillis();

            if (playable_) {
                if (tvAsset.isCatchupEnabled(System.currentTimeMillis())) {
                    playable = (Playable) tvAsset;
                } else if (recordingsDataManager != null) {
                    TvRecording recording = mInfoProvider.getRecording(tvAsset);
                    if (recording instanceof Playable) {
                        playable = (Playable) recording;
                    }
                }
            } else if (tvAsset.isCurrentlyRunning()) {
                // For a program that has not ended yet, only a running one gets a playable (the
                // asset), used for Restart. For example, a program on air now shows Watch
                // (channel) and Restart (asset). A future program gets null for both and shows
                // neither. An ended one with catch-up shows Play and Resume on the asset.
                playable = (Playable) tvAsset;
            }

            if (!playable_) {
                buttons.addView(getPlayButton(videoDetails, liveChannel), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
                buttons.addView(getRestartButton(videoDetails, playable), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
            } else {
                buttons.addView(getPlayButton(videoDetails, playable), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
                buttons.addView(getResumeButton(videoDetails, playable), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
            }
            // The TvAsset is passed as the TvProgram to record; availability is decided in
            // getRecordButton.
            buttons.addView(getRecordButton(videoDetails, tvAsset), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
            // A season takes precedence over the metadata object for the episodes/sources button.
            // With neither, no such button is added.
            CommonInfo s = tvAsset.getSeasonObject();
            CommonInfo m = tvAsset.getMetadataObject();
            if (s != null)
                buttons.addView(getSourcesButton(s, tvAsset), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
            else if (m != null)
                buttons.addView(getSourcesButton(m, tvAsset), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));

        } else if (videoDetails instanceof VodBundle) {
            // The bundle's own playable drives Play when purchased, and Resume in every case.
            Playable playable = ((VodBundle) videoDetails).getPlayable();
            Purchasable p = (Purchasable) videoDetails;
            if (p.isPurchased()) {
                buttons.addView(getPlayButton(videoDetails, playable), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
            } else if (p.isFree()) {
                // A free bundle plays the bundle object itself, cast to Playable, instead of the
                // bundle's playable.
                buttons.addView(getPlayButton(videoDetails, (Playable) videoDetails), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
            } else {
                buttons.addView(getRentButton(p, playable), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
            }
            buttons.addView(getResumeButton(videoDetails, playable), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
        } else if (videoDetails instanceof VodAsset) {
            // A VOD asset gets Play when free or purchased, otherwise Rent, followed by Resume and
            // Trailer.
            Playable playable = (Playable) videoDetails;
            Playable trailer = ((VodAsset) videoDetails).getTrailerPlayable();
            Purchasable p = (Purchasable) videoDetails;
            if (p.isFree() || p.isPurchased()) {
                buttons.addView(getPlayButton(videoDetails, playable), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
            } else {
                buttons.addView(getRentButton(p, playable), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
            }
            buttons.addView(getResumeButton(videoDetails, playable), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
            buttons.addView(getTrailerButton(playable, trailer), getButtonLayoutParams(buttonsHeight, MAX_BUTTON_COUNT));
        }
    }

    /**
     * Each button's height is the smaller of an equal share of the column and 48dp. For example, a
     * 400px column split 4 ways gives 100px; if 48dp is 144px on that screen, 100px is used.
     */
    private LinearLayout.LayoutParams getButtonLayoutParams(int heightOfButtonsLayout, int buttonsCount) {
        final int fourtyEightDp = getResources().getDimensionPixelSize(R.dimen.fourty_eight_dp);
        int dynamicLayoutHeight = heightOfButtonsLayout / buttonsCount;
        int layoutHeight = Math.min(dynamicLayoutHeight, fourtyEightDp);
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, layoutHeight);
    }

    /**
     * The button's plain tag holds the season or metadata object and detailed_object holds the
     * current asset; onClick reads both to open the list with this asset selected.
     */
    private Button getSourcesButton(CommonInfo i, TvAsset detailedItem) {
        Button button = new DisappearingButton(getActivity());
        button.setId(R.id.details_all_episodes_btn);

        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_sources, 0, 0, 0);
        button.setTextSize(14);
        // The label is Episodes for a SEASON object and Sources otherwise; onClick picks the same
        // title for the opened fragment.
        button.setText(getString(i.getType() == ItvObjectType.SEASON ? R.string.episodes : R.string.sources));
        button.setTag(i);
        button.setTag(R.id.detailed_object, detailedItem);
        button.setOnClickListener(this);
        button.setEnabled(true);
        return button;
    }

    /**
     * Renting is allowed only when purchases are enabled globally, the item is not restricted, and
     * the provider does not deny playback of the playable on this platform.
     */
    private Button getRentButton(Purchasable purchasable, Playable playable) {
        Button button = new DisappearingButton(getActivity());
        button.setId(R.id.details_rent_btn);

        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_rent, 0, 0, 0);
        button.setTextSize(14);
        button.setText(R.string.rent_btn);

        boolean rent = ItvEdgeManager.PURCHASE_ALLOWED && !((CommonInfo) purchasable).isRestricted() &&
                !mInfoProvider.isPlaybackPlatformDenied(playable);

        if (rent) {
            button.setEnabled(true);
            // Both tags point at the purchasable itself. No playback_position tag is set, so
            // onClick falls back to -1 for this button.
            button.setTag(R.id.detailed_object, purchasable);
            button.setTag(R.id.playback_object, purchasable);
            button.setOnClickListener(this);
        } else {
            button.setEnabled(false);
        }
        return button;
    }

    /**
     * The label is Watch for a live channel and Play otherwise.
     */
    private Button getPlayButton(VideoDetails videoDetails, Playable playable) {
        Button button = new DisappearingButton(getActivity());
        button.setId(R.id.details_play_btn);

        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_play, 0, 0, 0);
        button.setTextSize(14);
        if (playable instanceof TvChannel) {
            button.setText(R.string.watch_btn);
        } else if (playable instanceof Purchasable) {
            Purchasable p = (Purchasable) playable;
            if (p.isPurchased() || p.isFree()) {
                button.setText(R.string.play_btn);
            } else {
                button.setText(R.string.play_btn);
            }
        } else {
            button.setText(R.string.play_btn);
        }

        // A recording that is still a scheduled task has nothing to play yet, so Play is hidden.
        if (videoDetails instanceof TvRecording && ((TvRecording) videoDetails).isTask()) {
            button.setEnabled(false);
        } else {
            button.setTag(R.id.detailed_object, videoDetails);
            // A null playable (for example a future program) or one this device cannot play leaves
            // the button disabled and hidden.
            if (playable != null && isTechnicallyPlayable(playable)) {
                button.setEnabled(true);
                // Position 0 asks for playback from the start, unlike the -1 that Resume stores.
                button.setTag(R.id.playback_position, 0);
                button.setTag(R.id.playback_object, playable);
                button.setOnClickListener(this);
                // Restricted items still get their tags and listener, but the button ends up
                // disabled and therefore hidden.
                if (videoDetails.isRestricted()) button.setEnabled(false);
            } else {
                button.setEnabled(false);
            }
        }
        return button;
    }

    /**
     * Resume is hidden for pending recording tasks. For VOD assets it is offered when purchases
     * are allowed or the asset is free or purchased. All other types go straight to the shared
     * checks.
     */
    private Button getResumeButton(VideoDetails videoDetails, Playable playable) {
        Button button = new DisappearingButton(getActivity());
        button.setId(R.id.details_resume_btn);

        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_continue, 0, 0, 0);
        button.setText(R.string.resume_btn);
        button.setTextSize(14);
        if (videoDetails instanceof TvRecording && ((TvRecording) videoDetails).isTask()) {
            button.setEnabled(false);
        } else {
            button.setTag(R.id.detailed_object, videoDetails);
            if (videoDetails instanceof VodAsset) {
                Purchasable p = (Purchasable) videoDetails;
                if (ItvEdgeManager.PURCHASE_ALLOWED || p.isFree() || p.isPurchased()) {
                    setResumeButtonProperties(playable, button, videoDetails);
                } else {
                    button.setEnabled(false);
                }
            } else {
                setResumeButtonProperties(playable, button, videoDetails);
            }
        }
        return button;
    }

    private void setResumeButtonProperties(Playable playable, Button button, VideoDetails videoDetails) {
        // Resume needs a saved position greater than 0 as well as a playable the device can
        // handle; a title never started stays hidden.
        boolean enabled = playable != null && isTechnicallyPlayable(playable) && playable.getPosition() > 0;
        if (enabled) {
            button.setEnabled(true);
            button.setTag(R.id.playback_position, -1); //resume
            button.setTag(R.id.playback_object, playable);
            button.setOnClickListener(this);
            if (videoDetails.isRestricted()) button.setEnabled(false);
        } else {
            button.setEnabled(false);
        }
    }

    /**
     * Restart is shown only for a TvProgram with restart enabled and a playable the device can
     * handle. It starts playback at position 0.
     */
    private Button getRestartButton(VideoDetails videoDetails, Playable playable) {
        Button button = new DisappearingButton(getActivity());
        button.setId(R.id.details_restart_btn);

        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_restart, 0, 0, 0);
        button.setText(R.string.restart_btn);
        button.setTextSize(14);

        if (videoDetails instanceof TvRecording && ((TvRecording) videoDetails).isTask()) {
            button.setEnabled(false);
        } else {
            // Any object that is not a TvProgram counts as restart-unsupported.
            boolean restartUnsupported = !(videoDetails instanceof TvProgram) || !((TvProgram) videoDetails).isRestartEnabled();

            button.setTag(R.id.detailed_object, videoDetails);
            if (playable == null || !isTechnicallyPlayable(playable) || restartUnsupported) {
                button.setEnabled(false);
            } else {
                button.setEnabled(true);
                button.setTag(R.id.playback_position, 0);
                button.setTag(R.id.playback_object, playable);
                button.setOnClickListener(this);
                if (videoDetails.isRestricted()) button.setEnabled(false);
            }
        }
        return button;
    }

    /**
     * The trailer plays the trailer object, but platform denial and restriction are checked
     * against the main item. The main item is stored as detailed_object.
     */
    private Button getTrailerButton(Playable forPlayable, Playable trailer) {
        Button button = new DisappearingButton(getActivity());
        button.setId(R.id.details_trailer_btn);

        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_trailer, 0, 0, 0);
        button.setText(R.string.trailer);
        button.setTextSize(14);

        if (forPlayable instanceof TvRecording && ((TvRecording) forPlayable).isTask()) {
            button.setEnabled(false);
        } else {
            boolean enabled = trailer != null
                    && (isTechnicallyPlayable(trailer))
                    && !mInfoProvider.isPlaybackPlatformDenied(forPlayable);

            button.setTag(R.id.detailed_object, forPlayable);
            if (!enabled) {
                button.setEnabled(false);
            } else {
                button.setEnabled(true);
                button.setTag(R.id.playback_position, 0);
                button.setTag(R.id.playback_object, trailer);
                button.setOnClickListener(this);
                if (forPlayable.isRestricted()) button.setEnabled(false);
            }
        }
        return button;
    }

    /**
     * Offered only when recordings are supported and the program is recordable.
     * setRecordButtonStatus then sets its label, look and enabled state, and a restricted item is
     * disabled last, overriding that state.
     */
    private Button getRecordButton(VideoDetails videoDetails, TvProgram tvProgram) {
        Button button = new DisappearingButton(getActivity());
        button.setId(R.id.details_record_btn);

        button.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_details_rec, 0, 0, 0);
        button.setText(R.string.record);
        button.setTextSize(14);

        // onClick reads this tag to open the schedules fragment for the program.
        button.setTag(R.id.detailed_object, videoDetails);
        if (recordingsDataManager == null || !recordingsDataManager.isRecordable(tvProgram)) {
            button.setEnabled(false);
        } else {
            setRecordButtonStatus(button, tvProgram);
            button.setOnClickListener(this);
            if (videoDetails.isRestricted()) button.setEnabled(false);
        }
        return button;
    }

    /**
     * Styles the record button by the program's scheduled state. Every scheduled state shows the
     * cancel label, a red background and red text; only the icon differs: single, warning for a
     * conflict, or series. An unscheduled program keeps the normal look and Record label.
     */
    private void setRecordButtonStatus(Button button, TvProgram tvProgram) {
        // Read before the background is replaced, because setting a background drawable applies
        // that drawable's padding. The right padding is put back on both sides afterwards, with no
        // vertical padding.
        final int padding = button.getPaddingRight();
        if (recordingsDataManager != null) {
            if (tvProgram != null) {
                String text = null;
                Resources.Theme theme = getActivity() != null ? getActivity().getTheme() : null;

                int textColor = -1;
                int drawable = -1;
                int background = R.drawable.btn_minerva;
                Task state = recordingsDataManager.getScheduledState(tvProgram);
                // A state not listed here leaves the text null and the default background.
                switch (state) {
                    case SINGLE_RECORDING:
                        text = getActivity().getString(R.string.cancel_recording);
                        drawable = R.drawable.ic_details_single_rec;
                        background = R.drawable.btn_minerva_red;
                        textColor = R.color.button_red_text_color;
                        break;
                    case SINGLE_RECORDING_DISABLED:
                        text = getActivity().getString(R.string.cancel_recording);
                        drawable = R.drawable.ic_details_single_rec;
                        background = R.drawable.btn_minerva_red;
                        textColor = R.color.button_red_text_color;
                        break;
                    case CONFLICTING_RECORDING:
                        text = getActivity().getString(R.string.cancel_recording);
                        drawable = R.drawable.ic_details_war_rec;
                        background = R.drawable.btn_minerva_red;
                        textColor = R.color.button_red_text_color;
                        break;
                    case SERIES_RECORDING:
                        text = getActivity().getString(R.string.cancel_recording);
                        drawable = R.drawable.ic_details_ser_rec;
                        background = R.drawable.btn_minerva_red;
                        textColor = R.color.button_red_text_color;
                        break;
                    case SERIES_RECORDING_DISABLED:
                        text = getActivity().getString(R.string.cancel_recording);
                        drawable = R.drawable.ic_details_ser_rec;
                        background = R.drawable.btn_minerva_red;
                        textColor = R.color.button_red_text_color;
                        break;
                    case UNSCHEDULED:
                        drawable = R.drawable.ic_details_rec;
                        text = getActivity().getString(R.string.record);
                        background = R.drawable.btn_minerva;
                        textColor = -1;
                        break;
                }

                // Resource ids are positive, so the -1 of the unscheduled case keeps the button's
                // existing text colour.
                if (textColor > 0)
                    button.setTextColor(ResourcesCompat.getColorStateList(getResources(), textColor, theme));
                if (drawable > 0) button.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);

                button.setText(text);
                button.setBackgroundResource(background);
                // The plain tag holds the program, separate from the detailed_object tag set in
                // getRecordButton.
                button.setTag(tvProgram);
                button.setPadding(padding, 0, padding, 0);
                // Enabled only until the program ends; a program that ended a minute ago gets a
                // hidden record button.
                button.setEnabled(tvProgram.getEndDateTime() > System.currentTimeMillis());
            }
        } else {
            button.setEnabled(false);
        }
    }

    /**
     * Playback buttons all start playback of their playback_object tag at the stored position. The
     * episodes button opens the multiple-sources list. Record opens the schedules screen.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.details_play_btn:
            case R.id.details_resume_btn:
            case R.id.details_restart_btn:
            case R.id.details_rent_btn:
            case R.id.details_trailer_btn:
                VideoDetails videoDetails = (VideoDetails) v.getTag(R.id.detailed_object);
                CommonInfo playable = (CommonInfo) v.getTag(R.id.playback_object);
                Integer position = (Integer) v.getTag(R.id.playback_position);
                // Only the rent button lacks a position tag; -1 is the same value Resume uses.
                if (position == null) position = -1;

                try {
                    getMainActivity().startPlaybackOf(playable, false, position);
                } catch (FragmentDetachedException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.details_all_episodes_btn:
                // Reads the two tags set by getSourcesButton: the season or metadata object to
                // list, and the current asset to preselect.
                CommonInfo season = (CommonInfo) v.getTag();
                CommonInfo detailedItem = (CommonInfo) v.getTag(R.id.detailed_object);
                try {
                    String title = season.getType() == ItvObjectType.SEASON ? getString(R.string.episodes) : getString(R.string.sources);
                    MultipleSourcesFragment multipleSourcesFragment =
                            (MultipleSourcesFragment) newInstance(MultipleSourcesFragment.class, season).setActionBarTitle(title);
                    multipleSourcesFragment.setSelected(detailedItem);
                    getMainActivity().presentNewFragment(multipleSourcesFragment, season.getUri());
                } catch (FragmentDetachedException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.details_record_btn:
                showSchedulesFragment(v);
                break;
        }
    }

    /**
     * The program comes from the record button's detailed_object tag, which holds the detailed
     * TvAsset.
     */
    private void showSchedulesFragment(View v) {
        TvProgram program = (TvProgram) v.getTag(R.id.detailed_object);
        try {
            getMainActivity().presentNewFragment(newInstance(SchedulesFragment.class, program));
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    /**
     * Ties visibility to the enabled state: a disabled button is GONE and frees its space, so the
     * details column lists only actions that apply.
     */
    private static class DisappearingButton extends Button {
        public DisappearingButton(Context context) {
            super(context, null, R.attr.disappearingButtonStyle);
        }

        /**
         * Every setEnabled call, including the later restriction checks, also updates visibility.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setVisibility(enabled ? VISIBLE : GONE);
        }
    }
}
