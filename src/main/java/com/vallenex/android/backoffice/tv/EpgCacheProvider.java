package com.vallenex.android.backoffice.tv;

import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

/**
 * The EPG cache behind {@link EpgDataManager}: it fetches the programs of a channel and a time
 * window through the {@link ItvEdgeManager}, keeps them, and answers the manager's questions from
 * what it holds. Channels are addressed by their index in the lineup the provider was built with;
 * a time window is a start time in milliseconds and a span in seconds.
 */
abstract class EpgCacheProvider {

    static final Comparator<TvProgram> BY_START = new Comparator<TvProgram>() {
        @Override
        public int compare(TvProgram a, TvProgram b) {
            return Long.compare(a.getStartDateTime(), b.getStartDateTime());
        }
    };

    protected final ItvEdgeManager edgeManager;
    protected final EpgDataManager epgDataManager;
    protected final TvChannel[] lineup;

    EpgCacheProvider(ItvEdgeManager edgeManager, EpgDataManager epgDataManager, TvChannel[] lineup) {
        this.edgeManager = edgeManager;
        this.epgDataManager = epgDataManager;
        this.lineup = lineup;
    }

    /**
     * @return true when the whole window of the channel is already being fetched
     */
    abstract boolean isEpgBeingRequestedFor(int channelIndex, long startTime, int span);

    /**
     * Notes that the window of the channel is about to be fetched by the runnable the manager gets
     * next from {@link #getChannelBrowseRunnable}.
     */
    abstract void setEpgBeingRequestedFor(int channelIndex, long startTime, int span);

    /**
     * @return true when everything there is of the window is held, so no request is needed
     */
    abstract boolean isEpgCollected(int channelIndex, long startTime, int span);

    /**
     * @return the work that fetches the missing programs of the window, parsed as resultClass,
     * keeps them and tells the manager the EPG changed
     */
    abstract Runnable getChannelBrowseRunnable(TvChannel channel, long startTime, int span, Class<? extends TvProgram> resultClass);

    /**
     * @return a copy of all programs held for the channel, sorted by start time
     */
    abstract ItvList<TvProgram> getChannelEpg(int channelIndex);

    /**
     * Replaces the held program with the same URI by the given one, typically its detailed form.
     *
     * @return true when a held program was replaced
     */
    abstract boolean setSchedule(TvProgram program);

    /**
     * @return true when the server has no programs beyond what is held for the channel
     */
    abstract boolean isEndOfEpgReached(int channelIndex);

    /**
     * @return the held programs of the window, or null while the window is not collected
     */
    List<TvProgram> getCollectedEpg(int channelIndex, long startTime, int span) {
        return isEpgCollected(channelIndex, startTime, span) ? getTimeSpan(channelIndex, startTime, span) : null;
    }

    /**
     * @return the held programs that overlap the window, sorted by start time; nothing is fetched
     */
    ItvList<TvProgram> getTimeSpan(int channelIndex, long startTime, int span) {
        return overlapping(getChannelEpg(channelIndex), startTime, windowEnd(startTime, span));
    }

    /**
     * @return the start of the next program on the channel, or -1 when the held programs do not
     * tell it
     */
    long getNextProgramStartTime(TvChannel channel) {
        return nextChange(getChannelEpg(indexOf(channel)), System.currentTimeMillis());
    }

    /**
     * @return the start of the last program held for the channel, or -1 when none is held
     */
    long getLastProgramStartTime(int channelIndex) {
        final ItvList<TvProgram> programs = getChannelEpg(channelIndex);
        return programs.isEmpty() ? -1 : programs.get(programs.size() - 1).getStartDateTime();
    }

    /**
     * @return per channel of the lineup, whether its EPG end is reached
     */
    boolean[] getEndOfEpgReachedData() {
        final boolean[] reached = new boolean[lineup.length];
        for (int i = 0; i < lineup.length; i++) {
            reached[i] = isEndOfEpgReached(i);
        }
        return reached;
    }

