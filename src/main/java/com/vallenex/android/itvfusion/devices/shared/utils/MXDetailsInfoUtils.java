/*
 * Fills in a media details screen: it sizes and loads the poster and background images through
 * chained image promises, builds the action buttons for the asset's kind, and fills the text
 * metadata, badges and people lists. Screen-derived sizes are cached in static fields shared by
 * setImagesAndButtons, ensureMetrics and the image callbacks, so ensureMetrics must run before
 * those sizes are read. setImagesAndButtons sets the view sizes at once, then posts image loading
 * and button creation to run later on the UI thread. Every button is a LinearLayoutButton, whose
 * setEnabled also switches visibility, so a disabled button drops out of the layout.
 */
package com.vallenex.android.itvfusion.devices.shared.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.ItvPersonObject;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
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
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.views.FlowLayout;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

public class MXDetailsInfoUtils {
    /**
     * Package-visible so LogPromiseCallback logs under the same tag.
     */
    static final String TAG = "MXDetailsInfoUtils";
    /**
     * Angles in degrees for rotate: 0 is the resting position and -180 a half turn
     * counterclockwise.
     */
    public static final int START_POSITION_DEGREE = 0;
    public static final int END_POSITION_DEGREE = -180;
    /**
     * Width in pixels that the details images may span; 0 means ensureMetrics has not run yet.
     */
    private static int displayWidth;
    @IdRes
    private static int borderlessRipple;
    /**
     * Alpha given to the background view when it shows a blurred image.
     */
    private static final float BLUR_ALPHA = 0.4f;
    /**
     * The three ratios are used only by the tablet branch of ensureMetrics.
     */
    private static final double POSTER_ASPECT_RATIO = 1.44;
    private static final double POSTER_WIDTH_RATIO = 0.41;
    private static final double TABLET_WIDTH_RATIO = 0.66;
    /**
     * posterHeight, posterWidth and metricsWidthPixels are written only by ensureMetrics;
     * metricsWidthPixels holds the screen width they were computed for.
     */
    private static int posterHeight;
    private static int posterWidth;
    private static int metricsWidthPixels;
    private static final boolean EPISODES_BUTTON_FOR_SCHEDULES_ONLY = false;
    /**
     * Counter that starts at 1 and goes up once per promiseLoadImages call.
     */
    private static int REQUEST_GROUP = 1;


