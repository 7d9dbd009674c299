/*
 * Caches a channel's EPG by local calendar day. For each channel it keeps a map from a day's
 * midnight to that day's programs, plus the set of days whose fetch is in flight. A window (start
 * in ms, span in s) is clipped to the data manager's minTime to maxTime range and turned into the
 * midnights it touches. A day counts as collected as soon as it has a map entry, even an empty
 * one. Days marked by setEpgBeingRequestedFor are unmarked by the browse runnable as each day's
 * fetch ends, and all map access holds this object's monitor.
 */
package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * EPG cache by calendar day: the programs of a channel are fetched one local day at a time with a
 * time-frame request, and kept per day.
 */
class DailyEpgCacheProvider extends EpgCacheProvider {
    private static final String TAG = DailyEpgCacheProvider.class.getSimpleName();

    /**
     * One entry per lineup channel at the same index, so base-class channel indices address it
     * directly.
     */
    private final ChannelDays[] channels;

    private static class ChannelDays {
        /**
         * Day start to the programs of that day.
         */
        final Map<Long, ItvList<TvProgram>> days = new LinkedHashMap<>();
        /**
         * A day is removed by the browse runnable when its fetch ends, whether or not the fetch
         * succeeded.
         */
        final Set<Long> requested = new HashSet<>();
    }

    DailyEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager epgDataManager, TvChannel[] lineup) {
        super(edgeManager, epgDataManager, lineup);
        channels = new ChannelDays[lineup.length];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new ChannelDays();
        }
    }

    /**
     * Uses the default time zone, so day keys follow the device's local midnight.
     */
    private static long dayStart(long time) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long nextDay(long dayStart) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(dayStart);
        // Adding a calendar day keeps keys on midnight across daylight-saving changes, where a day
        // lasts 23 or 25 hours.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }

    /**
     * @return the starts of the days the window touches within the manager's EPG range
     */
    private List<Long> days(long startTime, int span) {
        final long from = Math.max(startTime, epgDataManager.minTime);
        final long to = Math.min(windowEnd(startTime, span), epgDataManager.maxTime);
        final List<Long> days = new ArrayList<>();
        // Example: a window from 22:00 on day D with a span of 14400 s ends at 02:00 on D+1,
        // giving the midnights of D and D+1.
        for (long day = dayStart(from); day < to; day = nextDay(day)) {
            days.add(day);
        }
        return days;
    }

    /**
     * A day fetched with an empty result has an entry, so it is not missing.
     */
    private synchronized List<Long> missingDays(int channelIndex, long startTime, int span) {
        final List<Long> missing = new ArrayList<>();
        for (long day : days(startTime, span)) {
            if (!channels[channelIndex].days.containsKey(day)) {
                missing.add(day);
            }
        }
        return missing;
    }

    @Override
    synchronized boolean isEpgBeingRequestedFor(int channelIndex, long startTime, int span) {
        // Also true when nothing is missing, because containsAll of an empty list holds.
        return isInLineup(channelIndex) && channels[channelIndex].requested.containsAll(missingDays(channelIndex, startTime, span));
    }

    @Override
    synchronized void setEpgBeingRequestedFor(int channelIndex, long startTime, int span) {
        if (isInLineup(channelIndex)) {
            // Only missing days are marked, so days already held are not queued again.
            channels[channelIndex].requested.addAll(missingDays(channelIndex, startTime, span));
        }
    }

    /**
     * A channel not in the lineup has nothing to collect.
     */
    @Override
    synchronized boolean isEpgCollected(int channelIndex, long startTime, int span) {
        return !isInLineup(channelIndex) || missingDays(channelIndex, startTime, span).isEmpty();
    }

    @Override
    Runnable getChannelBrowseRunnable(final TvChannel channel, final long startTime, final int span, final Class<? extends TvProgram> resultClass) {
        // Resolved once, when the runnable is built; -1 for a channel not in the lineup makes run
        // return at once.
        final int channelIndex = indexOf(channel);
        return new Runnable() {
            @Override
            public void run() {
                if (!isInLineup(channelIndex)) {
                    return;
                }
                boolean updated = false;
                // The missing days are read when the runnable runs, so days stored in the meantime
                // are skipped. The network fetch runs outside the lock.
                for (long day : missingDays(channelIndex, startTime, span)) {
                    try {
                        // Each day is fetched as [midnight, next midnight), so a program crossing
                        // midnight comes back for both days.
                        final ItvList<TvProgram> programs = browse(edgeManager.getTimeFrame(day, nextDay(day), channel), resultClass, channel);
                        synchronized (DailyEpgCacheProvider.this) {
                            final ItvList<TvProgram> dayPrograms = new ItvList<>();
                            // Merging into a fresh list removes duplicates by URI and sorts the
                            // programs by start time.
                            merge(dayPrograms, programs);
                            channels[channelIndex].days.put(day, dayPrograms);
                        }
                        updated = true;
                    } catch (EdgeCommException | IOException e) {
                        // A failed day stays missing, so a later request can fetch it again.
                        ItvLog.w(TAG, "collecting epg for " + channel.getCallSign() + " failed: " + e.toString());
                    } finally {
                        synchronized (DailyEpgCacheProvider.this) {
                            // Unmarking in finally keeps a failed day from being reported as in
                            // flight forever, which would block any further request for it.
                            channels[channelIndex].requested.remove(day);
                        }
                    }
                }
                if (updated) {
                    // One notification after all days, and only when at least one day was stored.
                    epgDataManager.notifyForUpdate(null);
                }
            }
        };
    }

    @Override
    synchronized ItvList<TvProgram> getTimeSpan(int channelIndex, long startTime, int span) {
        final ItvList<TvProgram> programs = new ItvList<>();
        if (isInLineup(channelIndex)) {
            for (long day : days(startTime, span)) {
                final ItvList<TvProgram> dayPrograms = channels[channelIndex].days.get(day);
                if (dayPrograms != null) {
                    merge(programs, dayPrograms);
                }
            }
        }
        // Day lists hold whole days, so programs outside the window are filtered out here.
        return overlapping(programs, startTime, windowEnd(startTime, span));
    }

    /**
     * A program running over midnight is held in both days and listed once.
     */
    @Override
    synchronized ItvList<TvProgram> getChannelEpg(int channelIndex) {
        final ItvList<TvProgram> programs = new ItvList<>();
        if (isInLineup(channelIndex)) {
            for (ItvList<TvProgram> dayPrograms : channels[channelIndex].days.values()) {
                merge(programs, dayPrograms);
            }
        }
        return programs;
    }

    @Override
    synchronized boolean setSchedule(TvProgram program) {
        // Matched by channel id, not by channel object.
        final int channelIndex = indexOfChannelId(program.getChannelId());
        boolean replaced = false;
        if (channelIndex != -1) {
            for (ItvList<TvProgram> dayPrograms : channels[channelIndex].days.values()) {
                // |= instead of || makes every day list be updated, for example both days of a
                // program crossing midnight.
                replaced |= replace(dayPrograms, program);
            }
        }
        return replaced;
    }

    /**
     * The end is reached when the last day of the EPG range is held, or a held day has no programs.
     */
    @Override
    synchronized boolean isEndOfEpgReached(int channelIndex) {
        if (!isInLineup(channelIndex)) {
            return false;
        }
        final Map<Long, ItvList<TvProgram>> days = channels[channelIndex].days;
        // Holding the day of maxTime means the final day of the range has been fetched.
        if (days.containsKey(dayStart(epgDataManager.maxTime))) {
            return true;
        }
        for (ItvList<TvProgram> dayPrograms : days.values()) {
            // An empty day counts as the end of the data even when it is not the last day.
            if (dayPrograms.isEmpty()) {
                return true;
            }
        }
        return false;
    }
}