    /**
     * @return the first time after now at which a held program starts or ends on any channel, that
     * is when the grid's current programs change; -1 when the held programs do not tell it
     */
    long getNextEpgUpdateTime(long now) {
        long next = -1;
        for (int i = 0; i < lineup.length; i++) {
            final long change = nextChange(getChannelEpg(i), now);
            if (change != -1 && (next == -1 || change < next)) {
                next = change;
            }
        }
        return next;
    }

    /**
     * @return the held programs of each given channel; a channel not in the lineup gets an empty
     * list
     */
    @SuppressWarnings("unchecked")
    ItvList<TvProgram>[] getCachedEpg(TvChannel[] channels) {
        final ItvList<TvProgram>[] epg = new ItvList[channels.length];
        for (int i = 0; i < channels.length; i++) {
            epg[i] = getChannelEpg(indexOf(channels[i]));
        }
        return epg;
    }

    /**
     * @return the index of the channel in the lineup, or -1
     */
    int indexOf(TvChannel channel) {
        for (int i = 0; i < lineup.length; i++) {
            if (lineup[i].equals(channel)) {
                return i;
            }
        }
        return -1;
    }

    boolean isInLineup(int channelIndex) {
        return channelIndex >= 0 && channelIndex < lineup.length;
    }

    /**
     * @return the index of the channel with the given id, or -1
     */
    int indexOfChannelId(int channelId) {
        for (int i = 0; i < lineup.length; i++) {
            if (lineup[i].getChannelId() == channelId) {
                return i;
            }
        }
        return -1;
    }

    static long windowEnd(long startTime, int span) {
        return startTime + span * 1000L;
    }

    /**
     * Parses a list of programs of the channel and gives them the channel.
     */
    static ItvList<TvProgram> browse(JSONArray json, Class<? extends TvProgram> resultClass, TvChannel channel) {
        final ItvList<TvProgram> programs = new ItvList<TvProgram>().parseFromJSONArray(json, resultClass);
        for (TvProgram program : programs) {
            program.setChannel(channel);
        }
        return programs;
    }

    /**
     * Adds the programs not yet held, by URI, and keeps the list sorted. A program already held
     * stays as it is, since it may be the detailed form.
     */
    static void merge(List<TvProgram> into, List<TvProgram> programs) {
        for (TvProgram program : programs) {
            if (indexOfUri(into, program.getUri()) == -1) {
                into.add(program);
            }
        }
        Collections.sort(into, BY_START);
    }

    /**
     * Puts the program in place of the held one with the same URI.
     *
     * @return true when one was replaced
     */
    static boolean replace(List<TvProgram> programs, TvProgram program) {
        final int index = indexOfUri(programs, program.getUri());
        if (index != -1) {
            programs.set(index, program);
        }
        return index != -1;
    }

    static int indexOfUri(List<TvProgram> programs, String uri) {
        for (int i = 0; i < programs.size(); i++) {
            if (programs.get(i).getUri().equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the programs that overlap [start, end), in their order
     */
    static ItvList<TvProgram> overlapping(List<TvProgram> programs, long start, long end) {
        final ItvList<TvProgram> window = new ItvList<>();
        for (TvProgram program : programs) {
            if (program.getStartDateTime() < end && program.getEndDateTime() > start) {
                window.add(program);
            }
        }
        return window;
    }

    /**
     * @return the start of the first program after now or the end of the program running now,
     * whichever comes first, else -1
     */
    private static long nextChange(List<TvProgram> programs, long now) {
        long runningEnd = -1;
        for (TvProgram program : programs) {
            if (program.getStartDateTime() > now) {
                return runningEnd != -1 && runningEnd < program.getStartDateTime() ? runningEnd : program.getStartDateTime();
            }
            if (program.getEndDateTime() > now) {
                runningEnd = program.getEndDateTime();
            }
        }
        return runningEnd;
    }
}