    /**
     * Entry point for the image area and buttons: sizes both image views now, then posts the image
     * requests and the button rebuild. For a restricted asset it hides the images and returns
     * before posting, so neither the images nor the buttons are touched.
     */
    public static void setImagesAndButtons(final Activity activity, final Fragment loader, FragmentManager fm,
                                           final View.OnClickListener listener,
                                           final View rootView,
                                           final LinearLayout.LayoutParams buttonLayoutParams,
                                           final DetailedInfoProvider mInfoProvider, final RecordingsDataManager mRecordingsDataManager,
                                           final BrandingDataManager brandingDataManager, final CommonInfo commonInfo, CommonInfo season,
                                           final VideoDetails asset) {

        // Only a VOD_SERIES object counts as a series; anything else becomes null, so
        // getPosterObject falls back to the asset.
        final CommonInfo series = commonInfo != null && commonInfo.getType() == ItvObjectType.VOD_SERIES ? commonInfo : null;

        final ImageView poster = (ImageView) rootView.findViewById(R.id.details_poster);
        final ImageView secondaryImage = (ImageView) rootView.findViewById(R.id.details_secondary_image);
        final View secondaryImageTint = rootView.findViewById(R.id.details_secondary_image_tint);


        // Returning here also skips addButtons, so the buttons container keeps whatever it already
        // held.
        if (asset.isRestricted()) {
            poster.setVisibility(View.GONE);
            secondaryImage.setVisibility(View.GONE);
            secondaryImageTint.setVisibility(View.GONE);
            return;
        } else {
            poster.setVisibility(View.VISIBLE);
            secondaryImage.setVisibility(View.VISIBLE);
            secondaryImageTint.setVisibility(View.VISIBLE);
        }

        // Must run before the reads of displayWidth and posterHeight below.
        ensureMetrics(rootView);

        final CommonInfo posterObject = getPosterObject(series, season, asset);
        final int width, height;

        // The background view takes one of two shapes. Full width is displayWidth wide at 9/16 of
        // that height, e.g. 1080 gives 1080x607. Poster row is posterHeight tall at 16/9 of that
        // width, e.g. 400 gives 711x400. Both use integer division.
        if (posterObject.getType() == ItvObjectType.VOD_SERIES || posterObject.getType() == ItvObjectType.VOD_SEASON) {
            // When the series or season has no DETAILS image, or is restricted, the episode's own
            // images decide: S_DESC gives full width, DETAILS alone gives the poster row, and
            // neither gives full width.
            if (!posterObject.hasImage(ImageUsage.DETAILS) || posterObject.isRestricted()) {
                if (asset.hasImage(ImageUsage.S_DESC)) {
                    height = displayWidth * 9 / 16;
                    width = displayWidth;
                } else if (asset.hasImage(ImageUsage.DETAILS)) {
                    height = posterHeight;
                    width = height * 16 / 9;
                } else {
                    height = displayWidth * 9 / 16;
                    width = displayWidth;
                }
            } else {
                height = posterHeight;
                width = height * 16 / 9;
            }
        } else {
            // For a non-series asset, a DETAILS image puts the background in the poster row;
            // otherwise it spans the full width.
            if (asset.hasImage(ImageUsage.DETAILS)) {
                height = posterHeight;
                width = height * 16 / 9;
            } else {
                height = displayWidth * 9 / 16;
                width = displayWidth;
            }
        }

        // The casts assume both image views sit directly inside a CollapsingToolbarLayout; any
        // other parent's params would throw ClassCastException.
        CollapsingToolbarLayout.LayoutParams posterLayoutParams = (CollapsingToolbarLayout.LayoutParams) poster.getLayoutParams();
        posterLayoutParams.width = posterWidth;
        posterLayoutParams.height = posterHeight;
        poster.setLayoutParams(posterLayoutParams);

        CollapsingToolbarLayout.LayoutParams layoutParams = (CollapsingToolbarLayout.LayoutParams) secondaryImage.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        secondaryImage.setLayoutParams(layoutParams);

        rootView.requestLayout();

        // Posting defers the work to a later turn of the UI thread's message queue, so the new
        // sizes can be laid out before promiseLoadImages reads the views' getWidth and getHeight.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                // A null activity argument skips both image loading and button creation.
                if (activity == null) {
                    return;
                }
                // The branding background value is used as the background colour of the secondary
                // image while it loads.
                promiseLoadImages(loader, brandingDataManager.getBackground(), poster, secondaryImage, secondaryImageTint, rootView, series, season, asset);
                addButtons(asset, rootView, buttonLayoutParams, mRecordingsDataManager, mInfoProvider, listener, fm);

            }
        });
    }

    /**
     * Computes displayWidth, posterHeight and posterWidth once per screen width. A displayWidth of
     * 0 marks them as not yet computed, and later calls change nothing until widthPixels changes.
     * Tablet example: widthPixels 2000 gives
     * displayWidth 1320, posterHeight 541 and posterWidth 375. Phones use the full width and the
     * dimension resources.
     */
    private static void ensureMetrics(View rootView) {
        final int widthPixels = rootView.getContext().getResources().getDisplayMetrics().widthPixels;
        // Recomputes only when the screen width changes, and the results are static, so every
        // details screen shares them.
        if (displayWidth == 0 || widthPixels != metricsWidthPixels) {
            metricsWidthPixels = widthPixels;
            final boolean tablet = rootView.getContext().getResources().getBoolean(R.bool.tablet);
            if (tablet) {
                displayWidth = (int) (rootView.getContext().getResources().getDisplayMetrics().widthPixels * TABLET_WIDTH_RATIO);
                posterHeight = (int) (displayWidth * POSTER_WIDTH_RATIO);
                posterWidth = (int) (posterHeight / POSTER_ASPECT_RATIO);

            } else {
                // The phone branch truncates the dimension resources to whole pixels.
                displayWidth = rootView.getContext().getResources().getDisplayMetrics().widthPixels;
                posterHeight = (int) rootView.getContext().getResources().getDimension(R.dimen.details_info_secondary_image_height);
                posterWidth = (int) rootView.getContext().getResources().getDimension(R.dimen.details_info_poster_width);
            }
        }
    }

    /**
     * The season wins only if it has a DETAILS image and is not restricted; otherwise the series
     * is used even without an image. With no VOD_SERIES series, the asset itself is returned.
     */
    private static CommonInfo getPosterObject(CommonInfo series, CommonInfo season, CommonInfo asset) {
        if (series != null && series.getType() == ItvObjectType.VOD_SERIES) {
            if (season != null && season.hasImage(ImageUsage.DETAILS) && !season.isRestricted()) {
                return season;
            } else {
                return series;
            }
        } else {
            return asset;
        }
    }

    /**
     * Builds a graph of image promises and subscribes one callback per view. The poster's promise
     * draws on the episode S_DESC image, the season or series DETAILS image and the episode
     * DETAILS image. The background's promise draws on the episode S_DESC image, the blurred
     * episode DETAILS image and the blurred group image.
     */
    private static void promiseLoadImages(final Fragment fragment, final int backgroundColor, @NonNull final ImageView poster, @NonNull final ImageView secondaryImage,
                                          @NonNull final View secondaryImageTint,
                                          @NonNull final View rootView, CommonInfo series, CommonInfo season, VideoDetails asset) {

        // One edge manager from the session singleton serves every request below.
        final ItvEdgeManager edgeManager = ItvSession.getInstance().getEdgeManager();

        // The identity transformer, cast to a raw F1, is passed as the transform to each then
        // call.
        final Functions.F1 callback = (Functions.F1) Promise.IDENTITY_TRANSFORMER;

        // Detaches any promise that an earlier call left on each view's tag, before the new ones
        // are subscribed.
        unsubscribePromise(fragment, poster);
        unsubscribePromise(fragment, secondaryImage);

        // Clears both images and paints the branding colour, so no previous picture stays visible
        // while loading.
        secondaryImage.setBackgroundColor(backgroundColor);
        poster.setImageDrawable(null);
        secondaryImage.setImageDrawable(null);

        // This request is sized from the cached posterWidth and posterHeight, while the others
        // below use the views' current measured sizes.
        final Promise<ImagePromise.Result> episodeDetailsImage =
                new ImagePromise(new ImageRequest.Builder(edgeManager, posterWidth, posterHeight).setCommonInfo(asset).setImageUsage(ImageUsage.DETAILS));

        final Promise<ImagePromise.Result> episodeDescImage =
                new ImagePromise(new ImageRequest.Builder(edgeManager, secondaryImage.getWidth(), secondaryImage.getHeight()).setCommonInfo(asset).setImageUsage(ImageUsage.S_DESC));


        final Promise<ImagePromise.Result> episodeImage = episodeDescImage.then(callback, episodeDetailsImage);


        final Promise<ImagePromise.Result> seasonImage =
                new ImagePromise(new ImageRequest.Builder(edgeManager, poster.getWidth(), poster.getHeight()).setCommonInfo(season).setImageUsage(ImageUsage.DETAILS));

        final Promise<ImagePromise.Result> seriesImage =
                new ImagePromise(new ImageRequest.Builder(edgeManager, poster.getWidth(), poster.getHeight()).setCommonInfo(series).setImageUsage(ImageUsage.DETAILS));

        final Promise<ImagePromise.Result> groupImage = seasonImage.then(callback, seriesImage);


        // setRightImagePromise checks result.builder.isBlurImageRequested() to style a blurred
        // result differently.
        final Promise<ImagePromise.Result> groupBlurred = ImagePromise.blur(groupImage);

        final Promise<ImagePromise.Result> episodeBlurred = ImagePromise.blur(episodeDetailsImage).then(callback, groupBlurred);


        final Promise<ImagePromise.Result> secondaryImagePromise = episodeDescImage.also(groupImage, episodeDetailsImage.then(callback, groupImage));

        final Promise<ImagePromise.Result> tertiaryImagePromise = episodeDescImage.then(callback, episodeBlurred);


        // The poster callback makes the poster INVISIBLE at once; it becomes visible again only
        // when an image arrives.
        subscribePromise(setLeftImagePromise(fragment, poster, secondaryImage, secondaryImageTint), secondaryImagePromise, poster);
        subscribePromise(setRightImagePromise(fragment, secondaryImage, secondaryImageTint, rootView), tertiaryImagePromise, secondaryImage);

        logPromise(episodeDescImage, "episodeDesc");
        logPromise(episodeDetailsImage, "episodeDetails");
        logPromise(episodeImage, "episode");
        logPromise(seasonImage, "season");
        logPromise(seriesImage, "serial");
        logPromise(secondaryImagePromise, "leftImage");
        logPromise(tertiaryImagePromise, "rightImage");
        logPromise(groupImage, "groupImage");
        logPromise(groupBlurred, "blurGroup");
        logPromise(episodeBlurred, "blurGroup");

        // Advanced once per load; not read within this method.
        REQUEST_GROUP += 1;
    }

    private static void logPromise(Promise<ImagePromise.Result> imagePromise, String tag) {
    }

    /**
     * Stores the promise on the view's tag so a later unsubscribePromise can find it, then
     * attaches the callback.
     */
    private static <T> void subscribePromise(Promise.Callback<T> callback, Promise<T> promise, ImageView imageView) {
        imageView.setTag(R.id.tag_promise, promise);
        promise.subscribe(callback);
    }

    private static void unsubscribePromise(Fragment fragment, ImageView imageView) {
        // A null tag, as on the first load, means there is nothing to detach.
        Promise promise = (Promise) imageView.getTag(R.id.tag_promise);
        if (promise != null) {
            promise.unsubscribe(fragment);
        }
    }

    @NonNull
    private static Promise.UICallback<ImagePromise.Result> setLeftImagePromise(Fragment fragment, final ImageView image, final ImageView rightImage, final View secondaryImageTint) {
        image.setVisibility(View.INVISIBLE);
        return new Promise.UICallback<ImagePromise.Result>(fragment) {
            @Override
            protected void onArrival(ImagePromise.Result result) {
                image.setVisibility(View.VISIBLE);
                // A ready drawable is preferred; otherwise the raw bitmap is shown.
                if (result.drawable != null) {
                    image.setImageDrawable(result.drawable);
                } else {
                    image.setImageBitmap(result.bitmap);
                }
            }

            @Override
            protected void onError(Exception e) {
                image.setVisibility(View.GONE);
                secondaryImageTint.setVisibility(View.GONE);

                ViewGroup.LayoutParams layoutParams = rightImage.getLayoutParams();
                layoutParams.width = displayWidth;
                layoutParams.height = layoutParams.width * 9 / 16;
                rightImage.setLayoutParams(layoutParams);
            }

        };
    }

    @NonNull
    private static Promise.UICallback<ImagePromise.Result> setRightImagePromise(Fragment fragment,
                                                                                final ImageView image,
                                                                                final View secondaryImageTint,
                                                                                final View rootView) {


        return new Promise.UICallback<ImagePromise.Result>(fragment) {
            @Override
            protected void onArrival(ImagePromise.Result result) {

                // Recomputes the cached sizes in case the screen width changed between the request
                // and its arrival.
                ensureMetrics(rootView);

                int visibility = View.VISIBLE;

                final ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                // Blurred result: 40% alpha, cropped, and widened to 16:9 of the current height,
                // e.g. height 400 gives width 711.
                if (result.builder.isBlurImageRequested()) {
                    image.setAlpha(BLUR_ALPHA);
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    layoutParams.width = layoutParams.height * 16 / 9;
                } else {
                    image.setAlpha(1.0f);
                    // A sharp DETAILS image is narrowed to the poster width and fitted; a
                    // full-width S_DESC image gets no tint; any other usage hides the tint.
                    if (result.builder.getUsage() == ImageUsage.DETAILS) {
                        layoutParams.width = posterWidth;
                        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else if (result.builder.getUsage() == ImageUsage.S_DESC) {
                        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (layoutParams.width >= displayWidth) {
                            visibility = View.GONE;
                        }
                    } else {
                        visibility = View.GONE;
                    }
                }

                if (visibility != View.GONE) {

                    Drawable drawable;

                    // The tint fade starts where the poster overlap ends; tablets and phones place
                    // the fade stops differently.
                    if (rootView.getContext().getResources().getBoolean(R.bool.tablet)) {
                        drawable = getTabletDrawable(getOverLapSize(displayWidth, layoutParams.width, posterWidth), displayWidth);
                    } else {
                        drawable = getPhoneDrawable(getOverLapSize(displayWidth, layoutParams.width, posterWidth), displayWidth);
                    }

                    // The tint receives the very same LayoutParams object as the image, so both
                    // views share one size.
                    secondaryImageTint.setLayoutParams(layoutParams);
                    secondaryImageTint.setBackgroundDrawable(drawable);

                }

                secondaryImageTint.setVisibility(visibility);

                image.setLayoutParams(layoutParams);
                if (result.drawable != null) {
                    image.setImageDrawable(result.drawable);
                } else {
                    image.setImageBitmap(result.bitmap);
                }
            }

            @Override
            protected void onError(Exception e) {
                image.setVisibility(View.GONE);
                secondaryImageTint.setVisibility(View.GONE);
            }

        };
    }

    /**
     * With cast integration, the provider is told whether a cast session is currently connected;
     * without it, false is always passed.
     */
    public static boolean isTechnicallyPlayable(final Playable playable, final Context context, final DetailedInfoProvider infoProvider) {
        if (ItvSession.getInstance().getSessionData().hasCastIntegration()) {
            CastSession session = CastContext.getSharedInstance(context).getSessionManager().getCurrentCastSession();
            return infoProvider.isCompanionDeviceCapableOfPlaying(playable, session != null && session.isConnected());

        } else {
            return infoProvider.isCompanionDeviceCapableOfPlaying(playable, false);
        }
    }

    /**
     * Clears the container, then adds buttons by asset type. TvRecording is tested first, so a
     * recording takes that branch even if it is also a TvAsset. An asset of any other type gets no
     * buttons.
     */
    private static void addButtons(final VideoDetails asset, final View rootView, LinearLayout.LayoutParams buttonLayoutParams, final RecordingsDataManager mRecordingsDataManager, DetailedInfoProvider infoProvider, View.OnClickListener listener, FragmentManager fragmentManager) {
        final Context context = rootView.getContext();

        final LinearLayout buttonsContainer = (LinearLayout) rootView.findViewById(R.id.details_buttons);
        buttonsContainer.removeAllViews();

            if (asset instanceof TvRecording) {

                // A recording that is not Playable gets null, so its play and resume buttons end
                // up disabled and hidden.
                final Playable playable = asset instanceof Playable? (Playable) asset : null;
                buttonsContainer.addView(getPlayButton(asset, playable, context, infoProvider, listener, buttonLayoutParams));
                buttonsContainer.addView(getResumeButton(asset, playable, context, infoProvider, listener, buttonLayoutParams));

            } else if (asset instanceof TvAsset) {
                // The live channel is used only while the program runs; otherwise the play button
                // for a future program gets null and hides.
                TvChannel channel = ((TvAsset) asset).isCurrentlyRunning() ? ((TvAsset) asset).getChannel() : null;

                // Ended program: catch-up makes the asset itself playable; otherwise the most
                // relevant recording is used when a recordings manager exists; failing both,
                // playable stays null.
                if ((((TvAsset) asset).getEndDateTime() < System.currentTimeMillis())) {

                    Playable playable = null;

                    if (((TvAsset) asset).isCatchupEnabled(System.currentTimeMillis())) {
                        playable = (Playable) asset;
                    } else if (mRecordingsDataManager != null) {
                        final TvRecording mostRelevantRecording = infoProvider.getRecording((TvAsset) asset);
                        playable = mostRelevantRecording instanceof Playable ? (Playable) mostRelevantRecording : null;
                    }

                    buttonsContainer.addView(getPlayButton(asset, playable, context, infoProvider, listener, buttonLayoutParams));
                    buttonsContainer.addView(getResumeButton(asset, playable, context, infoProvider, listener, buttonLayoutParams));

                } else {

                    // For a running or upcoming program, Play starts the channel and Restart
                    // replays the program itself, but only while it runs.
                    final Playable playable = ((TvAsset) asset).isCurrentlyRunning() ? (Playable) asset : null;
                    buttonsContainer.addView(getPlayButton(asset, channel, context, infoProvider, listener, buttonLayoutParams));
                    buttonsContainer.addView(getRestartButton(asset, playable, context, infoProvider, listener, buttonLayoutParams));

                }

                // Added for every TvAsset; getRecordButton hides it when recording is not
                // possible.
                buttonsContainer.addView(getRecordButton(asset, (TvProgram) asset, context, mRecordingsDataManager, listener, buttonLayoutParams));

                // getSeasonObject is tried before getMetadataObject, and at most one sources
                // button is added.
                final CommonInfo seriesObject = ((TvAsset) asset).getSeasonObject();
                final CommonInfo seasonObject = ((TvAsset) asset).getMetadataObject();

                if (seriesObject != null) {
                    buttonsContainer.addView(getSourcesButton(seriesObject, (TvAsset) asset, context, listener, fragmentManager, buttonLayoutParams));
                } else if (seasonObject != null) {
                    buttonsContainer.addView(getSourcesButton(seasonObject, (TvAsset) asset, context, listener, fragmentManager, buttonLayoutParams));
                }

            } else if (asset instanceof VodAsset) {

                final Playable playable = (Playable) asset;
                final Playable trailerPlayable = ((VodAsset) asset).getTrailerPlayable();

                boolean isAsyncRequired = true;

                // Free or owned content shows Resume then Play; other content shows Rent then
                // Resume. A trailer button is always added.
                if (((Purchasable) asset).isFree() || ((Purchasable) asset).isPurchased()) {
                    isAsyncRequired = false;
                } else {
                    buttonsContainer.addView(getRentButton((Purchasable) asset, playable, context, listener, infoProvider, buttonLayoutParams));
                    buttonsContainer.addView(getResumeButton(asset, playable, context, infoProvider, listener, buttonLayoutParams));
                }

                if (!isAsyncRequired) {
                    buttonsContainer.addView(getResumeButton(asset, playable, context, infoProvider, listener, buttonLayoutParams));
                    buttonsContainer.addView(getPlayButton(asset, playable, context, infoProvider, listener, buttonLayoutParams));
                }

                buttonsContainer.addView(getTrailerButton(playable, trailerPlayable, context, listener, infoProvider, buttonLayoutParams));

            }
    }

    /**
     * Every button built by createButtonLayout is this class, so calling setEnabled(false) on it
     * also removes it from the layout.
     */
    private static class LinearLayoutButton extends LinearLayout {

        public LinearLayoutButton(Context context) {
            super(context, null);
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }

    @NonNull
    private static LinearLayout getPlayButton(VideoDetails asset, Playable playable, Context context, DetailedInfoProvider infoProvider, View.OnClickListener listener, LinearLayout.LayoutParams buttonLayoutParams) {

        String title;

        if (playable instanceof TvChannel) {
            title = context.getString(R.string.watch_btn);
        } else if (playable instanceof Purchasable) {
            if (!((Purchasable) playable).isPurchased() && !((Purchasable) playable).isFree()) {
                title = context.getString(R.string.play_btn);
            } else {
                title = context.getString(R.string.play_btn);
            }
        } else {
            title = context.getString(R.string.play_btn);
        }

        final LinearLayout buttonLayout = createButtonLayout(context, buttonLayoutParams, R.drawable.ic_new_details_play, title);

        buttonLayout.setId(R.id.details_play_btn);

        // A recording task gets a disabled button with no tags set.
        if ((asset instanceof TvRecording && ((TvRecording) asset).isTask())) {
            buttonLayout.setEnabled(false);
        } else {
            buttonLayout.setTag(R.id.detailed_object, asset);

            if (playable != null && isTechnicallyPlayable(playable, context, infoProvider)) {
                buttonLayout.setEnabled(true);
                // Position 0 marks playback from the start; setResumeButtonProperties uses -1
                // instead.
                buttonLayout.setTag(R.id.playback_position, 0);
                buttonLayout.setTag(R.id.playback_object, playable);
                buttonLayout.setOnClickListener(listener);

                if (asset.isRestricted()) {
                    buttonLayout.setEnabled(false);
                }

            } else {
                buttonLayout.setEnabled(false);
            }
        }
        return buttonLayout;
    }

    @NonNull
    private static LinearLayout getResumeButton(final VideoDetails asset, Playable playable, Context context, DetailedInfoProvider infoProvider, View.OnClickListener listener, LinearLayout.LayoutParams buttonLayoutParams) {
        final LinearLayout buttonLayout = createButtonLayout(context, buttonLayoutParams, R.drawable.ic_new_details_continue, context.getString(R.string.resume_btn));

        buttonLayout.setId(R.id.details_resume_btn);

        if ((asset instanceof TvRecording && ((TvRecording) asset).isTask())) {
            buttonLayout.setEnabled(false);
        } else {
            buttonLayout.setTag(R.id.detailed_object, asset);

            if (asset instanceof VodAsset) {

                if (!ItvEdgeManager.PURCHASE_ALLOWED && !((Purchasable) asset).isFree() && !((Purchasable) asset).isPurchased()) {
                    buttonLayout.setEnabled(false);
                } else {
                    setResumeButtonProperties(playable, context, infoProvider, buttonLayout, listener, asset);
                }

            } else {
                setResumeButtonProperties(playable, context, infoProvider, buttonLayout, listener, asset);
            }
        }
        return buttonLayout;
    }

    /**
     * Enables resume only when the playable is non-null, technically playable and has a saved
     * position above 0, and the asset is not restricted.
     */
    private static void setResumeButtonProperties(Playable playable, Context context, DetailedInfoProvider infoProvider, LinearLayout buttonLayout, View.OnClickListener listener, VideoDetails asset) {
        if (playable != null && isTechnicallyPlayable(playable, context, infoProvider)
                && playable.getPosition() > 0) {
            buttonLayout.setEnabled(true);
            // Tags position -1, where the play, restart and trailer buttons tag 0.
            buttonLayout.setTag(R.id.playback_position, -1);
            buttonLayout.setTag(R.id.playback_object, playable);
            buttonLayout.setOnClickListener(listener);

            if (asset.isRestricted()) {
                buttonLayout.setEnabled(false);
            }

        } else {
            buttonLayout.setEnabled(false);
        }
    }

    @NonNull
    private static LinearLayout getRestartButton(VideoDetails asset, Playable playable, Context context, DetailedInfoProvider infoProvider, View.OnClickListener listener, LinearLayout.LayoutParams buttonLayoutParams) {
        final LinearLayout buttonLayout = createButtonLayout(context, buttonLayoutParams, R.drawable.ic_new_details_restart, context.getString(R.string.restart_btn));

        buttonLayout.setId(R.id.details_restart_btn);

        if ((asset instanceof TvRecording && ((TvRecording) asset).isTask())) {
            buttonLayout.setEnabled(false);
        } else {
            boolean catchupEnabled = asset instanceof TvProgram ? ((TvProgram) asset).isRestartEnabled() : false;

            buttonLayout.setTag(R.id.detailed_object, asset);

            if (playable != null && isTechnicallyPlayable(playable, context, infoProvider) && catchupEnabled) {
                buttonLayout.setEnabled(true);
                buttonLayout.setTag(R.id.playback_position, 0);
                buttonLayout.setTag(R.id.playback_object, playable);
                buttonLayout.setOnClickListener(listener);

                if (asset.isRestricted()) {
                    buttonLayout.setEnabled(false);
                }

            } else {
                buttonLayout.setEnabled(false);
            }
        }
        return buttonLayout;
    }

    @NonNull
    private static LinearLayout getRecordButton(VideoDetails asset, TvProgram program, Context context, RecordingsDataManager mRecordingsDataManager, View.OnClickListener listener, LinearLayout.LayoutParams buttonLayoutParams) {
        final LinearLayout buttonLayout = createButtonLayout(context, buttonLayoutParams, R.drawable.ic_new_details_rec, context.getString(R.string.record));

        buttonLayout.setId(R.id.details_record_btn);
        buttonLayout.setTag(R.id.detailed_object, asset);

        if (mRecordingsDataManager == null || !mRecordingsDataManager.isRecordable(program)) {
            buttonLayout.setEnabled(false);
        } else {

            setRecordButtonStatus(buttonLayout, program, mRecordingsDataManager, context);
            buttonLayout.setOnClickListener(listener);

            if (asset.isRestricted()) {
                buttonLayout.setEnabled(false);
            }
        }
        return buttonLayout;
    }

    /**
     * Updates the icon found by the button_image id that createButtonLayout assigns. Each listed
     * task state maps to the same record icon; any state not listed leaves drawableResource at -1,
     * so the icon is left unchanged.
     */
    private static void setRecordButtonStatus(LinearLayout buttonLayout, TvProgram program, RecordingsDataManager mRecordingsDataManager, Context context) {

        final ImageView recordIcon = (ImageView) buttonLayout.findViewById(R.id.button_image);

        if (mRecordingsDataManager != null) {
            if (program != null) {
                final Task taskState = mRecordingsDataManager.getScheduledState(program);

                int drawableResource = -1;

                switch (taskState) {
                    case UNSCHEDULED:
                    case SINGLE_RECORDING_DISABLED:
                    case SERIES_RECORDING_DISABLED:
                    case CONFLICTING_RECORDING:
                        drawableResource = R.drawable.ic_new_details_rec;
                        break;

                    case SINGLE_RECORDING:
                    case SERIES_RECORDING:
                        drawableResource = R.drawable.ic_new_details_rec;
                        break;
                }

                if (drawableResource > 0) {
                    recordIcon.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), drawableResource, null));
                }

                recordIcon.setBackgroundResource(0);
                // The icon itself carries the program as its plain tag and is enabled only while
                // the program's end time lies in the future.
                recordIcon.setTag(program);
                recordIcon.setEnabled(program.getEndDateTime() > System.currentTimeMillis());
            }
        } else {
            recordIcon.setEnabled(false);
        }
    }

    @NonNull
    private static LinearLayout getSourcesButton(CommonInfo seasonObject, TvAsset asset, Context context, View.OnClickListener listener, FragmentManager fm, LinearLayout.LayoutParams buttonLayoutParams) {
        final LinearLayout buttonLayout;
        buttonLayout = createButtonLayout(context, buttonLayoutParams, R.drawable.ic_new_details_sources, context.getString(seasonObject.getType() == ItvObjectType.SEASON ? R.string.episodes : R.string.sources));

        buttonLayout.setId(R.id.details_all_episodes_btn);
        buttonLayout.setTag(seasonObject);
        buttonLayout.setTag(R.id.detailed_object, asset);
        buttonLayout.setOnClickListener(listener);

        buttonLayout.setEnabled(true);
        return buttonLayout;
    }

    @NonNull
    private static LinearLayout getRentButton(Purchasable asset, Playable playable, Context context, View.OnClickListener listener, DetailedInfoProvider infoProvider, LinearLayout.LayoutParams buttonLayoutParams) {
        final LinearLayout buttonLayout = createButtonLayout(context, buttonLayoutParams, R.drawable.ic_new_details_rent, context.getString(R.string.rent_btn));

        buttonLayout.setId(R.id.details_rent_btn);

        if (!ItvEdgeManager.PURCHASE_ALLOWED || ((CommonInfo) asset).isRestricted() ||
                infoProvider.isPlaybackPlatformDenied(playable)) {
            buttonLayout.setEnabled(false);
        } else {
            buttonLayout.setEnabled(true);
            buttonLayout.setTag(R.id.detailed_object, asset);
            buttonLayout.setTag(R.id.playback_object, asset);
            buttonLayout.setOnClickListener(listener);
        }
        return buttonLayout;
    }

    @NonNull
    private static LinearLayout getTrailerButton(Playable playable, Playable trailerPlayable, Context context, View.OnClickListener listener, DetailedInfoProvider infoProvider, LinearLayout.LayoutParams buttonLayoutParams) {
        final LinearLayout buttonLayout = createButtonLayout(context, buttonLayoutParams, R.drawable.ic_new_details_trailer, context.getString(R.string.trailer));

        buttonLayout.setId(R.id.details_trailer_btn);

        if ((playable instanceof TvRecording && ((TvRecording) playable).isTask())) {
            buttonLayout.setEnabled(false);
        } else {
            buttonLayout.setTag(R.id.detailed_object, playable);

            if (trailerPlayable != null && isTechnicallyPlayable(trailerPlayable, context, infoProvider)
                    && !infoProvider.isPlaybackPlatformDenied(playable)) {
                buttonLayout.setEnabled(true);
                buttonLayout.setTag(R.id.playback_position, 0);
                buttonLayout.setTag(R.id.playback_object, trailerPlayable);
                buttonLayout.setOnClickListener(listener);

                if (playable.isRestricted()) {
                    buttonLayout.setEnabled(false);
                }

            } else {
                buttonLayout.setEnabled(false);
            }
        }
        return buttonLayout;
    }

    /**
     * Shows the provider's unplayable message unless in picture-in-picture mode; a null message
     * hides the view.
     */
    public static void initIsPlayableView(View rootView, DetailedInfoProvider infoProvider, VideoDetails asset, boolean isPictureInPictureMode) {
        final TextView isPlayableView = (TextView) rootView.findViewById(R.id.details_playable);

        if (infoProvider.getUnplayableMessage(asset) != null) {
            if (isPictureInPictureMode) {
                isPlayableView.setVisibility(View.GONE);
            } else {
                isPlayableView.setText(infoProvider.getUnplayableMessage(asset));
                isPlayableView.setVisibility(View.VISIBLE);
            }
        } else {
            isPlayableView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the timing, duration, genre, channel, description, badges and people views. The
     * duration, genre and channel strings must be non-null because trim is called on them; a blank
     * string hides its view.
     */
    public static void initAssetInfo(View rootView, DetailedInfoProvider infoProvider, VideoDetails asset, final Context context, Long time) {

        final TextView statusView = (TextView) rootView.findViewById(R.id.details_asset_status);
        statusView.setText(infoProvider.getTiming(asset, time));

        final TextView assetDurationView = (TextView) rootView.findViewById(R.id.asset_duration);
        final ImageView durationIcon = (ImageView) rootView.findViewById(R.id.duration_icon);
        final String durationText = infoProvider.getDuration(asset);

        if (!TextUtils.isEmpty(durationText.trim())) {
            assetDurationView.setText(durationText);
            assetDurationView.setVisibility(View.VISIBLE);
            durationIcon.setVisibility(View.VISIBLE);
        } else {
            assetDurationView.setVisibility(View.GONE);
            durationIcon.setVisibility(View.GONE);
        }

        final TextView assetGenreView = (TextView) rootView.findViewById(R.id.details_genre);

        final String assetGenreText = infoProvider.getGenre(asset);

        if (!TextUtils.isEmpty(assetGenreText.trim())) {
            assetGenreView.setText(assetGenreText);
            assetGenreView.setVisibility(View.VISIBLE);
        } else {
            assetGenreView.setVisibility(View.GONE);
        }


        final TextView channelInfoView = (TextView) rootView.findViewById(R.id.details_channel_info);

        final String channelInfo = infoProvider.getChannelInfo(asset);

        if (!TextUtils.isEmpty(channelInfo.trim())) {
            channelInfoView.setText(channelInfo);
            channelInfoView.setVisibility(View.VISIBLE);
        } else {
            channelInfoView.setVisibility(View.GONE);
        }

        final TextView detailsView = (TextView) rootView.findViewById(R.id.details_details);
        detailsView.setText(infoProvider.getDescription(asset));


        final FlowLayout flowLayout = (FlowLayout) rootView.findViewById(R.id.details_asset_categories);
        createRatingViews(flowLayout, asset);

        final FlowLayout directorFlowLayout = (FlowLayout) rootView.findViewById(R.id.details_director);
        createCastView(directorFlowLayout, infoProvider.getDirectorsList(asset), context.getString(R.string.director));

        final FlowLayout castFlowLayout = (FlowLayout) rootView.findViewById(R.id.details_cast);
        createCastView(castFlowLayout, infoProvider.getCastList(asset), context.getString(R.string.cast));


        // Applied after the views are filled, so a restricted asset hides genre, directors and
        // cast even if they have content.
        if (asset.isRestricted()){
            assetGenreView.setVisibility(View.GONE);
            directorFlowLayout.setVisibility(View.GONE);
            castFlowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the badges in a fixed order: HD, CC, then the rating text when non-null. All badges
     * share one LayoutParams object with a right margin.
     */
    public static void createRatingViews(FlowLayout flowLayout, VideoDetails asset) {

        flowLayout.removeAllViews();
        final Context flowContext = flowLayout.getContext();
        final Resources resources = flowContext.getResources();

        FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, (int) resources.getDimension(R.dimen.details_info_padding_left_right_elements), 0);

        if (asset.isHD()) {
            final TextView view = (TextView) LayoutInflater.from(flowContext).inflate(R.layout.details_info_type_layout, flowLayout, false);
            view.setLayoutParams(layoutParams);
            view.setText(flowContext.getString(R.string.hd));
            view.setGravity(Gravity.BOTTOM);
            flowLayout.addView(view);
        }

        if (asset.isCC()) {
            final TextView view = (TextView) LayoutInflater.from(flowContext).inflate(R.layout.details_info_type_layout, flowLayout, false);
            view.setLayoutParams(layoutParams);
            view.setText(flowContext.getString(R.string.cc));
            view.setGravity(Gravity.BOTTOM);
            flowLayout.addView(view);
        }


        if (asset.getRating() != null) {
            final TextView view = (TextView) LayoutInflater.from(flowContext).inflate(R.layout.details_info_type_layout, flowLayout, false);
            view.setLayoutParams(layoutParams);
            view.setText(asset.getRating());
            view.setGravity(Gravity.BOTTOM);
            flowLayout.addView(view);
        }
    }

    /**
     * A null or empty list hides the layout. Otherwise it adds a title view followed by one view
     * per person, all sharing one LayoutParams object with right and bottom margins.
     */
    public static void createCastView(FlowLayout flowLayout, List<ItvPersonObject> people, String title) {

        flowLayout.removeAllViews();
        final Context flowContext = flowLayout.getContext();
        final Resources resources = flowContext.getResources();

        if (people != null && !people.isEmpty()) {
            flowLayout.setVisibility(View.VISIBLE);
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, (int) resources.getDimension(R.dimen.details_info_padding_left_right_elements),
                    (int) resources.getDimension(R.dimen.details_info_padding_top_normal));

            final TextView titleView = (TextView) LayoutInflater.from(flowContext).inflate(R.layout.details_info_title_layout, flowLayout, false);
            titleView.setLayoutParams(layoutParams);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER);
            flowLayout.addView(titleView);

            for (ItvPersonObject p : people) {
                final TextView view = (TextView) LayoutInflater.from(flowContext).inflate(R.layout.details_info_content_layout, flowLayout, false);
                view.setLayoutParams(layoutParams);

                view.setText(p.name);
                view.setGravity(Gravity.CENTER);
                flowLayout.addView(view);

            }
        } else {
            flowLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Animates the view over 200 ms about its centre from the first angle to the second and keeps
     * the end state, e.g. rotate(START_POSITION_DEGREE, END_POSITION_DEGREE, v) turns it from 0 to
     * -180.
     */
    public static void rotate(float toDegrees, float fromDegrees, ImageView downArrow) {
        RotateAnimation rotate = new RotateAnimation(toDegrees, fromDegrees, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(200);
        rotate.setFillAfter(true);

        downArrow.startAnimation(rotate);
    }

    /**
     * Builds a vertical button: an icon with id button_image above a centred title of at most two
     * lines, ellipsized at the end, as wide as buttonLayoutParams.width.
     */
    private static LinearLayout createButtonLayout(Context context, LinearLayout.LayoutParams buttonLayoutParams, int iconId, String title) {

        final LinearLayout buttonLayout = new LinearLayoutButton(context);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        buttonLayout.setBackgroundResource(getBorderlessRippleRes(context));
        buttonLayout.setOrientation(LinearLayout.VERTICAL);

        final ImageView icon = new ImageView(context);
        // The caller's LayoutParams object itself is given to the icon, so every button's icon
        // shares that one instance.
        final LinearLayout.LayoutParams iconLayoutParams = buttonLayoutParams;

        icon.setLayoutParams(iconLayoutParams);

        final Resources resources = context.getResources();
        icon.setImageDrawable(ResourcesCompat.getDrawable(resources, iconId, null));
        icon.setScaleType(ImageView.ScaleType.CENTER);
        icon.setId(R.id.button_image);

        buttonLayout.addView(icon);

        final TextView text = new TextView(context);

        final LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(buttonLayoutParams.width, ViewGroup.LayoutParams.WRAP_CONTENT);

        text.setLayoutParams(textLayoutParams);

        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.details_info_button_text_size));
        text.setTextColor(ResourcesCompat.getColor(resources, R.color.details_info_button_title_color, null));


        final int paddingLeftRight = (int) context.getResources().getDimension(R.dimen.details_info_padding_left_right);

        text.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setMaxLines(2);
        text.setGravity(Gravity.CENTER_HORIZONTAL);

        text.setText(title);

        buttonLayout.addView(text);

        return buttonLayout;
    }

    /**
     * Resolves the theme's borderless ripple once and caches it statically, so later contexts
     * reuse the first theme's value. A result of 0 is looked up again on the next call.
     */
    private static int getBorderlessRippleRes(Context context) {

        if (borderlessRipple == 0) {
            TypedValue typedValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.selectableItemBackgroundBorderless, typedValue, true);
            borderlessRipple = typedValue.resourceId;
        }

        return borderlessRipple;
    }

    /**
     * Both strings must be non-null. A blank title leaves that view's visibility untouched, while
     * a blank description hides its view.
     */
    public static void setTitles(final TextView appLayoutActionBarTitle, final TextView appLayoutActionBarTitleBottom,
                                 String title, String description) {
        if (!TextUtils.isEmpty(title.trim())) {
            appLayoutActionBarTitle.setText(title);
            appLayoutActionBarTitle.setVisibility(View.VISIBLE);
        }
        if (!TextUtils.isEmpty(description.trim())) {
            appLayoutActionBarTitleBottom.setText(description);
            appLayoutActionBarTitleBottom.setVisibility(View.VISIBLE);
        } else {
            appLayoutActionBarTitleBottom.setVisibility(View.GONE);
        }
    }

    /**
     * Opaque up to the overlap and transparent from twice the overlap, both as fractions of the
     * display width, e.g. overlap 100 and width 1080 give 0.093 and 0.185.
     */
    private static Drawable getPhoneDrawable(float border_1, float displayWidth) {
        float border_2 = border_1 * 2;

        return getDrawable(border_1 / displayWidth, border_2 / displayWidth);
    }

    /**
     * Opaque up to the overlap fraction, with the fade always ending at 0.30.
     */
    private static Drawable getTabletDrawable(float publicSpaceWidth, float displayWidth) {
        float border_1 = publicSpaceWidth / displayWidth;
        float border_2 = 0.30f;

        return getDrawable(border_1, border_2);
    }

    /**
     * A PaintDrawable whose shader factory builds a new horizontal gradient across the drawable's
     * width each time it is resized.
     */
    private static Drawable getDrawable(final float border_1, final float border_2) {
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {

                // opaque dark grey fading to fully transparent
                return new LinearGradient(0, 0, width, 0,
                        new int[]{
                                0xFF181818,
                                0xFF181818,
                                0x00181818,
                                0x00181818

                        },
                        new float[]{
                                0, border_1, border_2, width
                        }, Shader.TileMode.REPEAT);
            }
        };


        PaintDrawable p = new PaintDrawable();
        p.setShape(new RectShape());
        p.setShaderFactory(sf);

        return p;
    }

    /**
     * Example: displayWidth 1320, photoBorder 961 and photoWidth 375 give 375 - 359 = 16; the
     * result is negative when photoWidth is below displayWidth - photoBorder.
     */
    private static int getOverLapSize(int displayWidth, int photoBorder, int photoWidth) {
        return photoWidth - (displayWidth - photoBorder);
    }
}
