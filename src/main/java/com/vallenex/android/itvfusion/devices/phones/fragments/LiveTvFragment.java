/*
 * Shows the live TV program guide on phones: a scrollable grid of channels against time, a strip
 * of day tabs above it, and a side drawer for jumping to a channel. getContentView builds the grid
 * and wires its listener, and getTitleView builds the day tabs from the day counts read in
 * onCreateView. Grid scrolling selects the matching day tab, and tapping a tab scrolls the grid.
 * When scrolling stops, the visible rectangle becomes a guide page request plus thumbnail
 * requests, and their results go back through the grid's own handler. One static handler keeps
 * only a weak reference to the attached fragment and refreshes the grid about once a minute; it is
 * stopped on pause and on detach.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.EpgPage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.QuickChannelNavigationHelper;
import com.vallenex.android.itvfusion.devices.shared.views.EpgView;
import com.vallenex.android.itvfusion.devices.shared.views.ExtendedHorizontalScrollView;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LiveTvFragment extends ItvFragment<ItvRootObject> {
    private static final String TAG = "LiveTvFragment";

    /**
     * Either 0 or 1; getTitleView sets it to 1 when the grid asks for an extra day, which adds one
     * trailing day tab after the regular ones.
     */
    private int dayOffset = 0;

    /**
     * Pixel offset that puts today's tab at the left edge of the strip: reverseEpgDays times the
     * day tab width. It is written to the saved state.
     */
    private int titleScrollPosition;

    private int reverseEpgDays;
    /**
     * Past plus forward guide days; the base count of day tabs and, times 48, the grid's slot
     * count.
     */
    private int maxDisplayedDays;
    /**
     * Last time reported by the grid while scrolling; saveState stores it as the second content
     * value.
     */
    private long currentStartTime;

    /**
     * Set by populateDays and null until the title view is built, so the day selection methods
     * check it first.
     */
    private LinearLayout daysHolder;

    private DetailedInfoProvider.Formatter mFormatter;

    private DrawerLayout drawer;
    private View thumb;
    private ListView quickChannelsList;

    private EpgView epgView;

    /**
     * Static, so every instance shares one message queue; the handler reaches only the fragment
     * last passed to attach, and only through a weak reference.
     */
    private static final RefreshHandler refreshHandler = new RefreshHandler();

    private final View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    private final View.OnClickListener dayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Each tab's plain tag holds its start time in milliseconds, except today's tab, which
            // holds -1; the value goes to the grid unchanged.
            goToTime(((Long) v.getTag()));
        }
    };

    private final EpgView.EpgListener epgListener = new EpgView.EpgListener() {

        @Override
        public void onScroll(long selectedDay) {
            setSelectedDay(selectedDay);
        }

        @Override
        public void onScrollStopped(Rect rect, TvChannel[] channels, EpgView.EpgHandler handler) {

            // Nothing is loaded while playback fills the screen.
            if (!isFullScreenPlayback) {
                // rect.top counts seconds past the manager's start time, so a top of 3600 asks for
                // data starting one hour after it.
                final long epgPageStartime = epgDataManager.getStartTime() + rect.top * 1000L;

                int startIndex = rect.left;
                // The rectangle's edges are inclusive: left 3 and right 7 give 5 channels, and the
                // row span below gets the same +1.
                int range = rect.width() + 1;

                final EpgPage page = epgDataManager.optEpgPage(startIndex, range, epgPageStartime, rect.height() + 1, channels);
                EpgPage.EpgData epgData = new EpgPage.EpgData(rect, page);
                // The page goes to the grid in a message with what -1, and the same window is
                // requested again through getMultithreadedEpgPage at the end.
                handler.sendMessage(handler.obtainMessage(-1, epgData));


                // Clamps to the lineup length: with 20 channels, start 18 and range 5, only
                // channels 18 and 19 are visited.
                final int max = Math.min(channels.length, startIndex + range);
                for (int i = startIndex; i < max; i++) {
                    final TvChannel channel = channels[i];
                    // The reply message carries the channel's hash code as what and its row index
                    // as arg2, so the grid can match the bitmap to its row.
                    int thumbnailId = channel.hashCode();
                    if (epgView.getEpgListener() != null) {
                        if (!epgView.isThumbnailReceived(channel)) {
                            final Message message = handler.obtainMessage(thumbnailId);
                            message.arg2 = i;
                            // Goes through the listener, which here is epgListener itself, so the
                            // request ends in epgDataManager.getBitmap with this message.
                            epgView.getEpgListener().needChannelThumbnail(channel, (int) epgView.getThumbnailWidth(), (int) epgView.getThumbnailHeight(), message);
                        }
                    }
                }

                epgDataManager.getMultithreadedEpgPage(startIndex, range, epgPageStartime, rect.height() + 1, channels);
            }
        }

        @Override
        public void needChannelThumbnail(TvChannel channel, int width, int height, Message message) {
            epgDataManager.getBitmap(channel, width, height, message);
        }

        @Override
        public void onLongClick(CommonInfo commonInfo, int x, int y) {
            //Do nothing
        }

        @Override
        public void onClick(CommonInfo clickedProgram) {
            try {
                if (clickedProgram != null) {
                    // Schedule entries open a details screen, channel entries start playback, and
                    // every other type is ignored.
                    switch (clickedProgram.getType()) {
                        case TV_SCHEDULE:
                            getMainActivity().presentNewFragment(AppUtils.getDetailsInfoFragment(getContext(), clickedProgram).setActionBarTitle(getString(R.string.details)));
                            break;
                        case TV_CHANNEL:
                            startPlaybackOf(clickedProgram);
                            break;
                        default:
                            break;
                    }
                }
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            } catch (Fragment.InstantiationException e) {
                ItvLog.w(TAG, e.toString());
            } 
        }

        @Override
        public void onFilterClick(EpgView gridView, EpgDataManager.ChannelFilter currentFilter) {
            Pair<EpgDataManager.ChannelFilter, TvChannel[]> nextFilterData = epgDataManager.getNextFilteredLineup(currentFilter);
            // Reassigns only the parameter; the grid keeps the new filter through setChannelLineup
            // below.
            currentFilter = nextFilterData.first;
            gridView.setChannelLineup(nextFilterData.second, currentFilter);

            refresh();
        }

        @Override
        public void setCurrentFilter(EpgView gridView, EpgDataManager.ChannelFilter currentFilter) {
            gridView.setChannelLineup(epgDataManager.getChannelLineupForFilter(currentFilter), currentFilter);

            refresh();
        }

        @Override
        public void onChannelLineupChanged(TvChannel[] newLineup) {
            // Skipped once the fragment has no activity; a null adapter locks the drawer and hides
            // its thumb.
            if (getActivity() != null) {
                final ArrayAdapter<TvChannel> quickChannelsAdapter = QuickChannelNavigationHelper.getAdapterForLineup(getActivity(), newLineup);
                setDrawerEnabled(quickChannelsAdapter != null);
                quickChannelsList.setAdapter(quickChannelsAdapter);
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read before any view is built, because getContentView and getTitleView size the grid and
        // the day strip from these counts.
        reverseEpgDays = sessionDataManager.getReverseEpgDays();

        mFormatter = sessionDataManager.getInfoProvider().getNewFormatter(getActivity());

        maxDisplayedDays = reverseEpgDays + sessionDataManager.getForwardEpgDays();

        final RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.live_tv, container, false);

        v.setBackgroundColor(brandingDataManager.getBackground());

        View switcher = v.findViewById(R.id.live_tv_size_controller);
        switcher.setOnClickListener(sizeChangeClickListener);

        presentView(v);

        // Only on a fresh creation: the lineup is reloaded, and focus moves to the size switcher
        // after the view is laid out. The view is checked again because it may be gone by then.
        if(savedInstanceState == null){
            updateChannelLineup();

            v.post(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null && getView().findViewById(R.id.live_tv_size_controller) != null) {
                        getView().findViewById(R.id.live_tv_size_controller).requestFocus();
                    }
                }
            });
        }
        return v;
    }

    /**
     * Does nothing until getContentView has created the grid; otherwise it reloads the current
     * filter's lineup and scrolls to the channel the grid returns as current.
     */
    private void updateChannelLineup(){
        if (epgView != null && epgDataManager != null) {
            EpgDataManager.ChannelFilter filter = epgView.getChannelFilter();

            final TvChannel[] channelLineup = epgDataManager.getChannelLineupForFilter(filter);

            TvChannel current = epgView.setChannelLineup(channelLineup, filter);

            epgView.goToChannel(current, true);
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.LIVE_TV;
    }

    @Override
    public void notifyLayoutChanged(boolean isFullScreen) {
        super.notifyLayoutChanged(isFullScreen);
        // A one-second delayed refresh follows the layout change; once it runs, the handler
        // cancels other pending messages and starts its one-minute cycle again.
        refreshHandler.sendEmptyMessageDelayed(0, 1000);
    }

    @Override
    public void notifyDataChanged(AbsDataManager source, CommonInfo updatedNode, Exception error) {
        super.notifyDataChanged(source, updatedNode, error);
        ItvLog.d(TAG, source.getClass().getSimpleName() + " received update");
        Class<?> sourceClass = source.getClass();
        // Exact class comparison, so only these two managers, not subclasses of them, trigger a
        // refresh.
        if (sourceClass == EpgDataManager.class || sourceClass == RecordingsDataManager.class) {
            postRefresh();
        }
    }

    /**
     * Builds one tab per day, oldest first, starting reverseEpgDays days before today. Each tab is
     * labelled yesterday, today, tomorrow, or a formatted date.
     */
    private void populateDays(final LinearLayout daysHolder, final int days) {
        this.daysHolder = daysHolder;
        final int width = getActivity().getResources().getDimensionPixelSize(R.dimen.day_width);
        final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final GregorianCalendar gc = new GregorianCalendar();
        gc.set(Calendar.MILLISECOND, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MINUTE, 0);
        // Hour 24 on a lenient calendar means midnight at the start of tomorrow; stepping back 1 +
        // reverseEpgDays days then gives the first tab's midnight. With 2 past days, that is the
        // start of the day before yesterday.
        gc.set(Calendar.HOUR_OF_DAY, 24);
        gc.add(Calendar.DAY_OF_MONTH, -1 - reverseEpgDays);

        int selectedColor = brandingDataManager.getSelectedTabTextColor();
        int normalColor = brandingDataManager.getNonSelectedTabTextColor();

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},
                new int[]{}
        };

        int[] colors = new int[]{
                selectedColor,
                normalColor
        };

        final ColorStateList textColors = new ColorStateList(states, colors);

        for (int i = 0; i < days; i++) {
            final TextView day = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.epg_day, daysHolder, false);
            day.setLayoutParams(params);
            day.setSingleLine(true);
            day.setMinWidth(width);
            day.setTag(gc.getTimeInMillis());
            // The keyed tag always keeps the real day start, which setSelectedDay matches against,
            // while the plain tag of today's tab is replaced by -1 below.
            day.setTag(R.id.epg_day_timestamp, gc.getTimeInMillis());
            if (i == reverseEpgDays - 1) {
                day.setText(R.string.yesterday);
            } else if (i == reverseEpgDays) {
                day.setText(R.string.today);
                day.setTag(-1L);
            } else if (i == reverseEpgDays + 1) {
                day.setText(R.string.tomorrow);
            } else {
                day.setText(mFormatter.formatStartDateTime(gc.getTimeInMillis(), mFormatter.dayOfWeekDatePattern));
            }
            day.setOnClickListener(dayClickListener);
            day.setBackgroundResource(R.drawable.day_selector_doublesided);
            day.setTextColor(textColors);

            daysHolder.addView(day);

            // Rolling the day does not carry into the month, so the month and year are rolled by
            // hand: December 31 rolls to December 1, then the month rolls to January, and the year
            // advances.
            gc.roll(Calendar.DAY_OF_MONTH, true);

            if (gc.get(Calendar.DAY_OF_MONTH) == 1) {
                gc.roll(Calendar.MONTH, true);
                if (gc.get(Calendar.MONTH) == 0) {
                    gc.roll(Calendar.YEAR, true);
                }
            }
        }
        // Today's tab starts out selected.
        setSelectedDayByIndex(reverseEpgDays);
    }

    private void goToTime(final long time) {
        goToTime(time, false);
    }


    private void goToTime(final long time, boolean force) {
        if (force) {
            epgView.setTime(time);
        } else {
            epgView.goToTime(time);
        }
    }

    private void setSelectedDay(final long selectedTime) {
        if (daysHolder != null) {
            // With the extra day tab, reaching the grid's end selects that last tab, at index
            // maxDisplayedDays, and clears all the regular tabs.
            if (dayOffset != 0 && epgView.isScrolledToTheEnd()) {
                setSelectedDayByIndex(maxDisplayedDays);
                for (int i = 0; i < maxDisplayedDays; i++) {
                    daysHolder.getChildAt(i).setSelected(false);
                }
            } else {
                for (int i = 0; i < maxDisplayedDays + dayOffset; i++) {
                    long dayStartTime = (Long) daysHolder.getChildAt(i).getTag(R.id.epg_day_timestamp);
                    // A tab matches when the time falls in the 24 hours after its midnight: a tab
                    // starting at 00:00 matches 13:00 the same day, but not 00:00 the next day.
                    if (dayStartTime <= selectedTime && (dayStartTime + TimeUnit.DAYS.toMillis(1L)) > selectedTime) {
                        setSelectedDayByIndex(i);
                    } else {
                        daysHolder.getChildAt(i).setSelected(false);
                    }
                }
            }

            currentStartTime = selectedTime;
        }
    }

    private void setSelectedDayByIndex(final int index) {
        // An index with no tab, for example before the strip exists, is ignored.
        if (daysHolder != null && daysHolder.getChildAt(index) != null) {
            final View child = daysHolder.getChildAt(index);
            child.setSelected(true);
            daysHolder.requestChildFocus(child, child);
        }
    }

    @Override
    public void refresh() {
        ItvLog.d(TAG, "refresh, send empty message");
        // Runs through the shared handler, so nothing happens unless a fragment is attached.
        refreshHandler.sendEmptyMessage(0);
    }

    @Override
    public void notifyPlaybackChanged(CommonInfo playbackNode) {
        playbackChanged(playbackNode);
    }

    public void playbackChanged(CommonInfo playbackNode) {
        epgView.setCurrentPlayable(playbackNode, true);
        try {
            epgView.setCurrentPlaybackDateTime(getMainActivity().getCurrentPlaybackDateTime());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public View getContentView(ViewGroup container) throws java.lang.InstantiationException {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_content, container, false);
        if (epgDataManager != null) {
            drawer = (DrawerLayout) v.findViewById(R.id.drawer_layout);
            thumb = v.findViewById(R.id.thumb);
            quickChannelsList = (ListView) v.findViewById(R.id.channels_list);

            final ViewStub stub = (ViewStub) v.findViewById(R.id.epg_view_stub);
            // Guide servers reporting API level 4 or above get the new grid layout.
            stub.setLayoutResource(ItvEdgeManager.getApiLevel() >= 4 ? R.layout.epg_view_new_server : R.layout.epg_view_old_server);
            stub.inflate();

            epgView = (EpgView) v.findViewById(R.id.epg_view);

            epgView.setEpgListener(epgListener);

            final List<EpgDataManager.ChannelFilter> roots = epgDataManager.getChannelFilters();

            EpgDataManager.ChannelFilter currentFilter;
            // Starts with the first filter the manager offers, or ALL if it offers none.
            if (roots.size() > 0) {
                currentFilter = roots.get(0);
            } else {
                currentFilter = EpgDataManager.ChannelFilter.ALL;
            }
            TvChannel[] channels = epgDataManager.getChannelLineupForFilter(currentFilter);
            epgView.setChannelLineup(channels, currentFilter);
            // Counts half-hour slots, 48 per day, despite the name: 3 days give 144 slots.
            final int minutesTotal = maxDisplayedDays * 48;

            epgView.setMaxSlots(minutesTotal);
            epgView.setReverseEpgSlots(reverseEpgDays * 48);

            // The first periodic refresh comes 61 seconds after the content is built; each one
            // then schedules the next.
            refreshHandler.sendEmptyMessageDelayed(0, TimeUnit.MINUTES.toMillis(1L) + 1000);

            // Passes the same 30-minute argument the handler uses when it updates the begin time
            // on each refresh.
            epgView.setBeginTime(epgDataManager.getStartTime(TimeUnit.MINUTES.toMillis(30L)));

            quickChannelsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    // Each drawer row carries its channel as its tag.
                    TvChannel channel = (TvChannel) view.getTag();
                    epgView.goToChannel(channel);
                    drawer.closeDrawer(GravityCompat.START);
                }
            });
            drawer.addDrawerListener(QuickChannelNavigationHelper.newDrawerListener(thumb));
            // Attached last, once epgView exists; from here on, the shared handler refreshes this
            // instance and drops any earlier one.
            refreshHandler.attach(this);
        }
        return v;
    }

    /**
     * A disabled drawer is locked shut and its pull thumb is hidden.
     */
    private void setDrawerEnabled(boolean enabled) {
        if (enabled) {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            thumb.setVisibility(View.VISIBLE);
        } else {
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            thumb.setVisibility(View.GONE);
        }
    }
    
    static private class RefreshHandler extends Handler {
        
    	/**
    	 * Starts empty, so messages sent before any attach are dropped.
    	 */
    	private WeakReference<LiveTvFragment> mFragmentRef = new WeakReference<LiveTvFragment>(null);
    	
    	void attach(@NonNull LiveTvFragment frag) {
    		mFragmentRef = new WeakReference<LiveTvFragment>(frag);
    	}
    	
    	void detach(@NonNull LiveTvFragment frag) {
    		// Clears the reference only if it still points at this fragment, so detaching an old
    		// instance leaves a newer one attached.
    		if (frag == mFragmentRef.get()) {
    			mFragmentRef = new WeakReference<LiveTvFragment>(null);
    		}
    	}
    	
        @Override
        public void handleMessage(Message msg) {
        	final LiveTvFragment fragment = mFragmentRef.get();
        	if (fragment == null) {
        		return;
        	}
        	
            try {
                ItvLog.d(TAG, "update received");
                // Cancelling pending messages first means repeated refresh or layout calls merge
                // into one chain instead of running several.
                stop();
                final long minutesFromNow = TimeUnit.MINUTES.toMillis(1L) + 1000;
                if (fragment.epgView != null && fragment.epgDataManager != null) {
                    ItvLog.d(TAG, "Refreshing EPG");
                    fragment.epgView.updateBeginTime(fragment.epgDataManager.getStartTime(TimeUnit.MINUTES.toMillis(30L)));
                    fragment.epgView.setCurrentPlayable(fragment.getMainActivity().getCurrentPlayback(), false);
                    fragment.epgView.setCurrentPlaybackDateTime(fragment.getMainActivity().getCurrentPlaybackDateTime());
                    // New data is requested only when the grid's scroller has finished.
                    if (fragment.epgView.isScrollerFinished()) {
                        fragment.epgView.requestDataUpdate();
                    }
                } else {
                	ItvLog.d(TAG, "missing refresh, view is null?");
                }

                ItvLog.d(TAG, "rescheduling refresh");

                // The next refresh is scheduled even when the views were missing, so the cycle
                // continues.
                sendEmptyMessageDelayed(0, minutesFromNow);
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }

        public void stop() {
            ItvLog.d(TAG, "removing all updates");
            removeCallbacksAndMessages(null);
        }
    }

    @Override
    public View getTitleView(ViewGroup container) {
        titleScrollPosition = reverseEpgDays * (int) getActivity().getResources().getDimension(R.dimen.day_width);

        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.live_tv_title, container, false);

        // Needs epgView, so getContentView must already have run.
        if (epgView.shouldAddOneDayToEpg()) {
            dayOffset = 1;
        }
        // The extra day from dayOffset adds one tab to the strip.
        populateDays((LinearLayout) v.findViewById(R.id.live_tv_days_holder), maxDisplayedDays + dayOffset);
        ((ExtendedHorizontalScrollView) v.findViewById(R.id.live_tv_days_selector)).setInitialScrollPosition(titleScrollPosition);

        return v;
    }

    private Long[] getContentRoot() {
        // The first value is always 0, and the second is the last time the grid scrolled to.
        return new Long[]{(long) 0, currentStartTime};
    }

    @Override
    public Bundle saveState() {
        final Bundle bundle = new Bundle();
        final Long[] ids = getContentRoot();
        
        final long content[] = {
            	ids[0],
            	ids[1]
        };
        
        bundle.putLongArray("CONTENT_STATE", content);
        bundle.putInt("SCROLL_POSITION", titleScrollPosition);
        // Stores the filter by its enum constant name.
        bundle.putString("CHANNEL_FILTER", epgView.getChannelFilter().name());
        return bundle;
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle bundle) {
    }

    @Override
    public void notifyParentalLockChanged() {
        // The lineup is reloaded before the base class is notified, and the playback marker is
        // updated last.
        updateChannelLineup();
        super.notifyParentalLockChanged();
        try {
            notifyPlaybackChanged(getMainActivity().getCurrentPlayback());
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void onPause() {
        // Stops the cycle while paused; it restarts only when something sends a new message, such
        // as refresh, a layout change, or a new content view.
        refreshHandler.stop();
        super.onPause();
    }

    @Override
    public void onDetach() {
        ItvLog.d(TAG, "Detach");
        // Pending refreshes are cancelled only if this instance is the one attached, so detaching
        // an old instance does not stop a newer one's refresh cycle.
        final boolean wasAttached = refreshHandler.mFragmentRef.get() == this;
        refreshHandler.detach(this);
        if (wasAttached) {
            refreshHandler.stop();
        }
        super.onDetach();
    }
}
