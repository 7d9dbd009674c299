package com.vallenex.android.backoffice.tv;

import android.content.Context;
import android.os.Message;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.vod.ItvTrailerObject;
import com.vallenex.android.cachers.ImageRequest;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.PlayableResource;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.remotescheduler.RecordingsDataManager;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class EpgDataManager extends AbsDataManager {

    private static final String TAG = "EpgDataManager";
    private static final long DEFAULT_EPG_TIME_SLOT = TimeUnit.MINUTES.toMillis(30);
    private static boolean DAY_BASED_CACHE = true;
    private final ItvRootObject rootObject;
    private final SessionDataManager sessionDataManager;
    private final ParentalControlManager parentalControlManager;
    private final boolean reverseEpgEnabled;
    final long minTime, maxTime;
    public static final ItvRootObject LIVE_CHANNELS_ROOT = new ItvChannelsRoot();
    private TvChannel[] channelLineup, receivedLineup, nonAdultChannelLineup, nonAdultCutvChannelLineup, nonAdultHlsChannelLineup;
    private HashMap<String, TvChannel> channelsCache;
    private HashMap<TvProgram, VideoDetails> pastSchedulesCache;
    private HashMap<TvProgram, VideoDetails> presentSchedulesCache;
    private HashMap<TvProgram, VideoDetails> futureSchedulesCache;
    private List<ChannelFilter> channelFilters;
    private EpgCacheProvider cacheProvider;

    @SuppressWarnings("unchecked")
    public EpgDataManager(Context context, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager, ParentalControlManager parentalControlManager) throws InstantiationException {
        super(edgeManager);
        // The field is static, so each constructed manager overwrites the cache mode for all
        // instances. It takes effect the next time invalidateCache runs.
        DAY_BASED_CACHE = context.getResources().getBoolean(R.bool.epg_day_based_cache);
        this.sessionDataManager = sessionDataManager;
        this.parentalControlManager = parentalControlManager;
        rootObject = edgeManager.getRoot(ItvObjectType.LIVE_TV);
        if (rootObject == null) {
            throw new InstantiationException("could not find LIVE_TV root object");
        }
        try {
            receivedLineup = (TvChannel[]) new ItvList<TvChannel>().parseFromJSONArray(edgeManager.getAll(rootObject, false, true, 2000, false), ItvChannelObject.class).toCastArray(ItvChannelObject.class);
            ItvLog.d(TAG, "got " + receivedLineup.length + " channels");

        } catch (EdgeCommException e) {
            ItvLog.w(TAG, e.toString());
            // The assignment in the try did not complete, so an empty lineup is used and later
            // code sees zero channels.
            if (receivedLineup == null)
                receivedLineup = (TvChannel[]) new ItvList<TvChannel>().toCastArray(ItvChannelObject.class);
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            if (receivedLineup == null)
                receivedLineup = (TvChannel[]) new ItvList<TvChannel>().toCastArray(ItvChannelObject.class);
        }
        reverseEpgEnabled = sessionDataManager.hasReverseEpg();
        Calendar calendar = GregorianCalendar.getInstance();
        // minTime lies the reverse-EPG number of days back and maxTime 14 days ahead. Both are
        // fixed at construction.
        calendar.add(Calendar.DAY_OF_MONTH, -sessionDataManager.getReverseEpgDays());
        minTime = calendar.getTimeInMillis();
        calendar = GregorianCalendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 14);
        maxTime = calendar.getTimeInMillis();
        // The lineup must be set before initFilters, which reads it, and setting it also creates
        // the caches and cache provider.
        setChannelLineup(receivedLineup);
        initFilters(sessionDataManager);
        sessionDataManager.onDataManagerInstantiated(rootObject);
    }

    /**
     * This replaces every detail cache and the cache provider, dropping all collected and
     * in-flight request state.
     */
    public void invalidateCache() {
        channelsCache = new HashMap<String, TvChannel>();
        pastSchedulesCache = new HashMap<TvProgram, VideoDetails>();
        presentSchedulesCache = new HashMap<TvProgram, VideoDetails>();
        futureSchedulesCache = new HashMap<TvProgram, VideoDetails>();

        if (DAY_BASED_CACHE) {
            cacheProvider = new DailyEpgCacheProvider(edgeManager, this, channelLineup);
        } else {
            cacheProvider = new LinearEpgCacheProvider(edgeManager, this, channelLineup);
        }
    }

    private void initFilters(SessionDataManager sessionDataManager) {
        ItvSession session = ItvSession.getInstance();
        channelFilters = new LinkedList<ChannelFilter>();

        boolean cutv = false;
        boolean hls = false;

        TvChannel[] channels = getChannelLineup();
        // The scan stops as soon as both flags are known.
        for (TvChannel channel : channels) {
            // the HLS filter is only offered when some channels are not directly playable
            if (!channel.isPlayableDirectly()) {
                hls = true;
            }

            if (channel.isCatchupEnabled()) {
                cutv = true;
            }

            if (cutv && hls) {
                break;
            }
        }

        // Filters keep the order given by the session. HLS and catch-up are only added when
        // enabled and at least one channel qualifies.
        for (ChannelFilter f : session.getFilters()) {
            switch (f) {
                case ALL:
                    channelFilters.add(ChannelFilter.ALL);
                    break;
                case HLS_CHANNELS:
                    if (session.isHlsFilterEnabled() && hls)
                        channelFilters.add(ChannelFilter.HLS_CHANNELS);
                    break;
                case CATCHUP_ENABLED:
                    if (sessionDataManager.hasCatchupTV() && cutv)
                        channelFilters.add(ChannelFilter.CATCHUP_ENABLED);
                    break;
            }
        }
    }

    public int getChannelFiltersCount() {
        return channelFilters.size();
    }

    public List<ChannelFilter> getChannelFilters() {
        return channelFilters;
    }

    /**
     * Purges the local cache of channels from those that return a bad playback URL.
     * It is assumed that these channels will simply not work and there is no point to let the user
     * launch them.
     *
     * @return number of bad channels purged.
     */
    public int deleteNonPlayableChannels() {
        int goodChannels = 0;

        for (TvChannel ch : channelLineup)
            if (ch.isTechnicallyPlayable())
                ++goodChannels;

        int purged = 0;
        // The first pass counts survivors so the array can be sized exactly. Here i - purged
        // compacts the kept channels. For [good, bad, good], channel 2 lands at 2 - 1 = 1.
        TvChannel[] newLineup = new TvChannel[goodChannels];
        for (int i = 0; i < channelLineup.length; ++i) {
            if (channelLineup[i].isTechnicallyPlayable())
                newLineup[i - purged] = channelLineup[i];
            else {
                ItvLog.d(TAG, channelLineup[i].getTitle() + " is unplayable");
                ++purged;
            }
        }
        // receivedLineup is left untouched, so restoreChannelLineup can bring the purged channels
        // back.
        setChannelLineup(newLineup);
        ItvLog.d(TAG, "removed " + purged + " unplayable channels");
        return purged;
    }

    public void restoreChannelLineup() {
        setChannelLineup(receivedLineup);
    }

    public int getChannelLineupSize(){
        return channelLineup.length;
    }
    /** A handy function for printing a list of channel titles to logcat */
    public static String describe(TvChannel[] lineup) {
        // Each title is preceded by a newline, and an empty lineup gives an empty string.
        StringBuffer buffy = new StringBuffer();
        for (TvChannel tvc : lineup) {
            buffy.append('\n');
            buffy.append(tvc.getTitle());
        }

        return buffy.toString();
    }

    /**
     * Caching the channel list in the private field and additional usage for filtering
     */
    private void setChannelLineup(TvChannel[] lineup) {
        // Re-setting the same array is a no-op, so the derived non-adult arrays are kept.
        if (lineup == channelLineup)
            return;
        channelLineup = lineup;
        // The filtered arrays are derived from channelLineup and are rebuilt lazily on next use.
        nonAdultChannelLineup = null;
        nonAdultCutvChannelLineup = null;
        nonAdultHlsChannelLineup = null;

        // The caches and cache provider are created only on the first lineup set. Later lineup
        // changes keep the existing provider, which was built with the earlier lineup.
        if (channelsCache == null)
            invalidateCache();
    }

    /**
     * @param timeframe is in milliseconds
     */
    public void getMultithreadedEpgPage(int from, int channelsRequested, long timeframe, int span, TvChannel[] channels) {
        getMultithreadedEpgPage(from, channelsRequested, timeframe, span, channels, ItvProgramObject.class);
    }

    /**
     * Retrieves the EPG for the channels about to be displayed to the user and issues a request
     * per channel behind the curtain, in order to seed the caches.
     * If schedules are requested, they are being collected in a list, and a single combined request
     * is then being issued on their URI's.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void getMultithreadedEpgPage(int from, int channelsRequested, long timeframe, int span, TvChannel[] channels, Class<? extends TvProgram> resultClass) {
        if (channels.length == 0) {
            return;
        }
        long now = System.currentTimeMillis();
        ItvList<TvProgram> schedules = null;
        Class<?> untypedClass = resultClass;
        // For a detailed result class, channels are browsed with its plain superclass. The details
        // are then fetched in one bulk request using the original class, which untypedClass keeps.
        boolean merged = VideoDetails.class.isAssignableFrom(resultClass);
        if (merged)
            resultClass = (Class<? extends TvProgram>) resultClass.getSuperclass();

        // we start from the channel the user has requested and round up until we've covered
        // the entire screen.
        for (int i = 0; i < channelsRequested; ++i) {
            // Java's % keeps the sign of the dividend, so a negative start wraps from the end. For
            // example, from = -2 with 10 channels gives -2 % 10 = -2, then 8.
            int pos = (from + i) % channels.length;
            if (pos < 0) {
                pos += channels.length;
            }
            TvChannel channel = channels[pos];
            // The index is -1 when the channel is not in the full lineup, and it is passed to the
            // cache provider unchanged.
            int index = findChannel(channel, this.channelLineup);
            if (isEpgCollected(index, timeframe, span)) {
                if (merged) { // epg already collected, prepare a list of schedules to request in bulk
                    List<TvProgram> channelEpg = getCollectedEpg(index, timeframe, span);
                    if (channelEpg != null) {
                        for (TvProgram schedule : channelEpg) {
                            if (!VideoDetails.class.isAssignableFrom(schedule.getClass())) {
                                if (schedules == null) {
                                    schedules = new ItvList<TvProgram>();
                                }
                                schedules.add(schedule);
                            }
                        }
                    }
                }
            } else {
                // Marking the slot as requested before queuing keeps repeated page calls from
                // queuing the same browse twice.
                if (!isEpgBeingRequestedFor(index, timeframe, span)) {
                    setEpgBeingRequestedFor(index, timeframe, span);
                    Runnable runnable = getChannelBrowseRunnable(channel, timeframe, span, resultClass);
                    // The cache provider works with indices into the full lineup, not the filtered
                    // one passed in. Lower urgency runs first, so channels later in the full
                    // lineup are queued ahead. With 100 channels, index 0 gets 100 and index 99
                    // gets 1.
                    execute(runnable, now, channelLineup.length - index);
                }
            }
        }
        if (schedules != null) {
            ItvLog.d(TAG, "scheduling a bulk get for " + schedules.size() + " schedules");
            Runnable r = getBulkScheduleGetRunnable(schedules, (Class) untypedClass);
            // Urgency 0 puts the bulk detail request ahead of every per-channel browse queued in
            // this call.
            execute(r, now, 0);
        }
    }

    /**
     * Used to find out what is the remaining timeframe on parental-restricted programing
     * @param timeframe how many msec to check. The method is called before a playback start, so
     * the timeframe is in likeness to what the user is about to watch. this is the most likely
     * period the user intends to watch, and we want to know how much of that is watchable
     * @param ch the channel to check against
     * @return a pair of startime and accessRule. if accessRule is true, then the user may watch the till 'startime', otherwise,
     * the user is already watching parental restricted programme
     * @throws EdgeCommException
     * @throws IOException
     */
    public Pair<Long, Boolean> getParentalRestrictedUntil(long timeframe, TvChannel ch) throws EdgeCommException, IOException {
        long now = System.currentTimeMillis();
        // From here on, timeframe is the absolute end of the window, and each restricted schedule
        // that starts before it pulls it earlier.
        timeframe += now;
        ItvList<TvProgram> schedules = new ItvList<TvProgram>().parseFromJSONArray(edgeManager.getTimeFrame(now, timeframe, ch), ItvProgramObject.class); //restricted schedules
        boolean accessRule = false;
        for (int i = 0; i < schedules.size(); i++) {
            TvProgram schedule = schedules.get(i);
            if (schedule.isRestricted()) {
                long currentTime = schedule.getStartDateTime();
                if (currentTime < timeframe) {
                    // accessRule becomes true only when the first returned schedule is restricted
                    // and starts before the current window end. Restricted schedules further down
                    // only move the returned time.
                    if (i == 0) { //This is Most likely situation
                        timeframe = currentTime;
                        accessRule = true;
                    } else {
                        timeframe = currentTime;
                    }
                }
            }
        }
        return new Pair<Long, Boolean>(timeframe, accessRule);
    }

    private boolean isEpgBeingRequestedFor(int channelIndex, long startTime, int span) {
        return cacheProvider.isEpgBeingRequestedFor(channelIndex, startTime, span);
    }

    private void setEpgBeingRequestedFor(int channelIndex, long startTime, int span) {
        cacheProvider.setEpgBeingRequestedFor(channelIndex, startTime, span);
    }

    private List<TvProgram> getCollectedEpg(int channelIndex, long startTime, int span) {
        return cacheProvider.getCollectedEpg(channelIndex, startTime, span);
    }

    private boolean isEpgCollected(int channelIndex, long startTime, int span) {
        return cacheProvider.isEpgCollected(channelIndex, startTime, span);
    }

    private Runnable getChannelBrowseRunnable(TvChannel channel, long timeframe, int span, Class<? extends TvProgram> resultClass) {
        return cacheProvider.getChannelBrowseRunnable(channel, timeframe, span, resultClass);
    }

    private <T extends TvProgram> Runnable getBulkScheduleGetRunnable(final ItvList<TvProgram> schedules, final Class<T> resultClass) {
        return new Runnable() {
            public void run() {
                ItvLog.d(TAG, "Executing the bulk get runnable, initial request is for " + schedules.size() + " schedules");
                // we remove any schedules that are already in mem cache as instances of the result class,
                // and bulk request the remaining ones where needed.
                List<String> uris = null;
                for (TvProgram schedule : schedules) {
                    TvProgram scheduleInCache = getSchedule(schedule);
                    // Only an exact class match counts as detailed. A cached subclass or
                    // superclass instance is requested again.
                    if (scheduleInCache == null || !scheduleInCache.getClass().equals(resultClass)) {
                        // schedule requested isn't in cache or needs to be detailed, enlist it for the bulk get
                        if (uris == null) {
                            uris = new ArrayList<String>();
                        }
                        uris.add(schedule.getUri());
                    }
                }
                boolean addedSchedules = false;
                if (uris != null) {
                    try {
                        ItvLog.d(TAG, "Only " + uris.size() + " are not instances of " + resultClass.getSimpleName());
                        // only issue a request if there's something to request again
                        ItvList<TvProgram> detailedSchedules = new ItvList<TvProgram>().parseFromJSONArray(
                                edgeManager.getAsBulk(uris.toArray(new String[uris.size()]), rootObject), resultClass);
                        ItvLog.d(TAG, "received " + detailedSchedules.size() + " schedules from the bulk get request");
                        for (TvProgram detailedSchedule : detailedSchedules) {
                            setChannelForProgram(detailedSchedule);
                            if (setSchedule(detailedSchedule)) {
                                addedSchedules = true;
                            }
                        }
                    } catch (EdgeCommException e) {
                        ItvLog.w(TAG, e.toString());
                } catch (IOException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                }

                // only if the bulk get updated any schedule, fire the notification!
                if (addedSchedules) {
                    notifyForUpdate(null, null);
                }
            }
        };
    }

    private int findChannelWithId(int id) {
        for (int i = 0; i < channelLineup.length; ++i) {
            if (channelLineup[i].getChannelId() == id) {
                return i;
            }
        }
        return -1;
    }

    private TvProgram getSchedule(TvProgram program) {
        // The program is matched first by channel id and then by URI within that channel's
        // collected EPG.
        int index = findChannelWithId(program.getChannelId());
        if (index != -1) {
            ItvList<TvProgram> channelEpg = getChannelEpg(index);
            for (TvProgram schedule : channelEpg) {
                if (schedule.getUri().equals(program.getUri())) {
                    return schedule;
                }
            }
        }
        return null;
    }

    private boolean setSchedule(TvProgram program) {
        return cacheProvider.setSchedule(program);
    }

    /**
     * Called when the view is scrolled and a call to the next set of channels is needed.
     */
    public EpgPage optEpgPage(int pageNo, int rowsPerPage, long baseTime, int hourSpan, TvChannel[] channels) {
        EpgPage epgPage = new EpgPage(pageNo, rowsPerPage, baseTime);
        // pageNo is the index of the first channel on the page. Rows are clamped to the channels
        // left, e.g. 50 channels, pageNo 45, 10 rows gives 5 rows. The EpgPage above was already
        // built with the unclamped row count.
        rowsPerPage = (pageNo + rowsPerPage) > channels.length ? channels.length - pageNo : rowsPerPage;
        for (int i = 0; i < rowsPerPage; ++i) {
            int index = findChannel(channels[pageNo + i], this.channelLineup);
            // A channel missing from the full lineup leaves its row unset.
            if (index != -1) {
                epgPage.set(i, getTimeSpan(index, baseTime, hourSpan));
            }
        }
        RecordingsDataManager recordings = ItvSession.getInstance().getRecordings();
        if (recordings != null)
            recordings.mark(epgPage);
        return epgPage;
    }

    public TvChannel getChannelByUri(String channelUri) {
        for (TvChannel channel : channelLineup) {
            if (channel.getUri().equals(channelUri)) {
                return channel;
            }
        }
        return null;
    }

    /**
     * Iterates over channel filters and searches for the one that is next in the list
     * according to the <code>current</code> parameter.
     * If, say, CUTV filter is 3rd in the list, then a call with the 2nd filter as current will return an
     * array with only CUTV channels in it.
     *
     * @param current the currently applied filter
     * @return an array of TvChannels to replace the TvGrid's lineup
     */
    public Pair<ChannelFilter, TvChannel[]> getNextFilteredLineup(ChannelFilter current) {
        // indexOf gives -1 for a filter not in the list, so the search then starts at the first
        // filter. Past the last filter it wraps to index 0.
        int nextIndex = channelFilters.indexOf(current) + 1;
        nextIndex = nextIndex >= channelFilters.size() ? 0 : nextIndex;
        ChannelFilter nextFilter = channelFilters.get(nextIndex);
        TvChannel[] nextLineup = getChannelLineupForFilter(nextFilter);

        //if the next filter has no channels in it, move on to the following one, trying each filter once
        for (int tries = 1; nextLineup.length == 0 && tries < channelFilters.size(); ++tries) {
            nextIndex = nextIndex + 1 >= channelFilters.size() ? 0 : nextIndex + 1;
            nextFilter = channelFilters.get(nextIndex);
            nextLineup = getChannelLineupForFilter(nextFilter);
        }

        return new Pair<ChannelFilter, TvChannel[]>(nextFilter, nextLineup);
    }

    public TvChannel[] getChannelLineupForFilter(ChannelFilter filter) {

        TvChannel[] lineup = null;
        switch (filter) {
            case CATCHUP_ENABLED:
                lineup = getCutvChannels();
                break;
            case HLS_CHANNELS:
                lineup = getHlsChannels();
                break;
            case ALL:
                lineup = getChannelLineup();
                break;
        }

        // An unmatched filter yields an empty array rather than null.
        return lineup == null ? new TvChannel[0] : lineup;
    }

    /**
     * @return an array of channels with CUTV enabled, perhaps filters adult channels if they're not
     * allowed
     */
    private TvChannel[] getCutvChannels() {
        if (parentalControlManager.isLocked())
            return getNonAdultCutvChannels();
        return getAllCutvChannels();
    }

    /**
     * @return an array of HLS-capable channels, perhaps filters adult channels if they're not
     * allowed
     */
    private TvChannel[] getHlsChannels() {
        if (parentalControlManager.isLocked())
            return getNonAdultHlsChannels();
        return getAllHlsChannels();
    }

    private ItvList<TvChannel> filterChannels(String what) {
        // A null query matches nothing.
        if (what == null)
            return new ItvList<TvChannel>();

        what = what.toLowerCase();

        TvChannel[] tvChannels = getChannelLineup();
        ItvList<TvChannel> filteredList = new ItvList<TvChannel>();
        for (TvChannel channel : tvChannels) {
            String title = channel.getTitle().toLowerCase();
            String callsign = channel.getCallSign().toLowerCase();

            if (title.contains(what) || callsign.contains(what)) {
                filteredList.add(channel);
            }
        }

        return filteredList;
    }

    @SuppressWarnings("unchecked")
    public ItvList<CommonInfo> searchChannels(final String what, boolean hideRestricted) {
        ItvList<CommonInfo> searchResults = new ItvList<CommonInfo>();
        for (TvChannel channel : filterChannels(what)) {
            TvProgram current = null;
            try {
                current = getCurrentScheduledProgram(channel);
            } catch (EpgNotCollectedException epgNotCollected) {
                try {
                    current = browseCurrentProgram(channel);
                } catch (EdgeCommException e) {
                    ItvLog.w(TAG, "collecting epg for " + channel.getCallSign() + " failed: " + e.toString());
                } catch (IOException e) {
                    ItvLog.w(TAG, "collecting epg for " + channel.getCallSign() + " failed: " + e.toString());
                }
            }
            // From API level 4, hideRestricted also drops channels whose current program is
            // unknown (null). Below that level the flag is ignored and every match is listed.
            if (ItvEdgeManager.getApiLevel() >= 4) {
                if (hideRestricted) {
                    if (current != null && !current.isRestricted()) {
                        searchResults.add(new ItvChannelWithSchedule(channel, current));
                    }
                } else {
                    searchResults.add(new ItvChannelWithSchedule(channel, current));
                }
            } else {
                searchResults.add(new ItvChannelWithSchedule(channel, current));
            }
        }

        return searchResults;
    }

    @SuppressWarnings("unchecked")
    private TvChannel[] getAllCutvChannels() {
        ItvList<TvChannel> cutvChannels = new ItvList<TvChannel>();
        TvChannel[] channels = getChannelLineup();
        for (TvChannel channel : channels) {
            if (channel.isCatchupEnabled()) {
                cutvChannels.add(channel);
            }
        }
        return (TvChannel[]) cutvChannels.toCastArray(ItvChannelObject.class);
    }

    @SuppressWarnings("unchecked")
    private TvChannel[] getAllHlsChannels() {
        ItvList<TvChannel> hlsChannels = new ItvList<TvChannel>();
        TvChannel[] channels = getChannelLineup();
        for (TvChannel channel : channels) {
            if (channel.isPlayableDirectly()) {
                hlsChannels.add(channel);
            }
        }
        return (TvChannel[]) hlsChannels.toCastArray(ItvChannelObject.class);
    }

    @SuppressWarnings("unchecked")
    private TvChannel[] getNonAdultChannels() {
        if (nonAdultChannelLineup == null) {
            ItvList<TvChannel> nonAdultChannels = new ItvList<TvChannel>();
            for (TvChannel channel : channelLineup) {
                // Only a value of exactly 1 marks a channel adult. Any other value is kept.
                if (channel.getAdult() != 1) {
                    nonAdultChannels.add(channel);
                }
            }
            nonAdultChannelLineup = (TvChannel[]) nonAdultChannels.toCastArray(ItvChannelObject.class);
            ItvLog.d(TAG, "there are only " + nonAdultChannelLineup.length + " non restricted channels");
        }
        return nonAdultChannelLineup;
    }

    private TvChannel[] getNonAdultCutvChannels() {
        if (nonAdultCutvChannelLineup == null) {
            ItvList<TvChannel> nonAdultChannels = new ItvList<TvChannel>();
            TvChannel[] allCutvChannels = getAllCutvChannels();
            for (TvChannel channel : allCutvChannels) {
                if (channel.getAdult() != 1) {
                    nonAdultChannels.add(channel);
                }
            }
            nonAdultCutvChannelLineup = (TvChannel[]) nonAdultChannels.toCastArray(ItvChannelObject.class);
        }
        return nonAdultCutvChannelLineup;
    }

    private TvChannel[] getNonAdultHlsChannels() {
        if (nonAdultHlsChannelLineup == null) {
            ItvList<TvChannel> nonAdultChannels = new ItvList<TvChannel>();
            TvChannel[] allHlsChannels = getAllHlsChannels();
            for (TvChannel channel : allHlsChannels) {
                if (channel.getAdult() != 1) {
                    nonAdultChannels.add(channel);
                }
            }
            nonAdultHlsChannelLineup = (TvChannel[]) nonAdultChannels.toCastArray(ItvChannelObject.class);
        }
        return nonAdultHlsChannelLineup;
    }

    private ItvList<TvProgram> getChannelEpg(int index) {
        return cacheProvider.getChannelEpg(index);
    }

    public TvChannel getChannel(int index) {
        return getChannel(index, getChannelLineup());
    }

    private TvChannel getChannel(int index, TvChannel[] lineup) {
        // An out-of-range index gives null instead of throwing.
        if (index >= 0 && index < lineup.length)
            return lineup[index];
        else
            return null;
    }

    private ItvList<TvProgram> getTimeSpan(int index, long startTime, int span) {
        return cacheProvider.getTimeSpan(index, startTime, span);
    }

    private void setChannelForProgram(ItvList<? extends TvProgram> schedules, TvChannel channel) {
        for (TvProgram schedule : schedules) {
            schedule.setChannel(channel);
        }
    }

    public void setChannelForProgram(TvProgram schedule) {
        // The channel is looked up by id in the full lineup and may be set to null when the id is
        // unknown.
        schedule.setChannel(getChannelWithId(schedule.getChannelId()));
    }

    public void setChannelForProgram(ItvList<? extends TvProgram> schedules) {
        for (TvProgram schedule : schedules) {
            setChannelForProgram(schedule);
        }
    }

    public void setChannelForProgram(TvProgram[] schedules) {
        for (TvProgram schedule : schedules) {
            setChannelForProgram(schedule);
        }
    }

    /**
     * @return the channel lineup as received from the server, perhaps filtered to purge adult-only channels.
     */
    public TvChannel[] getChannelLineup() {
        // Adult channels are included only when they are allowed and parental control is unlocked.
        // Otherwise the cached non-adult subset is returned.
        return parentalControlManager.isAdultChannelsAllowed() && !parentalControlManager.isLocked() ? channelLineup : getNonAdultChannels();
    }

    public TvChannel[] getAllChannels() {
        return channelLineup;
    }

    @Nullable
    public TvChannel getChannelWithId(int id) {
        int index = -1;
        for (int i = 0; i < channelLineup.length; ++i) {
            if (channelLineup[i].getChannelId() == id) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            ItvLog.d(TAG, "Found channel index: " + index);
            return channelLineup[index];
        }
        return null;
    }

    public long getStartTime() {
        return getStartTime(DEFAULT_EPG_TIME_SLOT);
    }

    public long getStartTime(long slotSize) {
        long now = System.currentTimeMillis() - sessionDataManager.getReverseEpgMillis();
        // Floors to the slot boundary after shifting back by the reverse-EPG period. With the 30
        // min slot (1,800,000 ms), a shifted time of 6,400,000 ms gives 3 slots, so 5,400,000 ms.
        return (now / slotSize) * slotSize;
    }

    public ItvRootObject getRoot() {
        return rootObject;
    }

    /**
     * Looks for a channel in the loaded channel lineup.
     */
    public int findChannel(TvChannel ch) {
        return findChannel(ch, getChannelLineup());
    }

    private int findChannel(TvChannel ch, TvChannel[] lineup) {
        int index = -1;
        if (ch != null) {
            for (int lineupIndex = 0; lineupIndex < lineup.length; lineupIndex++) {
                if (lineup[lineupIndex].equals(ch)) {
                    index = lineupIndex;
                    break;
                }
            }
        }
        if (index == -1) {
            ItvLog.w(TAG, "Channel not found in the lineup");
        }
        return index;
    }

    public TvChannel getNextPlayableChannel(int curPos, boolean wrap) {
        TvChannel[] lineup = getChannelLineup();
        int pos = curPos;
        PlayableResource resource;
        do {
            // The channel at curPos is never returned. Without wrap the search stops at the last
            // channel; with wrap it covers one full cycle and then gives null.
            if (pos < lineup.length - 1) {
                ++pos;
            } else {
                if (!wrap) {
                    ItvLog.d(TAG, "Next playable channel not found, wrap is false");
                    return null;
                }
                pos = 0;
            }
            if (pos == curPos) {
                ItvLog.d(TAG, "Next playable channel not found, wrap is " + wrap + ", got to " + curPos + " again");
                return null;
            }
            resource = lineup[pos].getDefaultPlayableResource();
            ItvLog.d(TAG, "" + lineup[pos].getCallSign() + " <" + (resource != null ? resource.getPlaybackUrl() : "") + ">");
        } while (resource == null || !resource.hasPlaybackUrl());
        ItvLog.d(TAG, "Next playable channel found: " + pos);
        return lineup[pos];
    }

    public TvChannel getPrevPlayableChannel(int curPos, boolean wrap) {
        TvChannel[] lineup = getChannelLineup();
        int pos = curPos;
        PlayableResource resource;
        do {
            // This mirrors getNextPlayableChannel: it stops at index 0 without wrap, or wraps to
            // the last channel.
            if (pos > 0) {
                --pos;
            } else {
                if (!wrap) {
                    ItvLog.d(TAG, "Prev playable channel not found, wrap is false");
                    return null;
                }
                pos = lineup.length - 1;
            }
            if (pos == curPos) {
                ItvLog.d(TAG, "Prev playable channel not found, wrap is " + wrap + ", got to " + curPos + " again");
                return null;
            }
            resource = lineup[pos].getDefaultPlayableResource();
            ItvLog.d(TAG, "" + lineup[pos].getCallSign() + " <" + (resource != null ? resource.getPlaybackUrl() : "") + ">");
        } while (resource == null || !resource.hasPlaybackUrl());
        ItvLog.d(TAG, "Previous playable channel found: " + pos);
        return lineup[pos];
    }

    /**
     * Returns the start time of the next program on the given channel.
     *
     * @param ch - the current channel
     */
    public long getNextProgramStartTime(TvChannel ch) {
        return cacheProvider.getNextProgramStartTime(ch);
    }

    public long getLastProgramStartTime(int channelIndex) {
        return cacheProvider.getLastProgramStartTime(channelIndex);
    }

    private boolean isEndOfEpgReached(int channelIndex) {
        return cacheProvider.isEndOfEpgReached(channelIndex);
    }

    public boolean[] getEndOfEpgReachedData() {
        return cacheProvider.getEndOfEpgReachedData();
    }

    public void getBitmap(CommonInfo resourceObj, int width, int height, Message msg) {
        getBitmap(resourceObj, resourceObj.getDefaultImageUsage(), width, height, msg);
    }

    public void getBitmap(CommonInfo resourceObj, ImageUsage usage, int width, int height, Message msg) {
        ImageRequest imageRequest = new ImageRequest.Builder(edgeManager, width, height)
                .setCommonInfo(resourceObj)
                .setImageUsage(usage)
                .setMessage(msg)
                .build();
        ItvSession.getInstance().getImageManager().displayImage(imageRequest);
    }

    /**
     * Attempts to return the currently running program of the channel specified from the cached epg.
     * @param channel the channel to get the program for
     * @return the program, or null if the channel is unknown or the collected epg has no program for now
     * @throws EpgNotCollectedException if the epg for that channel has not been collected yet
     */
    public TvProgram getCurrentScheduledProgram(TvChannel channel) throws EpgNotCollectedException {
        long now = System.currentTimeMillis();
        int channelIndex = findChannel(channel, this.channelLineup);
        if (channelIndex == -1)
            return null;

        ItvList<TvProgram> channelEpg = getChannelEpg(channelIndex);

        boolean endOfEpgReached = isEndOfEpgReached(channelIndex);
        int size = channelEpg.size();
        if (endOfEpgReached) {
            // Once the provider reports the end of the EPG, a time before the first or after the
            // last collected program means there is no program. Null is returned instead of
            // throwing.
            if (size == 0 || channelEpg.get(0).getStartDateTime() > now) {
                return null;
            } else if (channelEpg.get(size - 1).getStartDateTime() + channelEpg.get(size - 1).getDuration() * 1000L < now) {
                return null;
            }
        }
        for (int i = 0; i < size; ++i) {
            // Durations are in seconds, hence the 1000L factor. A program starting at 10:00 with
            // duration 1800 covers now up to, but not including, 10:30.
            if (channelEpg.get(i).getStartDateTime() <= now && channelEpg.get(i).getStartDateTime() + channelEpg.get(i).getDuration() * 1000L > now) {
                return channelEpg.get(i);
            }
        }
        // The channel has EPG data, but none of it covers now yet. Callers such as searchChannels
        // fall back to asking the server.
        throw new EpgNotCollectedException(channel);
    }

    /**
     * @param channel the channel to query
     * @return the detailed current program of the channel, or null if there is none
     * @throws EdgeCommException
     * @throws IOException
     * @throws InstantiationException
     */
    public ItvTvAssetObject getCurrentProgram(TvChannel channel) throws EdgeCommException, IOException, InstantiationException {
        TvProgram program = browseCurrentProgram(channel);
        if (program != null){
            // A program that is not yet a detailed asset is resolved through get, which uses the
            // detail caches.
            return program instanceof ItvTvAssetObject ? (ItvTvAssetObject) program : (ItvTvAssetObject) get(program);
        }
        return null;
    }

    private TvProgram browseCurrentProgram(TvChannel channel) throws EdgeCommException, IOException {
        int index = findChannel(channel, channelLineup);
        if (index == -1)
            return null;
        // This checks the collected EPG first and contacts the server only when nothing is cached
        // for the current time. Server results get the channel attached here.
        ItvList<TvProgram> timeSpan = getTimeSpan(index,  System.currentTimeMillis(), 1);
        if (timeSpan.size() != 0)
            return timeSpan.get(0);
        else {// we ask the Edge server if we don't have data for the current program, that should avoid a few exceptions
            ItvList<TvProgram> currentSchedule = new ItvList<TvProgram>().parseFromJSONArray(edgeManager.getCurrentEpgSchedule(channel), ItvProgramObject.class);
            setChannelForProgram(currentSchedule, channel);
            return currentSchedule.size() != 0 ? currentSchedule.get(0) : null;
        }
    }

    /**
     * Retrieves the details of a schedule, or of the current program of a channel.
     * @param resourceObject a schedule or a channel
     * @return the ItvTvAssetObject, or null for any other type
     * @throws IOException
     * @throws EdgeCommException
     */
    public ItvTvAssetObject getTvAssetObject(CommonInfo resourceObject) throws EdgeCommException, IOException, InstantiationException {
        switch (resourceObject.getType()) {
            case TV_CHANNEL:
                // For a channel, this returns the details of its current program, not of the
                // channel.
                return getCurrentProgram((ItvChannelObject) resourceObject);
            case TV_SCHEDULE:
                return (ItvTvAssetObject) get(resourceObject);
            default:
                ItvLog.w(TAG, "Unexpected type: " + resourceObject.getType().name());
                break;
        }
        return null;
    }

    public long getNextEpgUpdateTime(long now) {
        return cacheProvider.getNextEpgUpdateTime(now);
    }

    public ItvList<TvProgram>[] getCachedEpg(TvChannel[] lineup) {
        return cacheProvider.getCachedEpg(lineup);
    }

    public ItvList<TvProgram> getCachedEpg(TvChannel channel) {
        // This index comes from the full lineup, as the provider expects.
        int index = findChannel(channel, this.channelLineup);
        return cacheProvider.getChannelEpg(index);
    }

    private CommonInfo getDetailedInfo(CommonInfo resourceObject) throws EdgeCommException, IOException, InstantiationException {
        CommonInfo itvResult = null;
        try {
            JSONObject details;
            switch (resourceObject.getType()) {
                case TV_CHANNEL:
                    details = edgeManager.getDetails(resourceObject);
                    itvResult = ItvJSONParser.parse(ItvChannelObject.class, details);
                    // Channel details are cached by URI. Schedule details go to the time-bucketed
                    // caches instead.
                    channelsCache.put(resourceObject.getUri(), (ItvChannelObject) itvResult);
                    break;
                case TV_SCHEDULE:
                    details = edgeManager.getDetails(resourceObject);
                    itvResult = ItvJSONParser.parse(ItvTvAssetObject.class, details);
                    setChannelForProgram((TvProgram) itvResult);
                    // Only the request object is used as the cache key, and only when it is a
                    // TvProgram.
                    if (resourceObject instanceof TvProgram) {
                        putProgramInCache((TvProgram) resourceObject, (VideoDetails) itvResult);
                    }
                    break;
            }
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString(), e);
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString(), e);
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString(), e);
        }
        return itvResult;
    }

    private ItvTrailerObject getTrailerObject(ItvTvAssetObject obj) throws InstantiationException {
        JSONObject details;
        try {
            details = edgeManager.getTrailer(obj);
            return ItvJSONParser.parse(ItvTrailerObject.class, details);
        } catch (EdgeCommException e) {
            ItvLog.w(TAG, e.toString());
            return new ItvTrailerObject(); // returns an empty trailer instance
        } catch (NoSuchMethodException e) {
            ItvLog.w(TAG, e.toString());
            return new ItvTrailerObject(); // returns an empty trailer instance
        } catch (IllegalArgumentException e) {
            ItvLog.w(TAG, e.toString());
            return new ItvTrailerObject(); // returns an empty trailer instance
        } catch (IllegalAccessException e) {
            ItvLog.w(TAG, e.toString());
            return new ItvTrailerObject(); // returns an empty trailer instance
        } catch (InvocationTargetException e) {
            ItvLog.w(TAG, e.toString());
            return new ItvTrailerObject(); // returns an empty trailer instance
        } catch (IOException e) {
            ItvLog.w(TAG, e.toString());
            return new ItvTrailerObject(); // returns an empty trailer instance
        }
    }

    /**
     * Requests the trailer for the ItvTvAsset object provided.
     * @param obj the asset to get the trailer for
     * @return the trailer, an empty trailer if the request failed, or null if obj is null
     * @throws InstantiationException
     */
    public ItvTrailerObject getTrailer(ItvTvAssetObject obj) throws InstantiationException {
        return obj != null ?  getTrailerObject(obj) : null;
    }

    @Override
    public CommonInfo get(CommonInfo object) throws EdgeCommException, IOException, InstantiationException {
        CommonInfo resourceObject = null;
        // Objects without a URI skip the cache and always go to the server.
        if (object.getUri() != null)
            resourceObject = getFromCache(object);
        if (resourceObject != null) {
            return resourceObject;
        } else {
            return getDetailedInfo(object);
        }
    }

    @Override
    public void cleanup() {
    }

    private void putProgramInCache(TvProgram program, VideoDetails programDetails) {
        long now = System.currentTimeMillis();
        // Removing from all three buckets first keeps a program from being found in a stale bucket
        // after it is put again.
        pastSchedulesCache.remove(program);
        presentSchedulesCache.remove(program);
        futureSchedulesCache.remove(program);
        // only programs that have not started yet are cached
        if (program.getEndDateTime() < now) {
            return;
        } else if (program.getStartDateTime() < now) {
            return;
        } else {
            futureSchedulesCache.put(program, programDetails);
        }
    }

    private CommonInfo getFromCache(CommonInfo resourceObject) {
        CommonInfo result = null;
        if (resourceObject instanceof TvChannel) {
            result = channelsCache.get(resourceObject.getUri());
        } else if (resourceObject instanceof TvProgram) {
            TvProgram program = ((TvProgram) resourceObject);
            long now = System.currentTimeMillis();
            // The bucket is chosen by the current time. A future program cached earlier is no
            // longer found here once it has started, and is fetched again.
            if (program.getEndDateTime() < now) { // meaning, this program ended in the past
                result = pastSchedulesCache.get(program);
            } else if (program.getStartDateTime() < now) {
                result = presentSchedulesCache.get(program);
            } else {
                result = futureSchedulesCache.get(program);
            }
        }
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public CommonInfo parse(JSONObject jo) {
        try {
            // contentType selects the parse class. Any failure, including an unknown type, is
            // logged and gives null.
            ItvObjectType type = ItvObjectType.valueOf(jo.getString("contentType"));
            Class<? extends CommonInfo> c = type.getDefaultClass();
            CommonInfo resourceObject = ItvJSONParser.parse(c, jo);
            // Parsed programs get their channel attached from the full lineup by channel id.
            if (resourceObject instanceof TvProgram) {
                setChannelForProgram((TvProgram) resourceObject);
            }
            return resourceObject;
        } catch (Exception e) {
            ItvLog.w(TAG, e.toString());
        }
        return null;
    }

    boolean isReverseEpgEnabled() {
        return reverseEpgEnabled;
    }

    /**
     * gets called from the caching mechanism to notify the main grid that the data should be refreshed
     * @param resourceObject the object to update, or null if we simply need a list refresh in the first place.
     */
    void notifyForUpdate(CommonInfo resourceObject) {
        notifyForUpdate(resourceObject, null);
    }

    /**
     * queues for execution on the worker thread
     * @param r The runnable to execute
     * @param startTime when to start, a rough time in msec, actual task may start before or after that time
     * @param urgency lower numbers run before higher call
     */
    void queueForExecution(Runnable r, long startTime, long urgency) {
        execute(r, startTime, urgency);
    }



    /**
     * Extending Throwable makes this a checked exception that catch (Exception) blocks do not
     * intercept. Callers must handle it explicitly.
     */
    public static class EpgNotCollectedException extends Throwable {

        private static final long serialVersionUID = 8080307246009297963L;
        public final TvChannel channel;

        private EpgNotCollectedException(TvChannel channel) {
            super(channel.getTitle() + " is still missing EPG data for " + System.currentTimeMillis());
            this.channel = channel;
        }
    }

    public enum ChannelFilter {
        ALL,
        CATCHUP_ENABLED,
        HLS_CHANNELS
    }
}
