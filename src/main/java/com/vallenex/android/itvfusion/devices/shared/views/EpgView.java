/*
 * Draws a scrollable programme guide grid with three areas: a header row of time-slot labels, a
 * left column of channels, and a body where each channel's programmes are boxes placed by time. A
 * horizontal pixel is seconds since startMillis times mSecondWidth, and a vertical pixel is
 * channel index times mChannelHeight; currentX and currentY hold the scroll offset in those units.
 * Drags, flings and the goToTime/goToChannel calls drive a Scroller that a ValueAnimator ticks,
 * and resting positions snap to whole slots and rows. When scrolling stops, the EpgListener
 * receives the visible range and an EpgHandler, and programme pages and channel logos come back as
 * messages on that handler. setMaxSlots, setBeginTime and setChannelLineup must run before the
 * first draw, because the pre-draw hook and onDraw read timeLabels and mChannels.
 */
package com.vallenex.android.itvfusion.devices.shared.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import androidx.core.os.ParcelableCompat;
import androidx.core.os.ParcelableCompatCreatorCallbacks;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvSession;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.LayoutUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Paints the grid itself in onDraw instead of using child views. Scroll offsets, layout metrics,
 * branding colours, paints and marker bitmaps all live in fields shared by drawing, gesture
 * handling and the public navigation methods.
 */
public class EpgView extends FrameLayout {

    private static final String TAG = "EpgView";

    /**
     * Value of the channelOrientation attribute (also its default) that selects the side-by-side
     * channel cell: logo or call sign, then channel number, then marker. Any other value gives the
     * stacked cell, with the number over the logo, and bases the grid width on the shorter screen
     * side.
     */
    private static final int HORIZONTAL = 1;

    /**
     * Divisor applied to fling velocity before it reaches Scroller.fling, so a fling travels with
     * half the finger's speed.
     */
    private static final int FLING_SCALE = 2;

    /**
     * Callbacks to the host. Scroll times are epoch milliseconds. Visible ranges are Rects whose
     * left and right are first and last channel indices and whose top and bottom are seconds after
     * startMillis.
     */
    public static interface EpgListener {

        public void onClick(CommonInfo object);

        public void onLongClick(CommonInfo object, int x, int y);

        public void onScroll(long currentTs);

        public void onChannelLineupChanged(TvChannel[] channels);

        /**
         * Called when a scroll or lineup change settles. Data for the given range is expected back
         * as an EpgPage.EpgData message on epgHandler, which EpgHandler routes to setEpgData.
         */
        public void onScrollStopped(Rect visibleRect, TvChannel[] channels, EpgHandler epgHandler);

        /**
         * The message's what field is matched against channel hash codes when a logo bitmap comes
         * back through EpgHandler.
         */
        public void needChannelThumbnail(TvChannel channel, int width, int height, Message message);

        public void onFilterClick(EpgView epgView, EpgDataManager.ChannelFilter channelFilter);

        public void setCurrentFilter(EpgView epgView, EpgDataManager.ChannelFilter filter);

    }

    /**
     * Current lineup in row order. The two parallel arrays below are reallocated at the same
     * length in setChannelLineup. A logo is drawn only when its received flag is set and its entry
     * is non-null; otherwise the call sign is drawn as text.
     */
    private TvChannel[] mChannels;
    private boolean[] channelThumbnailReceived;
    private ChannelLogo[] channelThumbnails;

    /**
     * mData is the programme page being drawn, indexed by absolute channel position. mEpgData is
     * the container it came from, kept so a page that arrives for a scroll's destination can be
     * merged with it. setChannelLineup clears both.
     */
    private EpgPage mData;
    private EpgPage.EpgData mEpgData;
    private DateFormat localizedFormat;

    /**
     * Receives page data and logos for this view. It is passed to every onScrollStopped call.
     */
    private EpgHandler mHandler;
    private EpgListener mListener;

    private GestureDetector mDetector;
    private Scroller mScroller;
    private ValueAnimator mScrollAnimator;
    private Paint mPaint,
            mBackgroundPaint,
            mBitmapPaint,
            mNowTimelinePaint,
            mChannelSelectorPaint,
            mNowTimelineMarkerPaint;
    private TextPaint mTextPaint;

    /**
     * startMillis is the time at grid x = 0. nowMillis is refreshed at each draw and layout
     * calculation.
     */
    private long startMillis;
    private long nowMillis;

    /**
     * mCurrentChannel is the highlighted, outlined row. mCurrentPlayable is matched by URI against
     * each programme to mark it as playing.
     */
    private CommonInfo mCurrentChannel;
    private CommonInfo mCurrentPlayable;
    private EpgDataManager.ChannelFilter mCurrentFilter;

    /**
     * One label per slot, filled by setBeginTime. The slot whose start equals the current slot
     * start is labelled as now, and its index goes into mNowTimeSlotIndex.
     */
    private String[] timeLabels;
    /**
     * Pixels per second. currentX starts at -1 so the pre-draw hook places it at the now slot.
     * mMaxX is the pixel width of all slots. mMaxY is the pixel height of all rows, or -1 when
     * every row fits below the header.
     */
    private double mSecondWidth;
    private int currentX = -1;
    private int currentY;
    private int tempCurrentY;
    private int mMaxX;
    private int mMaxY;


    /**
     * Feature switches read from the session at construction. They decide which shadings, markers
     * and filter icons are used.
     */
    private boolean mCatchupTvEnabled;
    private boolean mRestartTvEnabled;
    private boolean mRemoteSchedulingEnabled;
    private boolean isNewServer;

    /**
     * Set by setCurrentPlayable from the playable's type. mCurrentPlaybackX is the pixel x of the
     * playback position, or -1 when there is none.
     */
    private boolean mPlayingCUTV;
    private boolean mPlayingLiveChannel;
    private int mCurrentPlaybackX;
    /**
     * nowX is the pixel x of the current time, recomputed each draw. nowTimeSlotStartX is the x of
     * the first non-past slot. mReverseSlotCount and mSlotCount are the slots before now and the
     * total slots.
     */
    private int nowX;
    private int nowTimeSlotStartX;
    private int mNowTimeSlotIndex;
    private int mReverseSlotCount;
    private int mSlotCount;


    /**
     * Colours come from branding in initializeEpgView. The restart, catch-up and unrecorded
     * backgrounds are derived from backgroundColor with lightenColor.
     */
    private int textColor;
    private int selectedBackgroundColor;
    private int selectedTextColor;
    private int unrecordedTvBackgroundColor;
    private int unrecordedScheduleTextColor;
    private int restartTvBackgroundColor;
    private int catchupTvBackgroundColor;
    private int restartScheduleTextColor;
    private int catchupScheduleTextColor;
    private int runningScheduleTextColor;
    private int secondLineTextColor;
    private int progressBackgroundColor;
    private int progressColor;
    private int gridColor;
    private int backgroundColor;
    private int timeSlotNowBackgroundColor;
    private int defaultChannelNumberBackground;

    /**
     * Paddings are derived in calculateParams so that text and logos are centred in header and row
     * cells.
     */
    private float mTextSize;
    private float mTimeSlotPadding;
    private float mChannelPadding;
    private float mThumbnailPadding;
    private float mTitleLeftPadding;
    private float mThumbnailMargin;

    /**
     * Pixel width of one slot, which is the body width divided by mTimeSlotCount.
     */
    private double mTimeSlotWidth;

    /**
     * Stays 0 until calculateParams sees a positive width; onLayout recomputes metrics while it is
     * still 0. onDraw declares a local width that hides this field.
     */
    private int width = 0;
    /**
     * One-shot action run when the scroll animation ends, then cleared. It is set by
     * updateBeginTime.
     */
    private Runnable onAnimationEndRunnable;
    /**
     * Collapses repeated postInvalidate calls into one pending redraw. onDraw clears it.
     */
    private boolean invalidateScheduled = false;

    /**
     * Record-state and now-line icons decoded from resources, drawn in programme boxes and on the
     * timeline.
     */
    private Bitmap mRecordMarker;
    private Bitmap mSeriesRecordMarker;
    private Bitmap mRecordMarkerDisabled;
    private Bitmap mSeriesRecordMarkerDisabled;
    private Bitmap mRecordWarningMarker;
    private Bitmap mRecordAssetMarker;
    private Bitmap mRecordCurrentMarker;
    private Bitmap mNowMarkerIcon;
    private Bitmap mChannelFilterAllIcon;
    private Bitmap mChannelFilterCutvIcon;
    private Bitmap mChannelFilterHlsIcon;
    private Bitmap mChannelFilterIcon;
    private Bitmap mRecordFailedMarker;

    /**
     * Cell dimensions in pixels. The attribute constructor sets them; the no-attribute constructor
     * leaves them at zero.
     */
    private float mProgramDelimiterWidth;
    private float mChannelWidth;
    private float mChannelNumberWidth;
    private float mChannelHeight;
    private float timelineMarkerWidth;
    private float playingChannelMarkerWidth;
    private float mChannelMarkerSize;
    private float mTimeSlotHeight;

    /**
     * mTimeSlotCount is how many slots span the body width. mTimeSlotMin is the minutes per slot,
     * used both for pixel scale and for rounding times to slot boundaries.
     */
    private int mTimeSlotCount;
    private int mTimeSlotMin;
    private float mThumbnailWidth;
    private float mThumbnailHeight;
    private int mChannelOrientation;
    /**
     * Per-channel markers: catch-up, network recording, or an empty placeholder, drawn at the
     * right edge of the channel column.
     */
    private Bitmap mChannelCutvMarker, mChannelNdvrMarker, mChannelEmptyMarker;

    /**
     * The filter icon is drawn and the header corner accepts taps only when this exceeds 1.
     */
    private int channelFiltersCount = 1;

    /**
     * Skips attribute reading, so every cell dimension, mTimeSlotCount and mTimeSlotMin keep their
     * zero field defaults.
     */
    public EpgView(Context context) {
        super(context);
        this.initializeEpgView(context);
    }

    public EpgView(Context context, AttributeSet attributes) {
        this(context, attributes, 0);
    }

    /**
     * Reads sizes from the EpgView styleable with fallback defaults, widens the channel column for
     * the font scale in the side-by-side layout, then initialises paints and state.
     */
    public EpgView(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);

        // Only the constructors with attributes read the EpgView attributes and set isNewServer.
        isNewServer = ItvEdgeManager.getApiLevel() >= 4;

        // The TypedArray is recycled in the finally block, so it is returned even if a read
        // throws.
        TypedArray a = context.getTheme().obtainStyledAttributes(attributes, R.styleable.EpgView, defStyle, 0);

