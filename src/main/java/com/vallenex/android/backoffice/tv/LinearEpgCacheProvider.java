package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;

import org.json.JSONArray;

/**
 * EPG cache as one unbroken run of programs per channel. The run grows forward page by page from
 * the session start (next-EPG-page requests), and backward once with the reverse EPG when that is
 * enabled.
 */
class LinearEpgCacheProvider extends EpgCacheProvider {
    private static final String TAG = LinearEpgCacheProvider.class.getSimpleName();

    private final ChannelRun[] channels;

    private static class ChannelRun {
        /**
         * Sorted by start time.
         */
        final ItvList<TvProgram> programs = new ItvList<>();
        /**
         * Pages of a channel must be requested one after the other, as the edge manager counts them.
         */
        final Object fetchLock = new Object();
        boolean started;
        /**
         * Earliest time the server has programs for.
         */
        long floor;
        /**
         * Everything from this time to the end of the run is held.
         */
        long completeFrom;
        boolean endReached;
        long requestedFrom = Long.MAX_VALUE;
        long requestedTo = Long.MIN_VALUE;
        int pendingRequests;

    }

    LinearEpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager epgDataManager, TvChannel[] lineup) {
        super(edgeManager, epgDataManager, lineup);
        channels = new ChannelRun[lineup.length];
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new ChannelRun();
        }
    }

    /**
     * @return the end of the last program held, or Long.MIN_VALUE
     */
    private synchronized long tail(ChannelRun run) {
        return run.programs.isEmpty() ? Long.MIN_VALUE : run.programs.get(run.programs.size() - 1).getEndDateTime();
    }

    private synchronized boolean isForwardNeeded(ChannelRun run, long endTime) {
        return !run.started || (!run.endReached && tail(run) < Math.min(endTime, epgDataManager.maxTime));
    }

    private synchronized boolean isBackwardNeeded(ChannelRun run, long startTime) {
        return run.started && startTime < run.completeFrom && run.completeFrom > run.floor;
    }

    @Override
    synchronized boolean isEpgBeingRequestedFor(int channelIndex, long startTime, int span) {
        return isInLineup(channelIndex) && channels[channelIndex].requestedFrom <= startTime
                && windowEnd(startTime, span) <= channels[channelIndex].requestedTo;
    }

    @Override
    synchronized void setEpgBeingRequestedFor(int channelIndex, long startTime, int span) {
        if (isInLineup(channelIndex)) {
            final ChannelRun run = channels[channelIndex];
            run.requestedFrom = Math.min(run.requestedFrom, startTime);
            run.requestedTo = Math.max(run.requestedTo, windowEnd(startTime, span));
            run.pendingRequests++;
        }
    }

    /**
     * A channel not in the lineup has nothing to collect.
     */
    @Override
    synchronized boolean isEpgCollected(int channelIndex, long startTime, int span) {
        if (!isInLineup(channelIndex)) {
            return true;
        }
        final ChannelRun run = channels[channelIndex];
        return !isForwardNeeded(run, windowEnd(startTime, span)) && !isBackwardNeeded(run, startTime);
    }

    @Override
    Runnable getChannelBrowseRunnable(final TvChannel channel, final long startTime, final int span, final Class<? extends TvProgram> resultClass) {
        final int channelIndex = indexOf(channel);
        return new Runnable() {
            @Override
            public void run() {
                if (!isInLineup(channelIndex)) {
                    return;
                }
                final ChannelRun run = channels[channelIndex];
                boolean updated = false;
                synchronized (run.fetchLock) {
                    try {
                        while (isForwardNeeded(run, windowEnd(startTime, span))) {
                            final long tail = tail(run);
                            final JSONArray page = edgeManager.getNextEpgPage(channel);
                            addPage(run, browse(page, resultClass, channel), page.length());
                            updated = true;
                            // a page that adds nothing after the run means there is nothing more
                            if (tail(run) <= tail) {
                                break;
                            }
                        }
                        if (isBackwardNeeded(run, startTime)) {
                            fetchBackward(run, channel, resultClass);
                            updated = true;
                        }
                    } catch (EdgeCommException | IOException e) {
                        ItvLog.w(TAG, "collecting epg for " + channel.getCallSign() + " failed: " + e.toString());
                    } finally {
                        endRequest(run);
                    }
                }
                if (updated) {
                    epgDataManager.notifyForUpdate(null);
                }
            }
        };
    }

    private synchronized void addPage(ChannelRun run, ItvList<TvProgram> programs, int pageLength) {
        if (!run.started) {
            run.started = true;
            // Before the first page's first program, only the reverse EPG reaches.
            final long firstPageStart = programs.isEmpty() ? System.currentTimeMillis() : programs.get(0).getStartDateTime();
            run.completeFrom = firstPageStart;
            run.floor = epgDataManager.isReverseEpgEnabled() ? Math.min(epgDataManager.minTime, firstPageStart) : firstPageStart;
        }
        merge(run.programs, programs);
        // the edge manager moves to the next page only after a full one
        run.endReached = pageLength < ItvEdgeManager.REQUEST_PAGE_SIZE;
    }

    /**
     * Fetches the reverse EPG: the programs before the run's first page.
     */
    private void fetchBackward(ChannelRun run, TvChannel channel, Class<? extends TvProgram> resultClass) throws EdgeCommException, IOException {
        final ItvList<TvProgram> programs = browse(edgeManager.getReverseEpg(channel), resultClass, channel);
        synchronized (this) {
            merge(run.programs, programs);
            run.completeFrom = run.floor;
        }
    }

    private synchronized void endRequest(ChannelRun run) {
        if (--run.pendingRequests <= 0) {
            run.pendingRequests = 0;
            run.requestedFrom = Long.MAX_VALUE;
            run.requestedTo = Long.MIN_VALUE;
        }
    }

    @Override
    synchronized ItvList<TvProgram> getChannelEpg(int channelIndex) {
        return isInLineup(channelIndex) ? new ItvList<>(channels[channelIndex].programs) : new ItvList<TvProgram>();
    }

    @Override
    synchronized boolean setSchedule(TvProgram program) {
        final int channelIndex = indexOfChannelId(program.getChannelId());
        return channelIndex != -1 && replace(channels[channelIndex].programs, program);
    }

    @Override
    synchronized boolean isEndOfEpgReached(int channelIndex) {
        return isInLineup(channelIndex) && channels[channelIndex].endReached;
    }
}
