/*
 * Shows a tablet live TV screen made of a scrollable strip of day labels in the title area and an
 * EPG grid in the content area, and keeps the two in step. onCreateView must set the day counts
 * and the formatter before getContentView and getTitleView read them, and getTitleView needs the
 * EPG view to exist already if an extra day is to be shown. When the grid stops scrolling, its
 * listener asks EpgDataManager for the visible page and for missing channel thumbnails and sends
 * the results back through the grid's handler. A static RefreshHandler holds the attached fragment
 * weakly and refreshes the grid's start time and current playback once a minute, from attach until
 * pause, detach or removal of the fragment.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.drawerlayout.widget.DrawerLayout;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.QuickChannelNavigationHelper;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.itvfusion.devices.shared.views.ExtendedHorizontalScrollView;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LiveTvFragment extends ItvFragment {
    private static final String TAG = LiveTvFragment.class.getSimpleName();

    private EpgView epgView;
    private LinearLayout daysHolder;
    private int reverseEpgDays;
    /**
     * Forward plus reverse EPG days, set in onCreateView; it is the base count of day labels and,
     * at 48 slots per day, the grid's slot count.
     */
    private int maxDisplayedDays;
    private int titleScrollPosition;
    /**
     * Becomes 1 when the grid wants an extra day, so the day strip and the selection loop in
     * setSelectedDay both cover one more label.
     */
    private int dayOffset = 0;
    private DrawerLayout drawer;
    private View thumb;
    private ListView quickChannelsList;
    /**
     * Replaced as a whole by restoreState. If no filter name was saved, getString returns null and
     * valueOf throws, so getContentView keeps its default filter.
     */
    private Bundle savedState = new Bundle();

    /**
     * Shared by all instances and refers to the current fragment only weakly. attach and detach
     * decide which instance its messages update.
     */
    private final static RefreshHandler refreshHandler = new RefreshHandler();
    private DetailedInfoProvider.Formatter mFormatter;

    /**
     * Adds dayCount labels starting reverseEpgDays days before today. Each label has a click tag
     * (the time to jump to) and a separate midnight timestamp under R.id.epg_day_timestamp that
     * setSelectedDay matches against.
     */
    private void populateDays(final LinearLayout daysHolder, final int dayCount) {
        final View.OnClickListener dayClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToTime((long) view.getTag());
            }
        };

        this.daysHolder = daysHolder;

        ItvLog.i(TAG, daysHolder.getWidth() + "");
        final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.day_width), ViewGroup.LayoutParams.MATCH_PARENT);
        final GregorianCalendar calendar = new GregorianCalendar();

        calendar.set(GregorianCalendar.MILLISECOND, 0);
        calendar.set(GregorianCalendar.SECOND, 0);
        calendar.set(GregorianCalendar.MINUTE, 0);
        // Hour 24 is normalised by the lenient calendar to next midnight, and the add then steps
        // back. With reverseEpgDays = 2 the first label is midnight two days ago, so index 1 is
        // yesterday, index 2 is today and index 3 is tomorrow.
        calendar.set(GregorianCalendar.HOUR_OF_DAY, 24);
        calendar.add(GregorianCalendar.DAY_OF_MONTH, -1 - reverseEpgDays);

        int selectedCol = brandingDataManager.getSelectedTabTextColor();
        int nonSelectedCol = brandingDataManager.getNonSelectedTabTextColor();
        // ColorStateList uses the first state set that matches. The empty set matches any state,
        // so it must stay last or selected labels would never get their own colour.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_selected}, // selected
                new int[] {}, // any other state
        };
        int[] colors = new int[] {
                selectedCol,
                nonSelectedCol,
        };
        ColorStateList myList = new ColorStateList(states, colors);

        for (int i = 0; i < dayCount; i++) {
            final TextView tv = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, daysHolder, false);
            tv.setLayoutParams(layoutParams);
            tv.setTag(calendar.getTimeInMillis());
            tv.setTag(R.id.epg_day_timestamp, calendar.getTimeInMillis());

            // The labels are placed relative to the index of today. With reverseEpgDays = 0 no
            // index equals -1, so no "yesterday" label appears and index 0 is today.
            if (i == reverseEpgDays - 1) {
                tv.setText(R.string.yesterday);
            } else if (i == reverseEpgDays) {
                tv.setText(R.string.today);
                //"today" uses -1 as click target instead of its midnight timestamp
                tv.setTag(-1L);
            } else if (i == reverseEpgDays + 1) {
                tv.setText(R.string.tomorrow);
            } else {
                tv.setText(mFormatter.formatStartDateTime(calendar.getTimeInMillis(), mFormatter.dayOfWeekDatePattern));
            }
            tv.setOnClickListener(dayClickListener);

            tv.setTextColor(myList);

            daysHolder.addView(tv);

            //moving to next day
            calendar.roll(GregorianCalendar.DAY_OF_MONTH, true);
            if (calendar.get(GregorianCalendar.DAY_OF_MONTH) == 1) {
                calendar.roll(GregorianCalendar.MONTH, true);
                if (calendar.get(GregorianCalendar.MONTH) == GregorianCalendar.JANUARY) {
                    calendar.roll(GregorianCalendar.YEAR, true);
                }
            }
        }
        // Today starts selected. No other label is selected yet, so nothing has to be cleared.
        setSelectedDayByIndex(reverseEpgDays);
    }

    private void goToTime(long time) {
        goToTime(time, false);
    }

    /**
     * setOnly picks epgView.setTime instead of goToTime. Day clicks go through the one-argument
     * form and always pass false.
     */
    private void goToTime(long time, boolean setOnly) {
        if (setOnly) {
            epgView.setTime(time);
        } else {
            epgView.goToTime(time);
        }
    }

    /**
     * Called on every grid scroll. It selects the label whose midnight tm satisfies tm <= time <
     * tm + 24h and clears all the others. For example, 10:00 today falls in today's window and in
     * no other.
     */
    private void setSelectedDay(long time) {
        if (daysHolder == null) {
            return;
        }

        // With the extra day present and the grid at its end, the last label is forced on and the
        // earlier ones are cleared, whatever the scroll time is.
        if (dayOffset != 0 && epgView.isScrolledToTheEnd() && daysHolder.getChildAt(maxDisplayedDays) != null) {
            setSelectedDayByIndex(maxDisplayedDays);
            for (int i = 0; i < maxDisplayedDays; i++) {
                daysHolder.getChildAt(i).setSelected(false);
            }
            return;
        }

        // The bound equals the count passed to populateDays, so every child read here exists and
        // has a Long timestamp tag.
        for (int i = 0; i < maxDisplayedDays + dayOffset; i++) {
            Long tm =  (Long) daysHolder.getChildAt(i).getTag(R.id.epg_day_timestamp);

            if (tm <= time && (tm + TimeUnit.DAYS.toMillis(1)) > time) {
                setSelectedDayByIndex(i);
            } else {
                daysHolder.getChildAt(i).setSelected(false);
            }
        }
    }

    /**
     * Does nothing for a missing index. It only sets the selection and requests focus when the
     * label was not already selected, so repeated scroll events don't keep moving focus. Callers
     * clear the other labels themselves.
     */
    private void setSelectedDayByIndex(int index) {
        if (daysHolder == null || daysHolder.getChildAt(index) == null) {
            return;
        }

        View selectedDay = daysHolder.getChildAt(index);
        if (!selectedDay.isSelected()) {
            selectedDay.setSelected(true);
            daysHolder.requestChildFocus(selectedDay, selectedDay);
        }
    }

    @Override
    public void refresh() {
        // Posts message 0. handleMessage first drops any other queued 0, so a burst of refresh
        // calls results in one update.
        refreshHandler.sendEmptyMessage(0);
    }

    /**
     * The current item is highlighted only when it is non-null and not restricted. For a channel
     * or a schedule the grid also jumps to the current playback time.
     */
    private void playbackChanged(CommonInfo playable) {
        if (epgView != null) {
            epgView.setCurrentPlayable(playable, playable != null && !playable.isRestricted());

            if (playable != null && (playable.getType() == ItvObjectType.TV_CHANNEL || playable.getType() == ItvObjectType.TV_SCHEDULE)) {
                try {
                    long time = getMainActivity().getCurrentPlaybackDateTime();
                    epgView.setCurrentPlaybackDateTime(time);
                    epgView.goToTime(time, true);
                } catch (FragmentDetachedException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
    }

    private final EpgView.EpgListener epgListener = new EpgView.EpgListener() {
        @Override
        public void onScroll(long time) {
            setSelectedDay(time);
        }

        @Override
        public void onScrollStopped(Rect rect, TvChannel[] displayed, EpgView.EpgHandler handler) {
            // Nothing is fetched while playback fills the screen.
            if (isFullScreenPlayback) {
                return;
            }

            try {
                EpgDataManager manager = epgDataManager;

                // The long literal makes the seconds-to-milliseconds product long, so a large top
                // value cannot overflow int.
                long startTime = manager.getStartTime() + rect.top * 1000L;

                //texts
                EpgPage page = manager.optEpgPage(rect.left, rect.width() + 1,
                        startTime, rect.height() + 1, displayed);
                // what = -1 marks the text page result, as opposed to the thumbnail replies, whose
                // what is a channel hash.
                Message msg = handler.obtainMessage(-1, new EpgPage.EpgData(rect, page));
                handler.sendMessage(msg);

                //thumbnails, only for the visible channels
                int lastIndex = Math.min(displayed.length, rect.left + rect.width() + 1);

                for (int i = rect.left; i < lastIndex; i++) {
                    TvChannel ch = displayed[i];

                    // Only channels whose thumbnail has not arrived are requested. The reply
                    // message carries the channel's hashCode as what and its column as arg2, so
                    // the grid can tell which cell it is for.
                    if (epgView.getEpgListener() != null && !epgView.isThumbnailReceived(ch)) {
                        msg = handler.obtainMessage(ch.hashCode());
                        msg.arg2 = i;
                        epgView.getEpgListener().needChannelThumbnail(ch, (int) epgView.getThumbnailWidth(), (int) epgView.getThumbnailHeight(), msg);
                    }
                }

                //result not used here
                manager.getMultithreadedEpgPage(rect.left, rect.width() + 1, startTime, rect.height() + 1, displayed);

                long time = getMainActivity().getCurrentPlaybackDateTime();
                epgView.setCurrentPlaybackDateTime(time);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        @Override
        public void needChannelThumbnail(TvChannel channel, int width, int height, Message uiHandler) {
            epgDataManager.getBitmap(channel, width, height, uiHandler);
        }

        @Override
        public void onLongClick(CommonInfo channel, int xPos, int yPos) {

        }

        @Override
        public void onClick(CommonInfo element) {
            if (element == null) {
                return;
            }

            switch (element.getType()) {
                case TV_SCHEDULE:
                    try {
                        previewDetails(element);
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.getMessage());
                    }
                    break;
                case TV_CHANNEL:
                    Playable ch = (Playable) element;
                    // This value is only logged. Playback starts either way.
                    boolean encrypted = ch.getDefaultPlayableResource() != null && ch.getDefaultPlayableResource().isEncrypted();

                    ItvLog.d(TAG, "channel clicked, content is encrypted " + encrypted);
                    try {
                        startPlaybackOf(element);
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.getMessage());
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFilterClick(EpgView view, EpgDataManager.ChannelFilter clickedFilter) {
            // The manager picks the filter that follows the clicked one, together with its lineup,
            // and both go to the grid before a refresh.
            Pair<EpgDataManager.ChannelFilter, TvChannel[]> results = epgDataManager.getNextFilteredLineup(clickedFilter);
            view.setChannelLineup(results.second, results.first);

            refresh();
        }

        @Override
        public void setCurrentFilter(EpgView view, EpgDataManager.ChannelFilter filter) {
            TvChannel[] filteredLineup = epgDataManager.getChannelLineupForFilter(filter);
            view.setChannelLineup(filteredLineup, filter);

            refresh();
        }

        @Override
        public void onChannelLineupChanged(TvChannel[] channels) {
            // A null adapter locks the drawer closed and hides its thumb, so the drawer is only
            // usable when there is a lineup to list.
            if (getActivity() != null) {
                ArrayAdapter<TvChannel> adapter = QuickChannelNavigationHelper.getAdapterForLineup(getActivity(), channels);
                setDrawerEnabled(adapter != null);
                quickChannelsList.setAdapter(adapter);
            }
        }
    };

    private final View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    @Override
    public View getContentView(final ViewGroup frame) throws java.lang.InstantiationException {
        View result = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_content, frame, false);

        if (epgDataManager != null) {
            thumb = result.findViewById(R.id.thumb);
            drawer = (DrawerLayout) result.findViewById(R.id.drawer_layout);
            quickChannelsList = (ListView) result.findViewById(R.id.channels_list);

            ViewStub epgViewStub = (ViewStub) result.findViewById(R.id.epg_view_stub);
            // The stub's layout must be set before inflate. The layout chosen depends on the
            // server API level.
            epgViewStub.setLayoutResource(ItvEdgeManager.getApiLevel() >= 4? R.layout.epg_view_new_server : R.layout.epg_view_old_server);
            epgViewStub.inflate();

            epgView = (EpgView) result.findViewById(R.id.epg_view);

            epgView.setEpgListener(epgListener);

            List<EpgDataManager.ChannelFilter> filters = epgDataManager.getChannelFilters();
            // The default is the first filter, or ALL if there is none. A valid saved filter name
            // overrides it.
            EpgDataManager.ChannelFilter filter = filters.size() > 0 ? filters.get(0) : EpgDataManager.ChannelFilter.ALL;

            try {
                filter = EpgDataManager.ChannelFilter.valueOf(getSavedState().getString("CHANNEL_FILTER"));
            } catch (Exception e) {
                ItvLog.w(TAG, e.toString());
            }

            TvChannel[] channels = epgDataManager.getChannelLineupForFilter(filter);
            epgView.setChannelLineup(channels, filter);

            // 48 half-hour slots per day, the same 30-minute step used for the grid's start time
            // below.
            epgView.setMaxSlots(maxDisplayedDays * 48);
            epgView.setReverseEpgSlots(reverseEpgDays * 48);

            // This delayed message does not last: when the immediate message below is handled, it
            // removes all pending 0 messages and then schedules its own one-minute repeat.
            refreshHandler.sendEmptyMessageDelayed(0, TimeUnit.MINUTES.toMillis(1) + 1000);

            epgView.setBeginTime(epgDataManager.getStartTime(TimeUnit.MINUTES.toMillis(30)));
            try {
                CommonInfo playable = getMainActivity().getCurrentPlayback();
                epgView.setCurrentPlayable(playable, false);
                epgView.setCurrentPlaybackDateTime(getMainActivity().getCurrentPlaybackDateTime());
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
            // Attached before sending, so the immediate message finds this fragment.
            refreshHandler.attach(this);
            refreshHandler.sendEmptyMessage(0);

            quickChannelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Relies on each row view being tagged with its TvChannel.
                    TvChannel channel = (TvChannel) v.getTag();
                    epgView.goToChannel(channel);
                    drawer.closeDrawer(Gravity.START);
                }
            });
        }

        return result;
    }

    private void setDrawerEnabled(boolean enabled) {
        if (enabled) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            thumb.setVisibility(View.VISIBLE);
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            thumb.setVisibility(View.GONE);
        }
    }

    @Override
    public View getTitleView(ViewGroup frame) {
        // Scrolls the strip so that today's label, at index reverseEpgDays, starts at the left
        // edge. For example, 2 days at 100 px each gives 200.
        titleScrollPosition = reverseEpgDays * (int)getActivity().getResources().getDimension(R.dimen.day_width);

        View result = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_title, frame, false);

        // Reads epgView, so dayOffset is only set if getContentView has already run.
        if (epgView != null && epgView.shouldAddOneDayToEpg()) {
            dayOffset = 1;
        }
        populateDays((LinearLayout) result.findViewById(R.id.live_tv_days_holder), maxDisplayedDays + dayOffset);
        ((ExtendedHorizontalScrollView) result.findViewById(R.id.live_tv_days_selector)).setInitialScrollPosition(titleScrollPosition);

        return result;
    }

    @Override
    public Bundle saveState() {
        Bundle state = new Bundle();

        if (epgView == null) {
            return state;
        }

        Long[] times = {0L, 0L};
        state.putLongArray("CONTENT_STATE", new long[] { times[0], times[1] });

        state.putInt("SCROLL_POSITION", titleScrollPosition);

        state.putString("CHANNEL_FILTER", epgView.getChannelFilter().name());

        return state;
    }

    @Override
    public Bundle saveSettings() {
        return null; //no settings for this fragment
    }

    @Override
    protected boolean isSearchSupported() {
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ItvLog.d(TAG, "getView()");

        reverseEpgDays = sessionDataManager.getReverseEpgDays();
        mFormatter = sessionDataManager.getInfoProvider().getNewFormatter(getActivity());

        maxDisplayedDays = sessionDataManager.getForwardEpgDays() + reverseEpgDays;
        View v = inflater.inflate(R.layout.live_tv, container, false);

        v.setBackgroundColor(brandingDataManager.getBackground());

        v.findViewById(R.id.live_tv_size_controller).setOnClickListener(sizeChangeClickListener);
        try {
            // The size button icon shows whether the view is currently fullscreen.
            if (isFullscreen()) {
                ((ImageView) v.findViewById(R.id.live_tv_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);

            } else {
                ((ImageView) v.findViewById(R.id.live_tv_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.toString());
        }

        presentView(v);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        //refresh epg with current playback information
        refreshHandler.sendEmptyMessage(0);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Empties the shared queue, which stops the periodic refresh until resume.
        refreshHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDetach() {
        // The handler is shared, so a newer instance's queued refresh stays.
        final boolean wasAttached = refreshHandler.mFragmentRef.get() == this;
        // detach clears the reference only when it points to this instance.
        refreshHandler.detach(this);
        if (wasAttached) {
            refreshHandler.removeCallbacksAndMessages(null);
        }

        super.onDetach();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.LIVE_TV;
    }

    @Override
    public void notifyPlaybackChanged(CommonInfo playable) {
        playbackChanged(playable);
    }

    @Override
    public void notifyLayoutChanged(boolean isFullscreen) {
        super.notifyLayoutChanged(isFullscreen);

        // After a layout switch the grid is forced to redraw, and a handler refresh follows one
        // second later.
        epgView.forceRefresh(10L);
        refreshHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void notifyParentalLockChanged() {
        // Rebuilds the lineup under the same filter and then re-sends the current playback, so the
        // restricted highlight is worked out again.
        EpgDataManager.ChannelFilter filter = epgView.getChannelFilter();
        TvChannel[] channels = epgDataManager.getChannelLineupForFilter(filter);
        epgView.setChannelLineup(channels, filter);

        super.notifyParentalLockChanged();

        try {
            CommonInfo playable = getMainActivity().getCurrentPlayback();
            notifyPlaybackChanged(playable);
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void notifyDataChanged(AbsDataManager manager, @Nullable CommonInfo updatedItem, Exception exception) {
        super.notifyDataChanged(manager, updatedItem, exception);
        ItvLog.d(TAG, manager.getClass().getSimpleName() + " update received");
        // Uses exact class equality, so only these two manager classes, not subclasses, cause a
        // refresh.
        if (manager.getClass() == EpgDataManager.class || manager.getClass() == RecordingsDataManager.class) {
            postRefresh();
        }
    }

    @Override
    public void restoreState(Bundle state) {
        // Only read when getContentView builds the EPG, so it takes effect only if called before
        // that.
        savedState = state;
    }

    private Bundle getSavedState() {
        return savedState;
    }

    /**
     * Refreshes whichever fragment is attached, at most one message 0 at a time, and reschedules
     * itself every minute while a fragment is attached.
     */
    private static class RefreshHandler extends Handler {
        private WeakReference<LiveTvFragment> mFragmentRef = new WeakReference<>(null);

        void attach(@NonNull LiveTvFragment fragment) {
            mFragmentRef = new WeakReference<>(fragment);
        }

        void detach(@NonNull LiveTvFragment fragment) {
            if (fragment == mFragmentRef.get()) {
                mFragmentRef = new WeakReference<>(null);
            }
        }

        @Override
        public void handleMessage(Message message) {
            ItvLog.d(TAG, "update message received");

            // Drops duplicate pending refreshes, so only the one scheduled at the end stays
            // queued.
            removeMessages(0);

            LiveTvFragment fragment = mFragmentRef.get();

            // With no attached fragment the handler returns before rescheduling, so the cycle
            // stops.
            if (fragment == null) {
                return;
            }

            try {
                if (fragment.epgView != null && fragment.epgDataManager != null) {
                    // The start time uses the same 30-minute step that getContentView passed to
                    // setBeginTime.
                    fragment.epgView.updateBeginTime(fragment.epgDataManager.getStartTime(TimeUnit.MINUTES.toMillis(30)));
                    fragment.epgView.setCurrentPlayable(fragment.getMainActivity().getCurrentPlayback(), false);
                    fragment.epgView.setCurrentPlaybackDateTime(fragment.getMainActivity().getCurrentPlaybackDateTime());

                    // New data is requested only while the grid is not scrolling.
                    if (fragment.epgView.isScrollerFinished()) {
                        fragment.epgView.requestDataUpdate();
                    }
                }
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
            // Also reached after a FragmentDetachedException, so the cycle goes on while the
            // fragment is still referenced.
            sendEmptyMessageDelayed(0, TimeUnit.MINUTES.toMillis(1));
        }
    }
}