        try {

            mChannelWidth = a.getDimension(R.styleable.EpgView_channelWidth, 150.0f);
            mChannelHeight = a.getDimension(R.styleable.EpgView_channelHeight, 48.0f);
            mTimeSlotHeight = a.getDimension(R.styleable.EpgView_timeSlotHeight, 48.0f);
            mTimeSlotMin = a.getInt(R.styleable.EpgView_timeSlotMin, 30);
            mTimeSlotCount = a.getInt(R.styleable.EpgView_timeSlotCount, 4);

            mTextSize = a.getDimension(R.styleable.EpgView_epgTextSize, 18.0f);
            mProgramDelimiterWidth = a.getDimension(R.styleable.EpgView_programDelimiterWidth, 4.0f);

            // These defaults are derived from the channel width and height read just above, so
            // those must be read first. Integer truncation applies: a 150 by 48 cell gives a 75 by
            // 24 thumbnail and a 16 px marker.
            mThumbnailWidth = a.getDimension(R.styleable.EpgView_thumbnailWidth, (int) mChannelWidth / 2);
            mThumbnailHeight = a.getDimension(R.styleable.EpgView_thumbnailHeight, (int) mChannelHeight / 2);

            mChannelMarkerSize = a.getDimension(R.styleable.EpgView_channelMarkerSize, (int) mChannelHeight / 3);

            mChannelOrientation = a.getInt(R.styleable.EpgView_channelOrientation, 1);

            mThumbnailMargin = a.getDimension(R.styleable.EpgView_thumbnailMargin, 10.0f);

        } finally {
            a.recycle();
        }

        Configuration configuration = getResources().getConfiguration();
        float fontScale = configuration.fontScale;

        if (mChannelOrientation == HORIZONTAL) {
            // widen the channel column by the font-scaled growth of its text area
            float scalableWidth = mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 25.0f;
            // With the defaults (150 wide, thumbnail 75, marker 16), the scalable part is 150 - 75
            // - 16 - 25 = 34. At font scale 1.3 the column grows by 0.3 * 34 = 10.2, to 160.2 px.
            mChannelWidth += fontScale * scalableWidth - scalableWidth;
        }

        // The number area is what remains beside the thumbnail, marker and two margins. With the
        // defaults and 10 px margins before scaling, that is 150 - (75 + 16 + 20) = 39 px. The
        // filter icon is centred in this width.
        if (mChannelOrientation == HORIZONTAL) {
            mChannelNumberWidth = (mChannelWidth - (mThumbnailWidth + mChannelMarkerSize + 2 * mThumbnailMargin));
        } else {
            mChannelNumberWidth = mChannelWidth;
        }

