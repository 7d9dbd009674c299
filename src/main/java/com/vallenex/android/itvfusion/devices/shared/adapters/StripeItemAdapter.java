/*
 * Shows a stripe of CommonInfo items in a recycler list, picking a row layout for each item's type
 * and a matching view holder for each layout. The constructor sets a default layout from the
 * parent object's type, reads the date and time patterns, then subscribes to the parent's paging
 * promise. Each arrival replaces the whole data set, and an error replaces it with an empty list.
 * getItemViewType returns a layout resource id, and createViewHolder maps that id to one of five
 * holder classes. The holders share one date formatter and one Date instance; getFormattedTime
 * applies the formatter's pattern again on every call.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.core.view.ViewCompat;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.ChannelScheduleCarrier;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.UIUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StripeItemAdapter extends RecyclerAdapter<CommonInfo> {
    private static final String TAG = StripeItemAdapter.class.getSimpleName();

    /**
     * Held by reference, not copied; getItem and getData both read this same list.
     */
    private final List<CommonInfo> mDataSet;
    /**
     * Worked out once from the parent in the constructor; only StripeViewHolder reads it, to
     * decide whether to touch its progress bar at all.
     */
    private final boolean mShowProgressBar;

    private final EpgDataManager epgDataManager;

    /**
     * Default row layout for items that are not MOVIE, SEASON or SHOW. It comes from the parent's
     * type, not from each item's type.
     */
    private final int resId;

    /**
     * All three patterns are set in the constructor before any row is bound. datePattern is for
     * the current year and dateYearPattern is for other years.
     */
    private String datePattern = "";
    private String dateYearPattern = "";
    private String timePattern = "";

    /**
     * Shared by every holder, and its pattern is changing state: each getFormattedTime call
     * applies the date pattern and then the time pattern, so after a call the time pattern is left
     * applied.
     */
    private final SimpleDateFormat mDateFormatter;
    /**
     * Reused by ScheduleVH, which overwrites its time on each bind instead of making a new Date
     * per row.
     */
    private final Date mDateInstance;

    /**
     * Localized word placed between the date and the time by getFormattedTime.
     */
    private final String at;
    private final String mSeason;

    public StripeItemAdapter(Context context, Promise.Holder hopes, ItvParentObject parent, List<CommonInfo> dataSet) {
        super(context, hopes);

        mDataSet = dataSet;

        mShowProgressBar = VodStorefrontManager.isShowProgressBar(parent);
        epgDataManager = ItvSession.getInstance().getEpg();

        // Follows the device's 12/24-hour setting, so 14:05 is shown as "14:05" or as "2:05 PM".
        if (DateFormat.is24HourFormat(context)) {
            timePattern = "HH:mm";
        } else {
            timePattern = "h:mm a";
        }

        // The formatter starts from the other-year pattern, but every format call applies its own
        // pattern first, so that starting pattern is never relied on.
        mDateFormatter = UIUtils.createOtherYearDateFormat();
        dateYearPattern = UIUtils.getOtherYearDatePattern();
        datePattern = UIUtils.getCurrentYearDatePattern();

        mDateInstance = new Date();

        at = context.getString(R.string.search_tv_schedule_time);
        mSeason = context.getString(R.string.season);

        // The parent is passed as a CommonInfo, so a LIVE_CHANNEL parent makes every non-series
        // row use the channel layout.
        resId = getResId(parent);

        // Called last, after every field that the holders and callbacks use has been set.
        subscribe(parent);
    }

    @Override
    protected CommonInfo getItem(int i) {
        return mDataSet.get(i);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataSet;
    }

    @Override
    public int getItemViewType(int i) {
        // MOVIE, SEASON and SHOW always get the series layout whatever the parent is. The view
        // type is the layout resource id itself, and createViewHolder switches on that id.
        CommonInfo item = getItem(i);
        switch (item.getType()) {
            case MOVIE:
            case SEASON:
            case SHOW:
                return R.layout.series_assets_item;
            default:
                return resId;
        }
    }

    /**
     * Each result from the parent's pager replaces the adapter's whole list. Results are not
     * appended.
     */
    public void subscribe(ItvParentObject parent) {
        PagerPromise pager = parent.getPagingPromise();
        pager.checkRefresh();

        // The subscription is recurring, so onArrival can run more than once. It is held by hopes
        // and bound to its fragile object.
        hopes.hold(pager).subscribeRecurring(new Promise.UICallback<List<CommonInfo>>(hopes.getFragile()) {
            @Override
            protected void onArrival(List<CommonInfo> result) {
                finished(result);
            }

            @Override
            protected void onError(Exception cause) {
                // On failure the stripe is emptied instead of keeping items that may be out of
                // date.
                finished(Collections.<CommonInfo>emptyList());
            }

            private void finished(List<CommonInfo> result) {
                replaceAll(result);
            }
        });
    }

    @LayoutRes
    private static int getResId(CommonInfo item) {
        ItvObjectType type = item.getType();

        switch (type) {
            case LIVE_CHANNEL:
                return R.layout.channel_assets_item;
            case LIVE_TV:
                return R.layout.live_tv_item;
            case DVR:
                return R.layout.tv_assets_item;
            default:
                break;
        }

        return R.layout.vod_assets_item;
    }

    @Override
    public RecyclerVH createViewHolder(View view, int viewType) {
        switch (viewType) {
            case R.layout.channel_assets_item:
                return new ChannelVH(view);
            case R.layout.live_tv_item:
                return new LiveTvVH(view);
            case R.layout.series_assets_item:
                return new SeriesVH(view);
            case R.layout.tv_assets_item:
                return new ScheduleVH(view);
        }

        return new StripeViewHolder(view);
    }

    /**
     * Always uses the current-year date pattern, so LiveTvVH shows start times without a year even
     * when the year differs.
     */
    private String getFormattedTime(Date datetime) {
        return getFormattedTime(datetime, datePattern, timePattern);
    }

    /**
     * Formats the date part, switches the shared formatter to the time pattern, formats the time
     * part, then joins them as date, connector word and time separated by single spaces. For
     * example, date D, word W and time T give "D W T".
     */
    private String getFormattedTime(Date datetime, String datePattern, String timePattern) {
        mDateFormatter.applyPattern(datePattern);
        String date = mDateFormatter.format(datetime);

        final String spacingBetweenDateAndTime = " ";

        mDateFormatter.applyPattern(timePattern);
        String time = mDateFormatter.format(datetime);

        return date + spacingBetweenDateAndTime + at + spacingBetweenDateAndTime + time;
    }

    /**
     * Binds a ChannelScheduleCarrier: a channel that is required and a current schedule that may
     * be null.
     */
    private class ChannelVH extends RecyclerVH<ChannelScheduleCarrier> {
        private final TextView channelCallSign;
        private final TextView channelNumber;
        private final TextView channelTitle;

        private final TextView currentScheduleTitle;
        private final TextView currentScheduleEpisodeInfo;
        private final ProgressBar currentScheduleProgressBar;
        private final View tint;

        public ChannelVH(View view) {
            super(view, R.id.channel_logo);

            channelCallSign = view.findViewById(R.id.channel_callsign);
            channelNumber = view.findViewById(R.id.channel_number);
            channelTitle = view.findViewById(R.id.channel_title);

            currentScheduleTitle = view.findViewById(R.id.current_schedule_title);
            currentScheduleEpisodeInfo = view.findViewById(R.id.current_schedule_episode_info);
            currentScheduleProgressBar = view.findViewById(R.id.current_schedule_progress_bar);

            tint = view.findViewById(R.id.assets_item_tint);

            // For edge API levels below 4, the poster is stretched to the full row width.
            if (ItvEdgeManager.getApiLevel() < 4) {
                final ViewGroup.LayoutParams poster_lp = poster.getLayoutParams();
                poster_lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                poster.setLayoutParams(poster_lp);
            }
        }

        @Override
        protected void setTag(Object object, int direction) {
            if (!(object instanceof ChannelScheduleCarrier)) {
                throw new IllegalArgumentException("tag is not a ChannelScheduleCarrier");
            }

            ChannelScheduleCarrier wrapper = (ChannelScheduleCarrier) object;
            super.setTag(wrapper.getChannel(), direction);
        }

        @Override
        public void presentItem(ChannelScheduleCarrier wrapper) throws InstantiationException {
            TvProgram schedule = wrapper.getSchedule();
            TvChannel channel = wrapper.getChannel();

            if (channel == null) {
                throw new IllegalArgumentException("channel cannot be null");
            }

            // The tint is shown only when the channel cannot technically be played.
            tint.setVisibility(channel.isTechnicallyPlayable() ? View.GONE : View.VISIBLE);

            presentImage(channel, channel.getDefaultImageUsage());

            channelNumber.setText(channel.getChannelNumber());

            String callsign = channel.getCallSign();
            // A restricted channel shows the restricted label in place of its call sign.
            if (channel.isRestricted()) {
                callsign = mRestricted;
            }
            channelTitle.setText(callsign);

            if (schedule != null) {
                currentScheduleTitle.setVisibility(View.VISIBLE);
                currentScheduleEpisodeInfo.setVisibility(View.VISIBLE);
                currentScheduleProgressBar.setVisibility(View.VISIBLE);

                String title = "";
                if (!schedule.isRestricted()) {
                    title = schedule.getTitle();
                } else {
                    title = mRestricted;
                }

                currentScheduleTitle.setText(title);
                // The schedule must also implement Episodic, or this cast throws
                // ClassCastException.
                currentScheduleEpisodeInfo.setText(UIUtils.getSeasonEpisodeString(itemView.getContext(), ((Episodic) schedule).getSeasonNumber(), ((Episodic) schedule).getEpisodeNumber()));

                // The max is the duration, and the progress is whole seconds since the start. For
                // example, a start 90,000 ms ago gives 90, so the bar lines up only if getDuration
                // is also in seconds.
                currentScheduleProgressBar.setMax(schedule.getDuration());
                int position = (int) ((System.currentTimeMillis() - schedule.getStartDateTime()) / 1000L);
                currentScheduleProgressBar.setProgress(position);
            } else {
                // With no current schedule, the title, episode and progress rows are all hidden.
                currentScheduleTitle.setVisibility(View.GONE);
                currentScheduleEpisodeInfo.setVisibility(View.GONE);
                currentScheduleProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onImage(ImagePromise.Result result) {
            // If no real logo loaded, the item's title is written into the call-sign view as a
            // text fallback. Otherwise that view is hidden.
            if (result == null || result.isDefault) {
                channelCallSign.setText(item.getTitle());
                channelCallSign.setVisibility(View.VISIBLE);
            } else {
                channelCallSign.setVisibility(View.GONE);
            }
        }
    }

    private class LiveTvVH extends RecyclerVH<TvProgram> {
        private final TextView channelCallSign;
        private final TextView currentScheduleTitle;
        private final TextView currentScheduleEpisodeInfo;
        private final View tint;

        public LiveTvVH(View view) {
            super(view, R.id.channel_logo);

            channelCallSign = view.findViewById(R.id.channel_callsign);
            currentScheduleTitle = view.findViewById(R.id.current_schedule_title);
            currentScheduleEpisodeInfo = view.findViewById(R.id.current_schedule_episode_info);
            tint = view.findViewById(R.id.assets_item_tint);

            if (ItvEdgeManager.getApiLevel() < 4) {
                final ViewGroup.LayoutParams poster_lp = poster.getLayoutParams();
                poster_lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                poster.setLayoutParams(poster_lp);
            }
        }

        @Override
        public void presentItem(TvProgram program) throws InstantiationException {
            // A channel id that is not found leaves the tint hidden, clears the call sign and
            // presents no image for this row.
            TvChannel channel = epgDataManager.getChannelWithId(program.getChannelId());
            if (channel != null) {
                // The tint needs both conditions: the channel cannot be played, and the program is
                // running now.
                tint.setVisibility((!channel.isTechnicallyPlayable() && program.isCurrentlyRunning()) ? View.VISIBLE : View.GONE);
                presentImage(channel, channel.getDefaultImageUsage());
                channelCallSign.setText(channel.getCallSign());
            } else {
                tint.setVisibility(View.GONE);
                channelCallSign.setText("");
            }

            currentScheduleTitle.setVisibility(View.VISIBLE);
            currentScheduleEpisodeInfo.setVisibility(View.VISIBLE);

            String title = "";
            if (!program.isRestricted()) {
                title = program.getTitle();
            } else {
                title = mRestricted;
            }
            currentScheduleTitle.setText(title);
            currentScheduleEpisodeInfo.setText(getFormattedTime(new Date(program.getStartDateTime())));
        }

        @Override
        protected void onImage(ImagePromise.Result result) {
            // The call sign, already set in presentItem, is shown only when the logo is missing or
            // is the default.
            if (result == null || result.isDefault) {
                channelCallSign.setVisibility(View.VISIBLE);
            } else {
                channelCallSign.setVisibility(View.GONE);
            }
        }
    }

    private class ScheduleVH extends RecyclerVH<CommonInfo> {
        private final TextView recordingTitle;
        private final TextView recordingEpisodeInfo;
        private final TextView channelTitle;
        private final TextView on;
        private final TextView startTime;
        private final View tint;

        public ScheduleVH(View view) {
            super(view);

            recordingTitle = view.findViewById(R.id.recording_title);
            recordingEpisodeInfo = view.findViewById(R.id.recording_episode_info);
            channelTitle = view.findViewById(R.id.channel_title);
            on = view.findViewById(R.id.assets_subcat_on);
            startTime = view.findViewById(R.id.assets_subcat_starttime);
            tint = view.findViewById(R.id.assets_item_tint);
        }

        @Override
        public void presentItem(CommonInfo card) throws InstantiationException {
            boolean restricted = card.isRestricted();
            String title = card.getTitle();
            if (restricted) {
                title = mRestricted;
            }
            recordingTitle.setText(title);
            recordingEpisodeInfo.setText(UIUtils.getSeasonEpisodeString(itemView.getContext(), ((Episodic) card).getSeasonNumber(), ((Episodic) card).getEpisodeNumber()));

            String channelCallsign = "";
            TvChannel channel = epgDataManager.getChannelWithId(((TvProgram)card).getChannelId());
            if (channel != null) {
                channelCallsign = channel.getCallSign();
            }
            channelTitle.setText(channelCallsign);

            int viewtint = View.VISIBLE;
            // INVISIBLE keeps the tint's space in the layout. Playable or restricted cards hide
            // it.
            if (card.isTechnicallyPlayable() || restricted) {
                viewtint = View.INVISIBLE;
            }
            tint.setVisibility(viewtint);

            long startTime = ((TvProgram) card).getStartDateTime();

            String recorded = itemView.getContext().getString(R.string.recorded_on) + ":";
            on.setText(recorded);

            // Adds the year only when needed. For example, a start time in the previous calendar
            // year switches to dateYearPattern, while one in the current year keeps datePattern.
            String appliedPattern = datePattern;
            Calendar cal = Calendar.getInstance();
            int currentYear = cal.get(Calendar.YEAR);
            cal.setTimeInMillis(startTime);
            if (currentYear != cal.get(Calendar.YEAR)) {
                appliedPattern = dateYearPattern;
            }

            // Reuses the adapter-wide Date, so the value is only good until the next bind.
            mDateInstance.setTime(startTime);
            this.startTime.setText(getFormattedTime(mDateInstance, appliedPattern, timePattern));
        }
    }

    private class SeriesVH extends RecyclerVH<CommonInfo> {
        private final View textViews;
        private final TextView title;
        private final TextView season;

        public SeriesVH(View view) {
            super(view, R.id.assets_item_poster);

            textViews = view.findViewById(R.id.text_views);
            title = view.findViewById(R.id.assets_subcat_title);
            season = view.findViewById(R.id.assets_subcat_season);
        }

        /**
         * The new right padding is the current left padding plus the given amount, so passing 0
         * makes the right padding equal to the left.
         */
        private void setPaddingRight(int paddingRight) {
            textViews.setPadding(
                    textViews.getPaddingLeft(),
                    textViews.getPaddingTop(),
                    textViews.getPaddingLeft() + paddingRight,
                    textViews.getPaddingBottom());
        }

        @Override
        public void presentItem(CommonInfo card) throws InstantiationException {
            final int padding = 0;

            setPaddingRight(padding);

            // Clears any background left by an earlier bind of this recycled view.
            ViewCompat.setBackground(itemView, null);

            ImageUsage usage = ImageUsage.BROWSE;
            presentImage(card, usage);
        }

        @Override
        protected void onImage(ImagePromise.Result result) {
            // Restricted items always show the restricted label with no season. A real image
            // clears both texts. Otherwise the title is shown, and a season item gets its number
            // formatted with the season word and 2, "extras" for number 0, or nothing for a
            // negative number.
            String title = "";
            String season = "";
            if (item.isRestricted()) {
                title = mRestricted;
            } else if (result == null || result.isDefault) {
                title = item.getTitle();
                if (item instanceof ItvTvSeasonItemObject) {
                    ItvTvSeasonItemObject sItem = (ItvTvSeasonItemObject) item;
                    if (sItem.getNumber() > 0) {
                        season = sItem.getNumberAsString(mSeason, 2);
                    } else if (sItem.getNumber() == 0) {
                        season = this.season.getResources().getString(R.string.extras);
                    }
                }
            }

            this.title.setText(title);
            this.season.setText(season);
        }
    }

    private class StripeViewHolder extends RecyclerVH<CommonInfo> {
        private final TextView title;
        private final View tint;
        private final ProgressBar progressBar;

        private StripeViewHolder(View view) {
            super(view, R.id.assets_item_poster);

            title = view.findViewById(R.id.assets_subcat_title);
            tint = view.findViewById(R.id.assets_item_tint);
            progressBar = view.findViewById(R.id.assets_progress_bar);
        }

        @Override
        public void presentItem(CommonInfo item) throws InstantiationException {
            ItvObjectType type = item.getType();

            // ASSET and VOD_SERIES items request the DETAILS image, and all other types request
            // BROWSE.
            ImageUsage imageUsage = ImageUsage.BROWSE;
            if (item.getType() == ItvObjectType.ASSET || item.getType() == ItvObjectType.VOD_SERIES) {
                imageUsage = ImageUsage.DETAILS;
            }

            presentImage(item, imageUsage);

            boolean restricted = item.isRestricted();
            int viewtint = View.VISIBLE;
            // The tint stays visible only for items that are not series, not playable and not
            // restricted.
            if (type == ItvObjectType.VOD_SERIES
                    || item.isTechnicallyPlayable()
                    || restricted) {
                viewtint = View.INVISIBLE;
            }
            tint.setVisibility(viewtint);

            // When the parent hides progress, the bar's visibility is left as the recycled view
            // had it.
            if (mShowProgressBar) {
                if (item instanceof ItvVodAssetObject) {
                    progressBar.setMax(((ItvVodAssetObject) item).getDuration());
                    // A watched asset whose position is 0 is drawn as a full bar rather than an
                    // empty one.
                    if (((ItvVodAssetObject) item).isWatched() && ((ItvVodAssetObject) item).getPosition() == 0) {
                        progressBar.setProgress(((ItvVodAssetObject) item).getDuration());
                    } else {
                        progressBar.setProgress(((ItvVodAssetObject) item).getPosition());
                    }

                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected void onImage(ImagePromise.Result result) {
            boolean restricted = item.isRestricted();

            // A restricted item always shows its label, even over a real image, because the else
            // branch handles it.
            String titleText = restricted ? mRestricted : item.getTitle();

            if (!restricted && result != null && !result.isDefault) {
                // a real image is shown, so the title overlay is hidden
                title.setText("");
                title.setVisibility(View.INVISIBLE);
            } else {
                title.setText(titleText);
                title.setVisibility(View.VISIBLE);
            }
        }
    }
}
