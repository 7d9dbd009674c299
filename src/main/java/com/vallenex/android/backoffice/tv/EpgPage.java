package com.vallenex.android.backoffice.tv;

import android.graphics.Rect;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.TvProgram;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The programs of a block of consecutive channels, as shown by one screen of the EPG grid. Rows
 * are addressed by absolute channel index, the first row being the channel firstChannelIndex. A
 * row that was never set is null.
 */
public class EpgPage {

    private static final Comparator<TvProgram> BY_START = new Comparator<TvProgram>() {
        @Override
        public int compare(TvProgram a, TvProgram b) {
            return Long.compare(a.getStartDateTime(), b.getStartDateTime());
        }
    };

    private final int firstChannelIndex;
    private final ItvList<TvProgram>[] channels;
    /**
     * Start at the page's base time and widen to the programs set on the page.
     */
    private long startDateTime;
    private long endDateTime;

    @SuppressWarnings("unchecked")
    public EpgPage(int firstChannelIndex, int rows, long baseTime) {
        this.firstChannelIndex = firstChannelIndex;
        this.channels = new ItvList[Math.max(rows, 0)];
        this.startDateTime = baseTime;
        this.endDateTime = baseTime;
    }

    /**
     * @param row      the row, relative to the first channel of the page
     * @param programs the programs of that channel, sorted by start time
     */
    public void set(int row, ItvList<TvProgram> programs) {
        channels[row] = programs;
        if (programs != null) {
            for (TvProgram program : programs) {
                startDateTime = Math.min(startDateTime, program.getStartDateTime());
                endDateTime = Math.max(endDateTime, program.getEndDateTime());
            }
        }
    }

    /**
     * The rows of the page in channel order. Entries may be null.
     */
    public List<ItvList<TvProgram>> getChannels() {
        return Arrays.asList(channels);
    }

    public long getStartDateTime() {
        return startDateTime;
    }

    public long getEndDateTime() {
        return endDateTime;
    }

    /**
     * @return the programs of the channel, or null when the channel is not on this page or its row
     * is not set
     */
    public ItvList<TvProgram> getChannelWithIndex(int absoluteChannelIndex) {
        final int row = absoluteChannelIndex - firstChannelIndex;
        return row >= 0 && row < channels.length ? channels[row] : null;
    }

    /**
     * @return the program running at the given time on the channel, or null when there is none on
     * this page
     */
    public TvProgram getProgram(int absoluteRow, long time) {
        final ItvList<TvProgram> programs = getChannelWithIndex(absoluteRow);
        if (programs != null) {
            for (TvProgram program : programs) {
                if (program.getStartDateTime() <= time && time < program.getEndDateTime()) {
                    return program;
                }
            }
        }
        return null;
    }

    /**
     * A page together with the visible area it was built for.
     */
    public static class EpgData {
        private final Rect container;
        private final EpgPage data;

        public EpgData(Rect container, EpgPage data) {
            this.container = container;
            this.data = data;
        }

        public Rect getContainer() {
            return container;
        }

        public EpgPage getData() {
            return data;
        }

        /**
         * Joins this page with an older one, so the channels and programs of both can be shown
         * while the grid moves from one area to the other. The result keeps this container. Where
         * both pages have a channel, its programs are joined, this page's taking precedence for a
         * program both hold.
         *
         * @param other the older data, may be null
         */
        public EpgData mergeWith(EpgData other) {
            if (other == null || other.data == null) {
                return this;
            }
            final EpgPage older = other.data;
            final int first = Math.min(data.firstChannelIndex, older.firstChannelIndex);
            final int last = Math.max(data.firstChannelIndex + data.channels.length,
                    older.firstChannelIndex + older.channels.length);
            final EpgPage merged = new EpgPage(first, last - first,
                    Math.min(data.startDateTime, older.startDateTime));
            merged.endDateTime = Math.max(data.endDateTime, older.endDateTime);
            for (int index = first; index < last; index++) {
                merged.set(index - first, merge(data.getChannelWithIndex(index), older.getChannelWithIndex(index)));
            }
            return new EpgData(container, merged);
        }

        private static ItvList<TvProgram> merge(ItvList<TvProgram> newer, ItvList<TvProgram> older) {
            if (newer == null || older == null) {
                return newer != null ? newer : older;
            }
            final ItvList<TvProgram> merged = new ItvList<>(newer);
            for (TvProgram program : older) {
                if (!containsUri(newer, program.getUri())) {
                    merged.add(program);
                }
            }
            Collections.sort(merged, BY_START);
            return merged;
        }

        /**
         * Programs are told apart by URI: the same program may be held as a browse and as a
         * detailed object.
         */
        private static boolean containsUri(List<TvProgram> programs, String uri) {
            for (TvProgram program : programs) {
                if (program.getUri().equals(uri)) {
                    return true;
                }
            }
            return false;
        }
    }
}