        // Runs after the attributes are read because it applies mTextSize to the text paint.
        this.initializeEpgView(context);
    }


    /**
     * Pulls feature flags and colours from the session, loads icons with branding overrides,
     * builds paints, creates the scroller, animator and gesture detector, and registers a one-shot
     * pre-draw hook that sets the initial scroll position.
     */
    private void initializeEpgView(Context context) {
        ItvSession session = ItvSession.getInstance();
        SessionDataManager sessionData = session.getSessionData();
        RecordingsDataManager recordings = session.getRecordings();
        BrandingDataManager branding = session.getBranding();
        mCatchupTvEnabled = sessionData.hasCatchupTV();
        // Channel filter count from the session EPG. It decides whether the filter icon appears.
        channelFiltersCount = session.getEpg().getChannelFiltersCount();
        backgroundColor = branding.getEpgBackground();
        setBackgroundColor(backgroundColor);

        selectedBackgroundColor = branding.getEpgSelectedBackground();
        timeSlotNowBackgroundColor = branding.getEpgTimeSlotNowBackground();

        selectedTextColor = branding.getEpgSelectedTextColor();
        progressBackgroundColor = branding.getEpgProgressBackground();
        progressColor = branding.getEpgProgressBar();
        textColor = branding.getEpgTextColor();
        secondLineTextColor = branding.getEpgSecondLineTextColor();
        runningScheduleTextColor = branding.getEpgRunningScheduleTextColor();
        gridColor = branding.getEpgGridColor();
        unrecordedScheduleTextColor = branding.getUnplayableTextColor();
        int timelineColor = branding.getTimelineColor();
        int timelineMarkerColor = branding.getTimelineMarkerColor();
        int channelSelectorColor = branding.getChannelSelectorColor();
        defaultChannelNumberBackground = branding.getEpgChannelNumberBackground();

        // The resource flag swaps the fallback drawables for the all and catch-up filters. Branded
        // icons, when present, take precedence.
        boolean useHls = context.getResources().getBoolean(R.bool.hls_filter_enabled);

        mChannelFilterAllIcon = brandIcon(branding.getEpgFilterAllIcon(), useHls ? R.drawable.filter_all : R.drawable.filter_cutv);

        // The catch-up icon is loaded only when catch-up is on. getFilterIcon redirects
        // CATCHUP_ENABLED to the HLS filter when it is off.
        if (mCatchupTvEnabled) {
            mChannelFilterCutvIcon = brandIcon(branding.getEpgFilterCutvIcon(), useHls ? R.drawable.filter_cutv : R.drawable.filter_all);
        }

        mChannelFilterHlsIcon = brandIcon(branding.getEpgFilterHlsIcon(), R.drawable.channels_on_device);

        mChannelCutvMarker = brandIcon(branding.getEpgMarkerCutvIcon(), R.drawable.channel_marker_catch_up);
        mChannelNdvrMarker = brandIcon(branding.getEpgMarkerNdvrIcon(), R.drawable.channel_marker_record);
        // The empty marker has no branding override.
        mChannelEmptyMarker = BitmapFactory.decodeResource(getResources(), R.drawable.channel_marker_empty);

        // Derived shades: +10 and +20 percent toward white for restart and catch-up, and -50
        // percent toward black for past, unplayable time.
        restartTvBackgroundColor = lightenColor(backgroundColor, 10);
        catchupTvBackgroundColor = lightenColor(backgroundColor, 20);
        unrecordedTvBackgroundColor = lightenColor(backgroundColor, -50);
        restartScheduleTextColor = textColor;
        catchupScheduleTextColor = textColor;
        // Both the playing-channel outline and the now line take their stroke width from the same
        // dimension.
        playingChannelMarkerWidth = getResources().getDimension(R.dimen.epg_markers_width);
        timelineMarkerWidth = getResources().getDimension(R.dimen.epg_markers_width);
        // Converts 5 dp into pixels for the gap before a programme title.
        mTitleLeftPadding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                5f, context.getResources().getDisplayMetrics());

        mRecordMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_marker);
        mSeriesRecordMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_ser_marker);
        mRecordMarkerDisabled = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_marker_disabled);
        mSeriesRecordMarkerDisabled = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_ser_marker_disabled);
        mRecordWarningMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_warning_marker);
        mRecordAssetMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_asset_marker);
        mRecordCurrentMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_current_marker);
        mRecordFailedMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.rec_failed_marker);

        mNowMarkerIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.epg_now_marker);

        // The handler is handed to the listener on each onScrollStopped and feeds page data and
        // logos back into this view.
        mHandler = new EpgHandler(this);

        mPaint = new Paint();
        mPaint.setColor(gridColor);

        mNowTimelinePaint = new Paint();
        mNowTimelinePaint.setColor(timelineColor);
        mNowTimelinePaint.setStrokeWidth(timelineMarkerWidth);

        mNowTimelineMarkerPaint = new Paint();
        mNowTimelineMarkerPaint.setColor(timelineMarkerColor);
        mNowTimelineMarkerPaint.setStrokeWidth(1);

        mChannelSelectorPaint = new Paint();
        mChannelSelectorPaint.setColor(channelSelectorColor);
        mChannelSelectorPaint.setStrokeWidth(playingChannelMarkerWidth);

        mRestartTvEnabled = sessionData.hasRestartTv();
        // Without playback, the past and unplayable shading and text colour fall back to the
        // normal ones, so nothing looks disabled.
        if (!sessionData.hasPlayback()) {
            unrecordedTvBackgroundColor = backgroundColor;
            unrecordedScheduleTextColor = textColor;
        }
        // The recordings manager may be null; network recording markers then stay off.
        mRemoteSchedulingEnabled = false;
        if (recordings != null) {
            mRemoteSchedulingEnabled = recordings.hasNDVR();
        }
        mTextPaint = new TextPaint();
        mTextPaint.setColor(textColor);
        mTextPaint.setSubpixelText(true);

        mBackgroundPaint = new Paint();
        mBackgroundPaint.setColor(selectedBackgroundColor);

        mBitmapPaint = new Paint();
        mBitmapPaint.setColor(backgroundColor);

        mTextPaint.setTextSize(mTextSize);

        // Flywheel is off, so a new fling does not add the velocity of one still running.
        mScroller = new Scroller(context,
                new DecelerateInterpolator(),
                /* flywheel */ false);
        // The animator's 0 to 1 value is unused and serves only as a frame clock. Each frame
        // advances the Scroller, and callers set the duration to the Scroller's duration before
        // each start.
        mScrollAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                tickScrollAnimation();
            }
        });
        mScrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // nop
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                // nop
            }

            // ValueAnimator also calls this after cancel(), so it runs both when a scroll finishes
            // and when tickScrollAnimation cancels the animator.
            @Override
            public void onAnimationEnd(Animator animation) {

                // If the last frame stopped short of the Scroller's target, the view jumps there.
                // The reported time is the visible rect's top, in seconds, added to the first
                // slot's start.
                if (currentX != mScroller.getFinalX()) {
                    setCurrentX(mScroller.getFinalX());

                    if (mListener != null) {
                        Rect rect = getVisibleRect();
                        mListener.onScroll(TimeUnit.SECONDS.toMillis(rect.top) + getFirstTimeslotStartTime());
                    }
                }
                if (mListener != null) {
                    // The listener receives a copy of the lineup array, so replacing its elements
                    // does not change the view's rows.
                    mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
                }
                // Runs the updateBeginTime follow-up once and clears it, so a later scroll does
                // not repeat it.
                if (onAnimationEndRunnable != null) {
                    onAnimationEndRunnable.run();
                    onAnimationEndRunnable = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // nop
            }
        });

        mDetector = new GestureDetector(context, mGestureListener);
        mDetector.setIsLongpressEnabled(true);

        nowMillis = System.currentTimeMillis();

        localizedFormat = android.text.format.DateFormat.getTimeFormat(context);

        // Above API 23 the view uses no layer; at 23 and below it renders into a hardware layer.
        if (Build.VERSION.SDK_INT > 23) {
            setLayerType(LAYER_TYPE_NONE, null);
        } else {
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        // Removes itself first so it runs before the first draw only. By then the size is known,
        // so metrics can be computed.
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                calculateParams();
                // Pixel start of the first non-past slot. For example, 4 reverse slots of 200 px
                // give x = 800.
                nowTimeSlotStartX = (int) (mReverseSlotCount * mTimeSlotWidth);
                if (currentX < 0) {
                    setCurrentX(nowTimeSlotStartX);
                }
                if (currentY == -1) {
                    setCurrentY(0);
                }
                // Reports the starting time and visible range so the host can load the first page.
                // The mChannels clone requires a lineup to be set.
                if (mListener != null) {
                    mListener.onScroll(getCurrentTime());
                    mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
                }
                return true;
            }
        });
    }

    /**
     * Called for each animator frame. It moves the scroll to the Scroller's current point, clamped
     * so the body never shows beyond the content. For example, mMaxX 4800 with a 1000 px view and
     * a 200 px column allows currentX up to 4000.
     */
    private void tickScrollAnimation() {
        int oldX = currentX;
        int oldY = currentY;
        if (mScroller.computeScrollOffset()) {
            int newX = mScroller.getCurrX();
            if (newX >= 0 && newX + getWidth() - mChannelWidth <= mMaxX) {
                setCurrentX(newX);
            } else if (newX < 0) {
                setCurrentX(0);
            } else {
                setCurrentX((int) (mMaxX - getWidth() + mChannelWidth));
            }
            // Vertical position is clamped the same way against the row height mMaxY.
            if (mScroller.getCurrY() >= 0 && mScroller.getCurrY() + getHeight() - mTimeSlotHeight <= mMaxY) {
                setCurrentY(mScroller.getCurrY());
            } else if (mScroller.getCurrY() < 0) {
                setCurrentY(0);
            } else {
                setCurrentY((int) (mMaxY - getHeight() + mTimeSlotHeight));
            }

            // Stops the Scroller early once the position lands on the top-left corner, or on x 0
            // with y at mMaxY, after starting elsewhere.
            if (oldX != 0 || oldY != 0) {
                if (currentX == 0 && currentY == 0) {
                    mScroller.forceFinished(true);
                }
            }
            if (oldX != 0 || oldY != mMaxY) {
                if (currentX == 0 && currentY == mMaxY) {
                    mScroller.forceFinished(true);
                }
            }

            if (mListener != null) {
                mListener.onScroll(getCurrentTime());
            }
        }

        // When the Scroller is done, x settles on its final value. Cancelling the animator
        // triggers onAnimationEnd, which reports the stop.
        if (isScrollerFinished()) {
            setCurrentX(mScroller.getFinalX());
            mScrollAnimator.cancel();
        }
        invalidate();
    }


    /**
     * Recomputes metrics only while width is still unknown, then reports the visible range on each
     * layout pass so the host can fetch data for it.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (width == 0) {
            calculateParams();
        }

        if (mListener != null) {
            mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
        }
    }

    /**
     * Derives the pixel scale from the view width. Example: width 1000, column 200 and 4 slots
     * give 200 px slots; with 30-minute slots that is 200 / 1800 ≈ 0.111 px per second. With 24
     * slots, mMaxX = 4800.
     */
    private void calculateParams() {
        width = getEpgViewWidth();
        // With no width yet, nothing is computed and width stays 0, so onLayout tries again.
        if (width <= 0) {
            return;
        }
        double oldSecondWidth = mSecondWidth;
        mTimeSlotWidth = (width - mChannelWidth) / mTimeSlotCount;
        mSecondWidth = mTimeSlotWidth / (60 * mTimeSlotMin);

        nowMillis = System.currentTimeMillis();

        nowX = (int) (mSecondWidth * ((nowMillis - startMillis) / 1000.0f));

        mMaxX = (int) (mSlotCount * mTimeSlotWidth);

        // On a width change, currentX is rescaled by the ratio of second widths so the same time
        // stays at the left edge. For example, 1600 at 0.111 becomes 1280 at 0.0889.
        if (oldSecondWidth != 0 && currentX >= 0) {
            setCurrentX((int) (currentX * (mSecondWidth / oldSecondWidth)));
        }
        // mMaxY is set only when the rows overflow the space below the header; -1 tells scrolling
        // and drawing to keep currentY at 0.
        if ((mChannels.length * mChannelHeight) > getHeight() - mTimeSlotHeight) {
            mMaxY = (int) (mChannels.length * mChannelHeight);
        } else {
            mMaxY = -1;
        }

        // Centres text vertically. A 48 px cell with 18 px text gives 15 px above and below.
        mTimeSlotPadding = (mTimeSlotHeight - mTextSize) / 2;

        mChannelPadding = (mChannelHeight - mTextSize) / 2;

        // In the side-by-side layout the logo is centred vertically in the row; in the stacked
        // layout it is centred horizontally in the column, less the marker.
        if (mChannelOrientation == HORIZONTAL) {
            mThumbnailPadding = (mChannelHeight - mThumbnailHeight) / 2;
        } else {
            mThumbnailPadding = (mChannelWidth - mChannelMarkerSize - mThumbnailWidth) / 2;
        }
    }

    /**
     * A size change alters slot width and second width, so metrics are rebuilt before redrawing.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        calculateParams();
        postInvalidate();
    }

    /**
     * Paints in layers, later over earlier: header labels, channel column, programme rows with
     * shading and text, row separators, the now line, then the outer grid lines. Each area is
     * clipped so scrolled content cannot bleed into the others.
     */
    protected void onDraw(Canvas canvas) {

        int max, min;
        float calcX, calcY, tmp, sizeX, sizeY, bottomLine1, bottomLine2, tmpTextSize;

        invalidateScheduled = false;
        nowMillis = System.currentTimeMillis();
        nowX = (int) (mSecondWidth * ((nowMillis - startMillis) / 1000.0f));
        int width = getWidth();
        int height = getHeight();
        // Re-clamps currentY, since the height or the lineup may have changed since the last
        // scroll.
        if (mMaxY == -1) {
            setCurrentY(0);
        } else if (currentY + height - mTimeSlotHeight > mMaxY) {
            setCurrentY((int) (mMaxY - height + mTimeSlotHeight));
        }
        // First and last visible rows. For example, currentY 100, row 48, view height 600 and
        // header 48 give min 2 and max (100 + 552) / 48 = 13, which becomes a count of 12 rows.
        min = Math.max((int) (currentY / Math.round(mChannelHeight)), 0);
        max = Math.min((int) (((currentY + height - mTimeSlotHeight)) / mChannelHeight), mChannels.length - 1);
        if (max >= mChannels.length) {
            max = mChannels.length - 1;
        }
        max = max - min + 1;

        mTextPaint.setColor(textColor);

        // Filter icon centred in the header corner, within the number-area width.
        if (mChannelFilterIcon != null) {
            if (channelFiltersCount > 1) {
                canvas.save();
                canvas.clipRect(0, 0, mChannelWidth, mTimeSlotHeight);
                float fx = mChannelFilterIcon.getWidth();
                float fy = mChannelFilterIcon.getHeight();

                canvas.drawBitmap(mChannelFilterIcon,
                        (mChannelNumberWidth - fx) / 2,
                        (mTimeSlotHeight - fy) / 2, mBitmapPaint);
                canvas.restore();
            }
        }


        // How far the first visible row is pushed above the header line. With the example above,
        // 100 - 2 * 48 = 4 px.
        float channelVerticalDelta = currentY - min * mChannelHeight;
        canvas.save();
        // Clips header drawing to the right of the channel column so labels scroll under the
        // corner.
        canvas.clipRect(mChannelWidth, 0, width, mTimeSlotHeight);

        // Slot index is currentX / slotWidth + i, and each line sits at column + i * slotWidth -
        // currentX % slotWidth. For currentX 500 and 200 px slots, drawing starts at slot 2, 100
        // px left of the body and clipped away.
        for (int i = 0; i < width / mTimeSlotWidth; i++) {
            if ((int) (currentX / mTimeSlotWidth + i) >= timeLabels.length) {
                break;
            }
            canvas.drawLine((float) (mChannelWidth + i * mTimeSlotWidth - currentX % mTimeSlotWidth), 0, (float) (mChannelWidth + i * mTimeSlotWidth - currentX % mTimeSlotWidth), mTimeSlotHeight, mPaint);
            // Slots before now use the past text colour. The now slot gets its own background and
            // a bold, centred label; other labels are left-aligned with a 10 px inset.
            if ((int) (currentX / mTimeSlotWidth + i) < mNowTimeSlotIndex) {
                mTextPaint.setColor(unrecordedScheduleTextColor);
            } else {
                mTextPaint.setColor(textColor);
            }
            if ((int) (currentX / mTimeSlotWidth + i) == mNowTimeSlotIndex) {
                mTextPaint.setColor(selectedTextColor);
                mBackgroundPaint.setColor(timeSlotNowBackgroundColor);
                canvas.drawRect((float) (mChannelWidth + i * mTimeSlotWidth - currentX % mTimeSlotWidth + 1), 0,
                        (float) (mChannelWidth + (i + 1) * mTimeSlotWidth - currentX % mTimeSlotWidth), mTimeSlotHeight, mBackgroundPaint);
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
                canvas.drawText(timeLabels[(int) (currentX / mTimeSlotWidth + i)], (int) (mChannelWidth + i * mTimeSlotWidth - currentX % mTimeSlotWidth + mTimeSlotWidth / 2), (int) (mTimeSlotHeight - mTimeSlotPadding), mTextPaint);
                // The text paint is shared, so alignment and typeface are reset after the now
                // label.
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                mTextPaint.setTypeface(Typeface.DEFAULT);
            } else {
                canvas.drawText(timeLabels[(int) (currentX / mTimeSlotWidth + i)], (int) (mChannelWidth + i * mTimeSlotWidth - currentX % mTimeSlotWidth + 10), (int) (mTimeSlotHeight - mTimeSlotPadding), mTextPaint);
            }
        }

        canvas.restore();

        canvas.save();
        // Channel column: clipped below the header and left of the body.
        canvas.clipRect(0, mTimeSlotHeight, mChannelWidth, height);

        mTextPaint.setColor(textColor);
        mTextPaint.setTextAlign(Paint.Align.RIGHT);

        // Builds one channel cell per visible row. j is the absolute channel index, and the row
        // top is kept below the header when the row is partly scrolled away.
        for (int i = 0; i < max; i++) {
            int j = min + i;
            int j1 = i + 1;
            int j2 = j;
            tmp = (float) i;

            ItvChannelObject tmpChannel = (ItvChannelObject) mChannels[j2];
            calcX = 0;
            calcY = mTimeSlotHeight + Math.max(calcX, mChannelHeight * tmp - channelVerticalDelta + 1);
            tmp = (float) j1;
            sizeY = mTimeSlotHeight + mChannelHeight * tmp - channelVerticalDelta;
            sizeX = mChannelWidth;

            // The highlighted channel's cell gets the selected background before its content is
            // drawn.
            if (mCurrentChannel != null && mCurrentChannel.equals(tmpChannel)) {
                mBackgroundPaint.setColor(selectedBackgroundColor);
                canvas.drawRect(calcX, calcY, sizeX, sizeY, mBackgroundPaint);
            }

            if (j == mChannels.length) {
                break;
            }

            // Catch-up takes precedence over network recording, so a channel shows at most one
            // marker. Otherwise the empty marker fills the slot.
            boolean catchup = mCatchupTvEnabled && tmpChannel.isCatchupEnabled();
            boolean ndvr = !catchup && mRemoteSchedulingEnabled && tmpChannel.isNDVREnabled();

            int origColor = mPaint.getColor();

            Bitmap bitmap = null;

            if (catchup) {
                bitmap = mChannelCutvMarker;
            } else if (ndvr) {
                bitmap = mChannelNdvrMarker;
            } else {
                bitmap = mChannelEmptyMarker;
            }

            if (bitmap != null) {
                canvas.drawBitmap(bitmap, mChannelWidth - mChannelMarkerSize, sizeY - mChannelHeight, mPaint);
            }

            mPaint.setColor(origColor);

            // In the side-by-side layout without a logo, a call sign that fits the thumbnail width
            // (breakText consumes every character) is centred there. A longer one starts at the
            // thumbnail's left edge and is clipped before the marker.
            if (mChannelOrientation == HORIZONTAL) {

                if (!channelThumbnailReceived[j] || channelThumbnails[j] == null) {
                    String drawString = tmpChannel.getCallSign();
                    boolean drawCenter = mTextPaint.breakText(drawString, true, mThumbnailWidth, null) == drawString.length();
                    Paint.Align alignType = Paint.Align.LEFT;
                    float coordinateX = mThumbnailWidth;
                    if (drawCenter) {
                        alignType = Paint.Align.CENTER;
                        coordinateX = mThumbnailWidth / 2;
                    }

                    canvas.save();
                    canvas.clipRect(0, mTimeSlotHeight, mChannelWidth - mChannelMarkerSize, height);
                    mTextPaint.setTextAlign(alignType);
                    canvas.drawText(drawString, (int) (mChannelWidth - mChannelMarkerSize - mThumbnailMargin - coordinateX),
                            (int) (mTimeSlotHeight + mChannelHeight * j1 - channelVerticalDelta - mChannelPadding),
                            mTextPaint);
                    canvas.restore();
                } else {
                    // The logo sits in the thumbnail area, offset by the centring padding
                    // ChannelLogo computed from its size.
                    ChannelLogo logo = channelThumbnails[j];
                    tmp = mThumbnailPadding;

                    canvas.drawBitmap(logo.logo,
                            mChannelWidth - mThumbnailWidth - mChannelMarkerSize - mThumbnailMargin + logo.paddingX,
                            mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + tmp + logo.paddingY,
                            mBitmapPaint);
                }

                mTextPaint.setTextAlign(Paint.Align.CENTER);

                // The x here is half the number area width, the same value computed for
                // mChannelNumberWidth in the constructor, so the number is centred in it.
                String channelNumber = tmpChannel.getChannelNumber();
                canvas.drawText(channelNumber,
                        (int) ((mChannelWidth - mThumbnailWidth - mChannelMarkerSize - 2 * mThumbnailMargin) / 2),
                        (int) (mTimeSlotHeight + mChannelHeight * j1 - channelVerticalDelta - mChannelPadding),
                        mTextPaint
                );

            } else {

                // calcX now holds the usable column width, the column minus the marker.
                calcX = mChannelWidth - mChannelMarkerSize;

                if (!channelThumbnailReceived[j] || channelThumbnails[j] == null) {
                    String drawString = tmpChannel.getCallSign();

                    // Shortens the call sign in proportion to the overflow. Example: a
                    // 20-character name 300 px wide in 150 px gives cutoff 10, so 8 characters
                    // plus an ellipsis. A cutoff below 3 is raised to 3, which keeps one
                    // character.
                    float fullTextWidth = mTextPaint.measureText(drawString);
                    if (fullTextWidth > calcX) {
                        int cutOffPosition = Math.min(drawString.length(), (int) (drawString.length() * (calcX / fullTextWidth)));
                        if (cutOffPosition < 3) {
                            cutOffPosition = 3;
                        }
                        drawString = drawString.substring(0, cutOffPosition - 2).concat("...");
                    }

                    mTextPaint.setTextAlign(Paint.Align.CENTER);
                    // Places the call sign baseline in the row's lower part, where the logo would
                    // be drawn.
                    tmp = mTimeSlotHeight + mChannelHeight * j1 - channelVerticalDelta;
                    sizeY = tmp - (mThumbnailHeight + mTextSize) / 2 + mTextSize;
                    sizeX = calcX / 2;

                    canvas.drawText(drawString,
                            (int) sizeX,
                            (int) sizeY,
                            mTextPaint);

                } else {
                    ChannelLogo logo = channelThumbnails[j];

                    canvas.drawBitmap(logo.logo,
                            mThumbnailPadding + logo.paddingX,
                            mTimeSlotHeight + mChannelHeight * j1 - channelVerticalDelta - mThumbnailHeight + logo.paddingY,
                            mBitmapPaint);
                }

                // When the constructor found API level 4 or higher, the number is left-aligned at
                // the margin over a filled strip. The strip spans the font's top to bottom metrics
                // and the measured text plus one margin on each side. Otherwise the number is
                // centred above the logo area.
                mTextPaint.setTextAlign(isNewServer ? Paint.Align.LEFT : Paint.Align.CENTER);

                int channelNumberX = (int) (calcX / 2);
                int channelNumberY = (int) (mTimeSlotHeight + mChannelHeight * j1 - channelVerticalDelta - mThumbnailHeight - 5);
                Paint.FontMetrics fontMetrics = mTextPaint.getFontMetrics();

                // prevColor 0 means no colour was saved. The strip colour is swapped back before
                // the number text is drawn.
                int prevColor = 0;
                if (isNewServer) {
                    channelNumberX = (int) mThumbnailMargin;
                    channelNumberY = (int) (mTimeSlotHeight + mChannelHeight * j1 - channelVerticalDelta - mThumbnailHeight + mTextSize);

                    prevColor = mTextPaint.getColor();
                    mTextPaint.setColor(defaultChannelNumberBackground);
                    canvas.drawRect(
                            channelNumberX - mThumbnailMargin,
                            channelNumberY + fontMetrics.top,
                            channelNumberX + mTextPaint.measureText(tmpChannel.getChannelNumber()) + mThumbnailMargin,
                            channelNumberY + fontMetrics.bottom,
                            mTextPaint
                    );
                }

                if (prevColor != 0) {
                    mTextPaint.setColor(prevColor);
                }

                canvas.drawText(tmpChannel.getChannelNumber(),
                        channelNumberX,
                        channelNumberY,
                        mTextPaint
                );

                if (isNewServer) {
                    mTextPaint.setColor(prevColor);
                }

                // Puts the alignment back to RIGHT, as set before the loop.
                mTextPaint.setTextAlign(Paint.Align.RIGHT);

            }

        }

        canvas.restore();

        // Programme area: each visible row is drawn under its own clip so nothing reaches the
        // header or column.
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        for (int i = 0; i < max; i++) {
            int channelIndex = i + min;
            ItvChannelObject channel = (ItvChannelObject) mChannels[channelIndex];
            boolean technicallyPlayable = channel.isTechnicallyPlayable();

            // calcX and calcY are reused as the row's top and bottom in the body, clamped to the
            // header line and to the view height.
            calcX = mTimeSlotHeight + Math.max(0, mChannelHeight * i - channelVerticalDelta);
            calcY = Math.min(height, mTimeSlotHeight + mChannelHeight * (i + 1) - channelVerticalDelta);

            canvas.save();
            canvas.clipRect(mChannelWidth, mTimeSlotHeight, width, height);

            boolean currentChannel = mCurrentChannel != null && mCurrentChannel.equals(channel);

            // An unplayable channel is shaded across the whole row. A playable one is shaded only
            // up to the now line, which for nowX 1300 and currentX 1000 is 300 px.
            if (!technicallyPlayable) {
                mBackgroundPaint.setColor(unrecordedTvBackgroundColor);
                canvas.save();
                canvas.clipRect(mChannelWidth, calcX, width, calcY);
                canvas.drawRect(mChannelWidth, calcX, width, calcY, mBackgroundPaint);
                canvas.restore();
            } else {
                if (nowX > currentX) {
                    int cs = Math.min(nowX - currentX, width);
                    float rw = mChannelWidth + cs;

                    mBackgroundPaint.setColor(unrecordedTvBackgroundColor);
                    canvas.drawRect(mChannelWidth, calcX, rw, calcY, mBackgroundPaint);
                }
            }

            // mData is indexed by absolute channel position, matching the visible range last
            // reported to the listener.
            if (mData != null) {
                ItvList<TvProgram> programs = mData.getChannelWithIndex(channelIndex);
                if (programs != null) {

                    // Baselines. A single title sits at the row bottom minus the channel padding.
                    // With two lines the details line is centred for two text heights and the
                    // title sits 1.2 text sizes above it. A 48 px row with 18 px text gives
                    // baselines about 27 px and 6 px above the row bottom.
                    int titleTop = (int) (mTimeSlotHeight + mChannelHeight * (i + 1) - channelVerticalDelta - mChannelPadding);
                    int textSizeTop = (int) (mTimeSlotHeight + mChannelHeight * (i + 1) - channelVerticalDelta - (mChannelHeight - (2 * mTextSize)) / 2 - mTextSize * 1.2f);
                    int detailsTop = (int) (mTimeSlotHeight + mChannelHeight * (i + 1) - channelVerticalDelta - (mChannelHeight - (2 * mTextSize)) / 2);

                    for (int j = 0; j < programs.size(); j++) {
                        TvProgram next = programs.get(j);
                        // Box edges relative to the body's left, clamped to the visible body, so
                        // partly scrolled programmes start at 0 and end at the right edge.
                        float x1 = getProgramStartX(next.getStartDateTime());
                        float x2 = getProgramEndX(next.getEndDateTime(), width);
                        // A programme is current when it spans now and ended when its end has
                        // passed. It counts as playing when it is the current programme of a live
                        // channel being played, or when its URI equals the playable's URI.
                        boolean currentProgram = nowMillis >= next.getStartDateTime() && nowMillis < next.getEndDateTime();
                        boolean cutv = nowMillis > next.getEndDateTime();

                        boolean currentlyPlaying = technicallyPlayable && currentProgram;

                        boolean playing = ((mPlayingLiveChannel && currentChannel && currentlyPlaying)
                                || (mCurrentPlayable != null && next.getUri().equals(mCurrentPlayable.getUri())));

                        boolean restartTv = mRestartTvEnabled && technicallyPlayable && currentlyPlaying && next.isRestartEnabled();

                        boolean catchup = mCatchupTvEnabled && technicallyPlayable && cutv && next.isCatchupEnabled(nowMillis);

                        boolean unrecorded = (!mCatchupTvEnabled && cutv) || (technicallyPlayable && cutv && !next.isCatchupEnabled(nowMillis));

                        // The playing programme gets the progress background over its whole
                        // visible box.
                        if (playing) {
                            x2 = Math.max(x2, 0);
                            mBackgroundPaint.setColor(progressBackgroundColor);

                            canvas.save();
                            canvas.clipRect(mChannelWidth + x1, calcX, mChannelWidth + x2, calcY);
                            canvas.drawRect(mChannelWidth + x1, calcX, mChannelWidth + x2, calcY, mBackgroundPaint);
                            canvas.restore();
                        }

                        canvas.save();
                        canvas.clipRect(mChannelWidth, mTimeSlotHeight, width, height);

                        // The progress bar runs to the now line for live play, and to the playback
                        // position for catch-up, but never before the box start. Example:
                        // mCurrentPlaybackX 1300 and currentX 1000 fill to 300. Other playables
                        // leave it empty.
                        if (playing) {
                            int progressX = (int) x1;
                            mBackgroundPaint.setColor(progressColor);
                            if (mPlayingLiveChannel) {
                                progressX = Math.min(nowX - currentX, width);
                            } else if (mPlayingCUTV) {
                                progressX = Math.max(progressX, Math.min(mCurrentPlaybackX - currentX, width));
                            }
                            canvas.drawRect(mChannelWidth + x1, calcX, mChannelWidth + progressX, calcY, mBackgroundPaint);

                        } else if (currentlyPlaying) {
                            // For a running programme that is not playing, its elapsed part is
                            // repainted over the past shading, in the restart colour when restart
                            // applies and otherwise in the plain background.
                            int cs = Math.min(nowX - currentX, width);

                            if (restartTv) {
                                mBackgroundPaint.setColor(restartTvBackgroundColor);

                            } else {
                                mBackgroundPaint.setColor(backgroundColor);
                            }
                            canvas.drawRect(mChannelWidth + x1, calcX, mChannelWidth + cs, calcY, mBackgroundPaint);

                        } else if (catchup) {
                            // An ended catch-up programme is shaded across its whole box.
                            mBackgroundPaint.setColor(catchupTvBackgroundColor);

                            canvas.drawRect(mChannelWidth + x1, calcX, mChannelWidth + x2, calcY, mBackgroundPaint);

                        }

                        // A start delimiter is always drawn. An end delimiter is drawn only where
                        // a gap of more than 3 px precedes the next programme, or where the last
                        // programme ends before the right edge. Otherwise the next programme's
                        // start line closes the box.
                        mPaint.setStrokeWidth(mProgramDelimiterWidth);

                        tmp = mChannelWidth + x1;
                        sizeY = (mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + mChannelPadding / 2);
                        sizeX = (mTimeSlotHeight + mChannelHeight * (i + 1) - channelVerticalDelta - mChannelPadding / 2);

                        canvas.drawLine(tmp, sizeY, tmp, sizeX, mPaint);

                        if (programs.size() > 0 && j != programs.size() - 1 && x2 < getProgramStartX(programs.get(j + 1).getStartDateTime()) - 3f || j == programs.size() - 1 && x2 < width - mChannelWidth) {
                            tmp = mChannelWidth + x2;
                            sizeY = mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + (mChannelPadding / 2);
                            sizeX = mTimeSlotHeight + mChannelHeight * (i + 1) - channelVerticalDelta - (mChannelPadding / 2);
                            canvas.drawLine(tmp, sizeY, tmp, sizeX, mPaint);
                        }

                        canvas.restore();
                        canvas.save();

                        // Text is clipped to the box less 5 px, so titles never run into the next
                        // programme.
                        tmp = mChannelWidth + x1;
                        canvas.clipRect(tmp, calcX, mChannelWidth + x2 - 5, calcY);


                        // Restricted programmes show a fixed string and no second line. Episodic
                        // ones use the season and episode string when a season number is set, and
                        // otherwise the episode title.
                        String drawString;
                        String secondLineText = "";
                        if (next.isRestricted()) {
                            drawString = getContext().getString(R.string.restricted);
                        } else {
                            drawString = next.getTitle();
                            if (next instanceof Episodic) {
                                Episodic ep = (Episodic) next;
                                if (ep.getSeasonNumber() > 0) {
                                    secondLineText = ep.getSeasonEpisodeString(getContext());
                                } else {
                                    secondLineText = ep.getEpisodeTitle();
                                }
                            }
                        }

                        // Accumulates the width of the record icon plus 10 px, so the title starts
                        // after any icon drawn at x1 + 5.
                        int drawIconas = 0;


                        // A single recording uses a different marker while the programme is
                        // running. Both asset kinds share one marker. Statuses not listed draw no
                        // icon.
                        switch (next.isScheduled()) {
                            case SINGLE_RECORDING:
                                if (currentProgram) {

                                    canvas.drawBitmap(mRecordCurrentMarker,
                                            (int) (mChannelWidth + x1 + 5),
                                            (int) (mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + mChannelPadding),
                                            mBitmapPaint);

                                    drawIconas += mRecordCurrentMarker.getWidth() + 10;
                                } else {


                                    canvas.drawBitmap(mRecordMarker,
                                            (int) (mChannelWidth + x1 + 5),
                                            (int) (mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + mChannelPadding),
                                            mBitmapPaint);

                                    drawIconas += mRecordMarker.getWidth() + 10;
                                }
                                break;
                            case FAILED_ASSET:
                                canvas.drawBitmap(mRecordFailedMarker,
                                        (int) (mChannelWidth + x1 + 5),
                                        (int) (mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + mChannelPadding),
                                        mBitmapPaint);

                                drawIconas += mRecordFailedMarker.getWidth() + 10;
                                break;
                            case SERIES_RECORDING:
                                canvas.drawBitmap(mSeriesRecordMarker,
                                        (int) (mChannelWidth + x1 + 5),
                                        (int) (mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + mChannelPadding),
                                        mBitmapPaint);

                                drawIconas += mSeriesRecordMarker.getWidth() + 10;
                                break;
                            case CONFLICTING_RECORDING:
                                canvas.drawBitmap(mRecordWarningMarker,
                                        (int) (mChannelWidth + x1 + 5),
                                        (int) (mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + mChannelPadding),
                                        mBitmapPaint);

                                drawIconas += mRecordWarningMarker.getWidth() + 10;
                                break;
                            case SINGLE_RECORDING_DISABLED:
                                canvas.drawBitmap(mRecordMarkerDisabled,
                                        (int) (mChannelWidth + x1 + 5),
                                        (int) (mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + mChannelPadding),
                                        mBitmapPaint);

                                drawIconas += mRecordMarkerDisabled.getWidth() + 10;
                                break;
                            case SERIES_RECORDING_DISABLED:

                                canvas.drawBitmap(mSeriesRecordMarkerDisabled,
                                        (int) (mChannelWidth + x1 + 5),
                                        (int) (mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + mChannelPadding),
                                        mBitmapPaint);

                                drawIconas += mSeriesRecordMarkerDisabled.getWidth() + 10;
                                break;

                            case SINGLE_ASSET:
                            case SERIES_ASSET:
                                canvas.drawBitmap(mRecordAssetMarker,
                                        (int) (mChannelWidth + x1 + 5),
                                        (int) (mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + mChannelPadding),
                                        mBitmapPaint);

                                drawIconas += mRecordAssetMarker.getWidth() + 10;
                                break;
                        }


                        // Text colour priority: playing, then past or unplayable, then catch-up,
                        // then restart, then normal.
                        if (playing) {
                            mTextPaint.setColor(runningScheduleTextColor);
                        } else if (unrecorded || !technicallyPlayable) {
                            mTextPaint.setColor(unrecordedScheduleTextColor);
                        } else if (catchup) {
                            mTextPaint.setColor(catchupScheduleTextColor);
                        } else if (restartTv) {
                            mTextPaint.setColor(restartScheduleTextColor);
                        } else {
                            mTextPaint.setColor(textColor);
                        }

                        if (secondLineText.isEmpty()) {
                            canvas.drawText(drawString,
                                    (int) (mChannelWidth + x1 + mTitleLeftPadding + drawIconas),
                                    titleTop, mTextPaint);
                        } else {
                            canvas.drawText(drawString,
                                    (int) (mChannelWidth + x1 + mTitleLeftPadding + drawIconas),
                                    textSizeTop, mTextPaint);
                            // The second line is drawn 1/7 smaller (18 px becomes about 15.4) and
                            // in its own colour. The paint's colour and size are restored
                            // afterwards for the next programme.
                            int prevTextColor = mTextPaint.getColor();
                            tmpTextSize = mTextPaint.getTextSize();
                            if (unrecorded || !technicallyPlayable) {
                                mTextPaint.setColor(unrecordedScheduleTextColor);
                            } else {
                                mTextPaint.setColor(secondLineTextColor);
                            }

                            mTextPaint.setTextSize(tmpTextSize - (tmpTextSize / 7));

                            canvas.drawText(secondLineText,
                                    (int) (mChannelWidth + x1 + mTitleLeftPadding + drawIconas),
                                    detailsTop, mTextPaint);

                            mTextPaint.setColor(prevTextColor);
                            mTextPaint.setTextSize(tmpTextSize);
                        }

                        canvas.restore();

                    }
                }

                // Delimiters used a thicker stroke; the grid needs 1 px again.
                mPaint.setStrokeWidth(1);
            }

            // Outlines the highlighted channel across the full width. Each line is inset by half
            // the stroke so the whole stroke stays inside the row.
            if (currentChannel) {
                canvas.save();
                canvas.clipRect(0, calcX, width, calcY);

                sizeY = mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + 1;
                sizeX = mTimeSlotHeight + mChannelHeight * i - channelVerticalDelta + 1;

                bottomLine1 = playingChannelMarkerWidth / 2;
                bottomLine2 = playingChannelMarkerWidth / 2;

                canvas.drawLine(0, sizeY + bottomLine1, width, sizeX + bottomLine2, mChannelSelectorPaint);

                sizeY = mTimeSlotHeight + mChannelHeight * (i + 1) - channelVerticalDelta;
                sizeX = mTimeSlotHeight + mChannelHeight * (i + 1) - channelVerticalDelta;

                bottomLine1 = playingChannelMarkerWidth / 2;
                bottomLine2 = playingChannelMarkerWidth / 2;

                canvas.drawLine(0, sizeY - bottomLine1, width, sizeX - bottomLine2, mChannelSelectorPaint);

                canvas.restore();
            }

            canvas.restore();
        }

        mPaint.setStrokeWidth(1);
        mPaint.setColor(gridColor);

        canvas.save();
        canvas.clipRect(0, mTimeSlotHeight, width, height);

        // Row separators are drawn last so they sit above all row shading.
        for (int i = 0; i < max; i++) {
            tmp = (float) (mTimeSlotHeight + mChannelHeight * (i + 1) - channelVerticalDelta);
            canvas.drawLine(0, tmp, width, tmp, mPaint);
        }

        canvas.restore();

        // The now line's offset from the body's left edge. It is drawn only while that offset lies
        // within the view width.
        int delta = nowX - currentX;

        if (delta >= 0 && delta <= width) {

            canvas.save();

            canvas.clipRect(mChannelWidth, 0, width, height);

            canvas.drawLine(mChannelWidth + delta, mTimeSlotHeight, mChannelWidth + delta, height, mNowTimelinePaint);

            // The now icon is centred on the line and rests on the header's bottom edge.
            if (mNowMarkerIcon != null) {

                sizeX = mNowMarkerIcon.getWidth();
                sizeY = mNowMarkerIcon.getHeight();

                canvas.drawBitmap(mNowMarkerIcon, mChannelWidth + delta - (sizeX / 2), mTimeSlotHeight - sizeY, mBitmapPaint);
            } else {
                // Without the icon, horizontal lines that widen upward, from the marker width to
                // five times it, form a triangle pointing down at the line.
                for (int i = (int) timelineMarkerWidth; i < (int) (timelineMarkerWidth * 5); i++) {
                    canvas.drawLine(mChannelWidth + delta - i,
                            mTimeSlotHeight - i,
                            mChannelWidth + delta + i,
                            mTimeSlotHeight - i,
                            mNowTimelineMarkerPaint);
                }
            }
            canvas.restore();
        }

        // The column edge and header edge are drawn last over everything. In the side-by-side
        // layout the number-area edge is drawn too.
        canvas.save();
        canvas.clipRect(0, 0, width, height);

        sizeY = mChannelWidth;
        sizeX = mTimeSlotHeight;
        canvas.drawLine(sizeY, 0, sizeY, height, mPaint);
        canvas.drawLine(0, sizeX, width, sizeX, mPaint);

        if (mChannelOrientation == HORIZONTAL) {
            tmp = mChannelNumberWidth;
            canvas.drawLine(tmp, 0, tmp, height, mPaint);
        }

        canvas.restore();
    }

    /**
     * If the detector did not consume the event and the finger lifts, the view glides to the
     * nearest slot and row. onScroll returns false, so drags end here, while taps return true and
     * skip the snap.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = this.mDetector.onTouchEvent(event);
        // A lift after a fling does not snap here, because onFling returns true and does its own
        // snapping.
        if (!result && event.getAction() == MotionEvent.ACTION_UP) {

            float[] snapCoords = getSnapCoordinates(currentX, currentY);

            mScroller.startScroll(currentX, currentY,
                    ((int) snapCoords[0] - currentX), ((int) snapCoords[1] - currentY));

            mScrollAnimator.setDuration(mScroller.getDuration());
            mScrollAnimator.start();

        }

        return result;
    }

    /**
     * Per-gesture state. onDown resets it. A drag's axis is locked once it moves past
     * MIN_DISTANCE, and actionConsumed suppresses clicks after a press stops a scroll.
     */
    private final GestureDetector.SimpleOnGestureListener mGestureListener = new GestureDetector.SimpleOnGestureListener() {

        private boolean actionConsumed;
        private boolean directionDetermined;
        private boolean vertical;

        private static final float MIN_DISTANCE = 10.0f;

        @Override
        public boolean onDown(MotionEvent evt) {
            actionConsumed = false;
            directionDetermined = false;
            vertical = false;
            return true;
        }

        // A long press during a scroll stops it and snaps instead of reporting a click. Otherwise
        // it reports the channel under the finger with the touch point.
        @Override
        public void onLongPress(MotionEvent evt) {
            if (!isScrollerFinished()) {
                float[] snapCoords = getSnapCoordinates(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY,
                        ((int) snapCoords[0] - currentX), ((int) snapCoords[1] - currentY));

                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            } else if (!actionConsumed) {
                if (mListener != null) {
                    mListener.onLongClick(getClickedChannel(evt.getY()), (int) evt.getX(), (int) evt.getY());
                }
            }
        }

        // A tap during a scroll stops it and snaps. Otherwise a tap on the header corner opens the
        // filter, but only with more than one filter; anywhere else it reports the object under
        // the finger.
        @Override
        public boolean onSingleTapUp(MotionEvent evt) {
            if (!isScrollerFinished()) {
                float[] snapCoords = getSnapCoordinates(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY,
                        ((int) snapCoords[0] - currentX), ((int) snapCoords[1] - currentY));

                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            } else if (!actionConsumed) {
                if (mListener != null) {
                    float eventX = evt.getX();
                    float eventY = evt.getY();
                    boolean isFilterClicked = (eventX < mChannelWidth && eventY < mTimeSlotHeight && channelFiltersCount > 1);

                    if (isFilterClicked) {
                        mListener.onFilterClick(EpgView.this, mCurrentFilter);
                    } else {
                        mListener.onClick(getClickedObject(evt.getX(), evt.getY()));
                    }
                }
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent evt) {
            return true;
        }

        // A press that lands during a scroll stops and snaps, then marks the gesture consumed so
        // the following tap or long press is not reported.
        @Override
        public void onShowPress(MotionEvent evt) {
            if (!isScrollerFinished()) {
                float[] snapCoords = getSnapCoordinates(currentX, currentY);
                mScroller.forceFinished(true);
                mScroller.startScroll(currentX, currentY,
                        ((int) snapCoords[0] - currentX), ((int) snapCoords[1] - currentY));

                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();

                actionConsumed = true;
            }
        }


        // The first moves only decide the axis. After that the content moves along that axis
        // alone. Detector distances are old minus new, so dragging left raises currentX. Each step
        // is clamped to the content bounds and reports the new time.
        @Override
        public boolean onScroll(MotionEvent down, MotionEvent move, float distanceX, float distanceY) {

            if (directionDetermined) {
                actionConsumed = false;

                // zero out one or the other, depending on direction
                if (vertical) distanceX = 0;
                else distanceY = 0;

                if (currentX + distanceX >= 0 && currentX + distanceX + getWidth() - mChannelWidth <= mMaxX) {
                    setCurrentX(currentX + (int) distanceX);
                } else if (currentX + distanceX < 0) {
                    setCurrentX(0);
                } else {
                    setCurrentX((int) (mMaxX - getWidth() + mChannelWidth));
                }
                if (mMaxY == -1) {
                    setCurrentY(0);
                } else if (currentY + distanceY >= 0 && currentY + distanceY + getHeight() - mTimeSlotHeight <= mMaxY) {
                    setCurrentY((int) (currentY + distanceY));
                } else if (currentY + distanceY < 0) {
                    setCurrentY(0);
                } else {
                    setCurrentY((int) (mMaxY - getHeight() + mTimeSlotHeight));
                }

                if (mListener != null) {
                    mListener.onScroll(getCurrentTime());
                }

                postInvalidate();
            } else {
                // The axis comes from total displacement since the down event, and vertical wins
                // only when it is larger.
                distanceX = Math.abs(down.getX() - move.getX());
                distanceY = Math.abs(down.getY() - move.getY());
                if (distanceX > MIN_DISTANCE || distanceY > MIN_DISTANCE) {
                    directionDetermined = true;
                    vertical = distanceY > distanceX;
                }
            }

            return false;
        }


        // Flings along the locked axis with negated, halved velocity and unbounded limits. The
        // Scroller's end point is then replaced by the snapped position, and bounds are applied
        // per frame in tickScrollAnimation.
        @Override
        public boolean onFling(MotionEvent down, MotionEvent move, float velocityX, float velocityY) {
            if (directionDetermined) {
                actionConsumed = false;

                mScroller.fling(currentX, currentY,
                        vertical ? 0 : (int) -velocityX / FLING_SCALE,
                        vertical ? (int) -velocityY / FLING_SCALE : 0,
                        Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MAX_VALUE);

                float[] snapCoords = getSnapCoordinates(mScroller.getFinalX(), mScroller.getFinalY(), /* is fling; */ true);
                mScroller.setFinalX((int) snapCoords[0]);
                mScroller.setFinalY((int) snapCoords[1]);

                mScrollAnimator.setDuration(mScroller.getDuration());
                mScrollAnimator.start();
            }
            return true;
        }

    };

    public void setEpgListener(EpgListener listener) {
        this.mListener = listener;
    }

    /**
     * Allocates an empty label per slot. It must precede setBeginTime, which fills exactly
     * mSlotCount labels.
     */
    public void setMaxSlots(int slots) {
        this.mSlotCount = slots;
        this.timeLabels = new String[mSlotCount];
    }

    public void setReverseEpgSlots(int slots) {
        this.mReverseSlotCount = slots;
    }

    /**
     * Returns the channel at the top of the view before the switch, or null when there was no
     * lineup. Logos and programme data are dropped and metrics recomputed, since mMaxY depends on
     * the row count, and the listener is asked to refetch.
     */
    public TvChannel setChannelLineup(TvChannel[] channels, EpgDataManager.ChannelFilter filter) {
        TvChannel resultChannel = null;
        if (mChannels != null) {
            int index = Math.max(currentY / Math.round(mChannelHeight), 0);
            if (index >= 0 && index < mChannels.length) {
                resultChannel = mChannels[index];
            }
        }
        this.mChannels = channels;
        this.channelThumbnails = new ChannelLogo[channels.length];
        this.channelThumbnailReceived = new boolean[channels.length];
        this.mChannelFilterIcon = getFilterIcon(filter);
        this.mCurrentFilter = filter;

        mEpgData = null;
        mData = null;

        calculateParams();
        requestLayout();

        if (mListener != null) {
            mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
            mListener.onChannelLineupChanged(mChannels.clone());
        }

        return resultChannel;
    }

    public EpgDataManager.ChannelFilter getChannelFilter() {
        return mCurrentFilter;
    }

    /**
     * After the delay, animates to the snapped position. Even a zero-distance scroll ends in
     * onAnimationEnd, which reports onScrollStopped and makes the host reload the visible range.
     */
    public void forceRefresh(long delay) {
        mHandler.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        float[] snapCoords = getSnapCoordinates(currentX, currentY);
                        mScroller.startScroll(currentX, currentY,
                                ((int) snapCoords[0] - currentX), ((int) snapCoords[1] - currentY));

                        mScrollAnimator.setDuration(mScroller.getDuration());
                        mScrollAnimator.start();
                    }
                },
                delay
        );
    }

    /**
     * Maps a filter to its header icon. The catch-up filter shows the HLS icon when catch-up is
     * off, because the catch-up icon is not loaded then.
     */
    private Bitmap getFilterIcon(EpgDataManager.ChannelFilter filter) {
        if (!mCatchupTvEnabled && filter == EpgDataManager.ChannelFilter.CATCHUP_ENABLED) {
            filter = EpgDataManager.ChannelFilter.HLS_CHANNELS;
        }
        switch (filter) {
            case ALL:
                return mChannelFilterAllIcon;
            case CATCHUP_ENABLED:
                return mChannelFilterCutvIcon;
            case HLS_CHANNELS:
                return mChannelFilterHlsIcon;
            default:
                // Values other than the three handled ones throw.
                throw new RuntimeException("How did we get here!");
        }
    }

    /**
     * Uses the branded bitmap when the session supplies one, otherwise decodes the given drawable.
     */
    private Bitmap brandIcon(Bitmap icon, int i) {
        return icon == null ? BitmapFactory.decodeResource(getResources(), i) : icon;
    }


    /**
     * The slot at grid x = 0. With 30-minute slots, 4 reverse slots and now at 10:47 in a zone
     * with a whole-hour offset, that is 10:30 minus 2 h, so 08:30.
     */
    private long getFirstTimeslotStartTime() {
        return getNowTimeSlotStartTime() - TimeUnit.MINUTES.toMillis(mReverseSlotCount * mTimeSlotMin);
    }

    /**
     * Floors the epoch milliseconds to a slot multiple. 30-minute slots use 1,800,000 ms, so any
     * time in a slot maps to its start.
     */
    private long getNowTimeSlotStartTime() {
        long millis = System.currentTimeMillis();
        return millis / (mTimeSlotMin * 60 * 1000L) * (mTimeSlotMin * 60 * 1000L);
    }

    /**
     * True while the now line falls in the first slot width of the body.
     */
    private boolean isScrolledToNow() {
        return nowX >= currentX && nowX < (currentX + mTimeSlotWidth);
    }

    /**
     * Rebases the grid on a new begin time while keeping the same time on screen. If the view sits
     * left of the new origin, it first animates there and rebases when the animation ends. If the
     * view is at now, it rebases and scrolls to now. Otherwise it rebases and moves left by one
     * slot width.
     */
    public void updateBeginTime(long millis) {

        if (startMillis != millis) {
            // Example: moving the begin time by 30 minutes at 0.111 px/s shifts by 200 px. With
            // currentX 150, the view animates to x 200, then rebases and lands at 0.
            if (currentX < (millis - startMillis) / 1000 * mSecondWidth) {
                onAnimationEndRunnable = new Runnable() {
                    @Override
                    public void run() {
                        setBeginTime(millis);
                        setCurrentX(currentX - (int) mTimeSlotWidth);
                        invalidate();
                    }
                };
                goToTime(millis);
            } else {
                if (isScrolledToNow()) {
                    setBeginTime(millis);
                    goToTime(System.currentTimeMillis());
                } else {
                    setBeginTime(millis);
                    setCurrentX(currentX - (int) mTimeSlotWidth);
                    invalidate();
                }
            }
        }

        invalidate();
    }

    /**
     * Only negatives are clamped here; callers enforce the bottom limit.
     */
    private void setCurrentY(int currentY) {
        this.currentY = currentY < 0 ? 0 : currentY;
    }

    /**
     * Keeps currentX within [0, mMaxX - body width]. With mMaxX 4800, width 1000 and a 200 px
     * column, 4500 becomes 4000.
     */
    private void setCurrentX(int currentX) {
        currentX = Math.max(0, Math.min(currentX, mMaxX - (width - (int) (double) mChannelWidth)));
        this.currentX = currentX;
    }

    public EpgListener getEpgListener() {
        return mListener;
    }


    public float getThumbnailWidth() {
        return this.mThumbnailWidth;
    }

    public float getThumbnailHeight() {
        return this.mThumbnailHeight;
    }


    /**
     * Labels each slot from the begin time in the device's time format. The now label is set only
     * where a slot start exactly equals the now slot start, so the begin time has to sit on a slot
     * boundary. When no slot matches, mNowTimeSlotIndex keeps its earlier value.
     */
    public void setBeginTime(long beginTimeMillis) {
        startMillis = beginTimeMillis;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(beginTimeMillis);

        long nowTsRounded = getNowTimeSlotStartTime();

        for (int i = 0; i < mSlotCount; i++) {
            if (cal.getTimeInMillis() == nowTsRounded) {
                timeLabels[i] = getContext().getString(R.string.now);
                mNowTimeSlotIndex = i;
            } else {
                timeLabels[i] = localizedFormat.format(cal.getTime());
            }
            cal.add(Calendar.MINUTE, mTimeSlotMin);
        }

    }

    /**
     * A live channel highlights that channel and has no playback x. A catch-up programme
     * highlights its channel and starts the playback x at the programme start. Any other playable
     * clears the highlight.
     */
    public void setCurrentPlayable(CommonInfo playable, boolean updateCurrentProgram) {
        mCurrentPlayable = playable;
        mPlayingLiveChannel = mCurrentPlayable != null && mCurrentPlayable.getType() == ItvObjectType.TV_CHANNEL;
        mPlayingCUTV = mCurrentPlayable != null && mCurrentPlayable.getType() == ItvObjectType.TV_SCHEDULE;

        if (mPlayingLiveChannel) {
            mCurrentChannel = mCurrentPlayable;
            mCurrentPlaybackX = -1;
        } else if (mPlayingCUTV) {
            mCurrentChannel = ((ItvTvAssetObject) mCurrentPlayable).getChannel();
            mCurrentPlaybackX = (int) (((((ItvTvAssetObject) mCurrentPlayable).getStartDateTime() - startMillis) / 1000.0f) * mSecondWidth);
        } else {
            mCurrentChannel = null;
        }

        invalidate();
    }

    /**
     * During catch-up, times past the programme end are held at the end. Times before the grid's
     * begin time mean no playback marker. No redraw is requested.
     */
    public void setCurrentPlaybackDateTime(long dateTime) {
        if (mPlayingCUTV && mCurrentPlayable != null) {
            if (dateTime > ((ItvTvAssetObject) mCurrentPlayable).getEndDateTime()) {
                dateTime = ((ItvTvAssetObject) mCurrentPlayable).getEndDateTime();
            }
        }

        if (dateTime > startMillis) {
            mCurrentPlaybackX = (int) (((dateTime - startMillis) / 1000.0f) * mSecondWidth);
        } else {
            mCurrentPlaybackX = -1;
        }
    }

    public void goToChannel(TvChannel channel) {
        goToChannel(channel, false);
    }

    /**
     * Scrolls to the requested channel, or to the highlighted channel if the request is null or
     * absent, or else to the first row. The target row is snapped, then applied at once or
     * animated.
     */
    public void goToChannel(TvChannel channel, boolean instantGo) {
        int channelIndex = -1;
        if (channel != null) {
            for (int i = 0; i < mChannels.length; i++) {
                if (mChannels[i].equals(channel)) {
                    channelIndex = i;
                    ItvLog.d(TAG, "found requested channel index " + channelIndex);
                    break;
                }
            }
        }
        if (channelIndex == -1 && mCurrentChannel != null) {
            for (int i = 0; i < mChannels.length; i++) {
                if (mChannels[i].equals(mCurrentChannel)) {
                    channelIndex = i;
                    ItvLog.d(TAG, "found playing channel index " + channelIndex);
                    break;
                }
            }
        }
        if (channelIndex == -1) {
            channelIndex = 0;
        }

        // targetY is a relative offset from the current scroll.
        int targetY = (int) getSnapCoordinates(currentX, channelIndex * mChannelHeight)[1] - currentY;
        if (instantGo) {
            currentY += targetY;
            postInvalidate();
        } else {
            mScroller.startScroll(currentX, currentY, 0, targetY);
            mScrollAnimator.setDuration(mScroller.getDuration());
            mScrollAnimator.start();
        }
    }

    public void goToTime(long timeMillis) {
        goToTime(timeMillis, false);
    }

    /**
     * Animates to a time rounded down to its slot. -1 means the now slot, and then the highlighted
     * channel is also brought into view when something is playing. Nothing happens before metrics
     * exist.
     */
    public void goToTime(long timeMillis, boolean calculateVerticalGo) {
        if (mSecondWidth == 0) {
            return;
        }

        boolean determineVertical;

        if (timeMillis == -1) {
            timeMillis = getNowTimeSlotStartTime();
            determineVertical = mPlayingLiveChannel || mPlayingCUTV;
        } else {
            determineVertical = false;
        }

        determineVertical = determineVertical || calculateVerticalGo;

        timeMillis = timeMillis / (mTimeSlotMin * 60 * 1000L) * (mTimeSlotMin * 60 * 1000L);

        int verticalDelta = 0;

        // If the highlighted channel is not in the lineup, its index stays -1, which lies below
        // min and snaps to the top.
        if (determineVertical) {
            int channelIndex = -1;
            if (mCurrentChannel != null) {
                for (int i = 0; i < mChannels.length; i++) {
                    if (mCurrentChannel.equals(mChannels[i])) {
                        channelIndex = i;
                        break;
                    }
                }
            }
            int min = Math.max((int) (currentY / mChannelHeight), 0);
            int max = mChannels.length - 1;
            if (mMaxY != -1) {
                max = Math.min((int) ((currentY + getHeight() - mTimeSlotHeight) / mChannelHeight), mChannels.length - 1);
            }

            if (channelIndex < min || channelIndex > max) {
                int targetY = (int) getSnapCoordinates(currentX, channelIndex * mChannelHeight)[1];
                verticalDelta = targetY - currentY;
            }
        }

        // The horizontal distance uses whole seconds from the begin time, rounded up to a pixel.
        mScroller.startScroll(currentX, currentY,
                (int) Math.ceil(mSecondWidth * ((timeMillis - startMillis) / 1000) - currentX),
                verticalDelta);

        mScrollAnimator.setDuration(mScroller.getDuration());
        mScrollAnimator.start();

    }

    /**
     * Jumps to the slot containing timeMillis without animation, then asks the host for data for
     * the new range.
     */
    public void setTime(long timeMillis) {

        if (timeMillis == -1) {
            timeMillis = getNowTimeSlotStartTime();
        }

        timeMillis = timeMillis / (mTimeSlotMin * 60 * 1000L) * (mTimeSlotMin * 60 * 1000L);

        setCurrentX((int) Math.ceil(mSecondWidth * ((timeMillis - startMillis) / 1000)));

        invalidate();
        requestDataUpdate();
    }

    public void requestDataUpdate() {
        if (mListener != null) {
            mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
        }
    }

    /**
     * Channels are matched by hashCode, the same key logo messages carry in msg.what. With equal
     * hashes the first match wins.
     */
    private int indexOf(CommonInfo channel) {
        return channel == null ? -1 : indexOf(channel.hashCode());
    }

    private int indexOf(int channelHash) {
        if (mChannels != null) {
            for (int i = 0; i < mChannels.length; i++) {
                if (mChannels[i].hashCode() == channelHash) {
                    return i;
                }
            }
        }
        return -1;
    }

    private void showPlayableInView() {
        final int index = indexOf(mCurrentChannel);
        if (index >= 0 && index < mChannels.length) {
            int top = currentY / Math.round(mChannelHeight);
            int bottom = (int) Math.floor((currentY + getHeight() - mTimeSlotHeight) / mChannelHeight);
            if (index <= top || index >= bottom) {
                float[] snapCoords = getSnapCoordinates(mCurrentPlaybackX != -1 ? mCurrentPlaybackX : currentX, index * mChannelHeight);
                if (mCurrentPlaybackX != -1) {
                    setCurrentX((int) snapCoords[0]);
                }
                setCurrentY((int) snapCoords[1]);

                if (mListener != null) {
                    mListener.onScrollStopped(getVisibleRect(), mChannels.clone(), mHandler);
                }
            }
        }
    }

    /**
     * Accepts a page only if its container matches the range now visible, or the range at the end
     * of a running scroll; in that case it is merged with the current page. Other pages are stale
     * and dropped with false.
     */
    private boolean setEpgData(EpgPage.EpgData epgData) {
        Rect originalRect = null;

        if (!mScroller.isFinished()) {
            originalRect = getVisibleRect(mScroller.getFinalX(), mScroller.getFinalY());
        }

        Rect currentRect = getVisibleRect();
        Rect newRect = epgData.getContainer();

        if (newRect.equals(currentRect)) {
            mEpgData = epgData;
            mData = epgData.getData();
        } else if (newRect.equals(originalRect)) {
            mEpgData = epgData.mergeWith(mEpgData);
            mData = mEpgData.getData();
        } else {
            return false;
        }

        invalidate();
        return true;
    }

    /**
     * Time at the body's left edge plus one second. currentX 1800 at 1/9 px/s gives startMillis +
     * 16,201,000 ms.
     */
    private long getCurrentTime() {
        return startMillis + (long) (1000 * (currentX / mSecondWidth + 1));
    }

    public int[] getScrollPositions() {
        return new int[]{currentX, currentY};
    }

    /**
     * Restores positions through the clamping setters, so they stay in range.
     */
    public void setScrollPositions(int[] coords) {
        setCurrentX(coords[0]);
        setCurrentY(coords[1]);
    }

    /**
     * Marks the channel as received even when no bitmap came, so isThumbnailReceived turns true
     * and the cell keeps showing its call sign.
     */
    private void setChannelThumbnail(int channelHash, Bitmap thumbnailBitmap) {
        int index = indexOf(channelHash);
        if (index != -1) {
            if (thumbnailBitmap != null) {
                channelThumbnails[index] = new ChannelLogo(thumbnailBitmap);
            }
            channelThumbnailReceived[index] = true;
        }
        postInvalidate();
    }

    /**
     * Posts one redraw until onDraw runs and clears the flag. Later calls in between are dropped.
     */
    @Override
    public void postInvalidate() {
        if (!invalidateScheduled) {
            invalidateScheduled = true;
            super.postInvalidate();
        }
    }

    /**
     * True except between 00:00 and 00:29 local time: 00:15 gives false, 00:30 gives true.
     */
    public boolean shouldAddOneDayToEpg() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        return hour != 0 || ((float) minute / 60) >= 0.5f;
    }

    /**
     * Compares against the view width, channel column included, so it turns true one column width
     * before the true end.
     */
    public boolean isScrolledToTheEnd() {
        return currentX + width >= mMaxX;
    }

    private float[] getSnapCoordinates(float x, float y) {
        return getSnapCoordinates(x, y, false);
    }

    /**
     * x goes to the nearest slot boundary: 450 with 200 px slots becomes 400. y goes to the
     * nearest row, so 130 with 48 px rows becomes 144, unless the rows fit (0) or the viewport
     * would pass the last row, in which case it goes to the bottom-most scroll.
     */
    private float[] getSnapCoordinates(float x, float y, boolean isFling) {

        float[] result = new float[2];

        result[0] = (float) (Math.ceil(Math.round(x / mTimeSlotWidth) * mTimeSlotWidth));

        if (result[0] < 0) {
            result[0] = 0;
        }

        if (mMaxY == -1 || y == 0) {
            result[1] = 0;
        } else if ((int) ((getHeight() + y - mTimeSlotHeight) / mChannelHeight) < mChannels.length - 1) {
            result[1] = (float) Math.ceil(mChannelHeight * Math.round(y / mChannelHeight));
        } else {
            result[1] = mMaxY - getHeight() + mTimeSlotHeight;
        }

        if (result[1] < 0) {
            result[1] = 0;
        }

        return result;

    }

    /**
     * Returns the rows and seconds shown at the current scroll. The rows are inclusive, and every
     * channel counts when all rows fit.
     */
    private Rect getVisibleRect() {
        float t = mMaxY - getHeight() + mTimeSlotHeight;
        if (t < currentY && t > 0) {
            // if we're resizing and the new height won't fit all the contents,
            // use mMaxY to calculate the height below
            currentY = (int) t;
        }
        return getVisibleRect(currentX, currentY);
    }

    /**
     * Example: x 1800 and y 100 at 1/9 px/s, view 1000 by 600, column 200, header 48 and 48 px
     * rows give channels 2 to 13 and seconds 16200 to 23400.
     */
    private Rect getVisibleRect(float x, float y) {
        int top = Math.max((int) (y / mChannelHeight), 0);
        int bottom = mChannels.length - 1;

        if (mMaxY != -1) {
            bottom = Math.min((int) ((y + getHeight() - mTimeSlotHeight) / mChannelHeight), mChannels.length - 1);
        }

        return new Rect(top, (int) (x / mSecondWidth),
                bottom, (int) ((x + getWidth() - mChannelWidth) / mSecondWidth));
    }

    /**
     * Offsets use whole seconds from the begin time and are clamped to the body, so a box that
     * started off-screen begins at 0.
     */
    private float getProgramStartX(long start) {
        return (float) Math.max(0,
                (((start - startMillis) / 1000L) * mSecondWidth)
                        - currentX
        );
    }

    /**
     * Clamped to the body width, so a box that runs on past the view ends at the right edge.
     */
    private float getProgramEndX(long end, int width) {
        return (float) Math.min(width - mChannelWidth,
                (((end - startMillis) / 1000L) * mSecondWidth)
                        - currentX
        );
    }

    /**
     * Header taps give null. Column taps give the channel in that row. Body taps ask the page for
     * the programme on that row at the tapped time, which is the left-edge time plus the seconds
     * across.
     */
    private CommonInfo getClickedObject(float x, float y) {
        if (y <= mTimeSlotHeight) {
            return null;
        }

        CommonInfo object = null;

        if (x < mChannelWidth) {
            int index = (int) ((currentY + y - mTimeSlotHeight) / mChannelHeight);
            if (index >= 0 && index < mChannels.length) {
                object = mChannels[index];
            }
        } else if (mData != null) {
            long timeNow = getCurrentTime();
            long delta = (long) ((x - mChannelWidth) / mSecondWidth) * 1000;
            object = mData.getProgram((int) ((currentY + y - mTimeSlotHeight) / mChannelHeight), timeNow + delta);
        }

        return object;
    }

    /**
     * Wraps a logo with offsets that centre it in the thumbnail box. A logo larger than the box
     * gets negative offsets and overhangs evenly.
     */
    private class ChannelLogo {
        final Bitmap logo;
        float paddingX = 0.0f;
        float paddingY = 0.0f;

        ChannelLogo(Bitmap bitmap) {
            this.logo = bitmap;
            if (logo != null) {
                paddingX = (mThumbnailWidth - logo.getWidth()) / 2;
                paddingY = (mThumbnailHeight - logo.getHeight()) / 2;
            }
        }
    }

    /**
     * False when the channel is not in the lineup or its logo reply has not arrived.
     */
    public boolean isThumbnailReceived(TvChannel channel) {
        int index = indexOf(channel);
        return index >= 0 && channelThumbnailReceived[index];
    }

    /**
     * Only taps below the header reach the division, so the index is never negative. Rows past the
     * lineup give null.
     */
    private TvChannel getClickedChannel(float y) {
        if (y <= mTimeSlotHeight) {
            return null;
        }

        int index = ((int) (currentY + y - mTimeSlotHeight)) / (int) mChannelHeight;

        if (index < mChannels.length) {
            return mChannels[index];
        } else {
            return null;
        }
    }

    /**
     * Moves each channel a percentage toward 255, or toward 0 when negative; alpha is forced to
     * 255. A component of 100 becomes 100 + 155 * 20 / 100 = 131 at +20, and 100 - 100 * 50 / 100
     * = 50 at -50.
     */
    private int lightenColor(int color, int percent) {
        int R = Color.red(color);
        int G = Color.green(color);
        int B = Color.blue(color);

        int alpha = 255;
        R = Math.max(0, R + (percent > 0 ? 255 - R : R) * percent / 100);
        G = Math.max(0, G + (percent > 0 ? 255 - G : G) * percent / 100);
        B = Math.max(0, B + (percent > 0 ? 255 - B : B) * percent / 100);

        int result = Color.argb(alpha, R, G, B);
        return result;
    }

    /**
     * Advances the Scroller first, so a scroll whose time has run out reports finished even
     * without a frame tick.
     */
    public boolean isScrollerFinished() {
        mScroller.computeScrollOffset();
        return mScroller.isFinished();
    }

    /**
     * Saves the scroll offsets and the current filter.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        return new State(super.onSaveInstanceState(), new Point(currentX, currentY), mCurrentFilter);
    }

    /**
     * The saved filter goes to the listener, and the offsets are applied only when a listener is
     * set. Without one, the view keeps its own state.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        final State savedState = (State) state;
        super.onRestoreInstanceState(savedState.superState);
        if (mListener != null) {
            mListener.setCurrentFilter(EpgView.this, savedState.currentFilter);
            currentX = savedState.coords.x;
            currentY = savedState.coords.y;

            mListener.onScroll(getCurrentTime());
        }
        postInvalidate();
    }

    /**
     * The side-by-side layout uses the view's width. The stacked layout uses the shorter screen
     * side, so the slot scale does not change with rotation.
     */
    private int getEpgViewWidth() {
        if (mChannelOrientation == HORIZONTAL) {
            return getWidth();
        } else {
            return LayoutUtils.getScreenWidth() > LayoutUtils.getScreenHeight() ? LayoutUtils.getScreenHeight() : LayoutUtils.getScreenWidth();
        }
    }


    /**
     * Saved state. The parcel carries the offset point and the filter's enum name.
     */
    public static class State implements Parcelable {

        private Parcelable superState;
        private Point coords;
        private EpgDataManager.ChannelFilter currentFilter;


        State(Parcelable superState, Point coords, EpgDataManager.ChannelFilter currentFilter) {
            this.superState = superState;
            this.coords = coords;
            this.currentFilter = currentFilter;
        }

        /**
         * Reads fields in the order writeToParcel writes them: point, then filter name.
         */
        State(Parcel in, ClassLoader loader) {
            this.coords = in.readParcelable(loader);
            this.currentFilter = EpgDataManager.ChannelFilter.valueOf(in.readString());
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeParcelable(coords, flags);
            out.writeString(currentFilter.name());
        }

        /**
         * Built with ParcelableCompat so the creator receives a class loader for reading the
         * Point.
         */
        public static final Parcelable.Creator<State> CREATOR = ParcelableCompat.newCreator(new ParcelableCompatCreatorCallbacks<State>() {
            @Override
            public State createFromParcel(Parcel parcel, ClassLoader classLoader) {
                return new State(parcel, classLoader);
            }

            @Override
            public State[] newArray(int i) {
                return new State[i];
            }
        });


        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Delivers replies from the host on this handler's thread. Page data goes to setEpgData; any
     * other message is a logo keyed by channel hash.
     */
    public static class EpgHandler extends Handler {

        private final EpgView mEpgView;

        private EpgHandler(EpgView epgView) {
            this.mEpgView = epgView;
        }

        @Override
        public void handleMessage(Message msg) {
            // Anything other than EpgPage.EpgData is cast to Bitmap, so logo messages must carry a
            // Bitmap or null.
            if (msg.obj instanceof EpgPage.EpgData) {
                mEpgView.setEpgData((EpgPage.EpgData) msg.obj);
            } else {
                mEpgView.setChannelThumbnail(msg.what, (Bitmap) msg.obj);
            }
        }

    }
}
