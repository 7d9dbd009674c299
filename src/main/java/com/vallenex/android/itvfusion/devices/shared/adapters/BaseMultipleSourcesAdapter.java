/*
 * Expandable list adapter that works in one of two modes, chosen from the runtime type of the
 * array given to the constructor. For episode, season or numbered arrays, each entry is a group,
 * and its child rows are the sources stored for that group's position, first marked as loading by
 * setLoading and then filled by setSources. For any other array, the array is taken as TvProgram[]
 * stored under key 0, each program is a group, and there are no children. Subclasses build the
 * rows themselves and use the helpers for relative timing text, start dates and source icons
 * chosen for the theme.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.util.TypedValue;
import android.widget.BaseExpandableListAdapter;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonItemObject;
import com.vallenex.android.backoffice.tv.ItvTvSeasonObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class BaseMultipleSourcesAdapter extends BaseExpandableListAdapter {

    private static final String TAG = BaseMultipleSourcesAdapter.class.getSimpleName();
    /**
     * Placeholder array with a single null entry: a loading group reports one child, getChildType
     * spots it by identity and returns type 1, and getChild returns null for it, so that child is
     * not selectable.
     */
    private static final TvProgram[] LOADING_SOURCES = { null };
    /**
     * Default for SparseArray lookups, so a position with no stored sources reports zero children.
     */
    private static final TvProgram[] VOID_SOURCES = {};

    protected final EpgDataManager epgDataManager;
    protected final Context mContext;
    protected final int channelLogoSize;
    /**
     * -1 means nothing is activated; setSources and setActivatedItem change these values for
     * subclasses to read.
     */
    protected int mActivatedGroup = -1;
    protected int mActivatedChild = -1;

    private final String airedOn;
    private final String left;
    private final String startsIn;
    /**
     * Keyed by group position in episode mode; in program mode only key 0 is used, and it holds
     * the groups themselves.
     */
    private final SparseArray<TvProgram[]> mSources;
    private final Calendar mCalendar;
    private final CommonInfo[] mEpisodes;
    private final int mYear;
    private final Date mSourceStartDate;
    private final DetailedInfoProvider mInfoProvider;
    private final DetailedInfoProvider.Formatter dateFormatter;
    private final boolean mLightTheme;

    protected BaseMultipleSourcesAdapter(final Context context, final CommonInfo[] episodes,
                                         final SessionDataManager sessionDataManager,
                                         final EpgDataManager epgDataManager) {
        mContext = context;
        this.epgDataManager =  epgDataManager;
        mSources = new SparseArray<>();
        // The check uses the array's runtime component type, not its elements: a TvEpisode[]
        // selects episode mode, while an array created as CommonInfo[] fails the check and also
        // makes the TvProgram[] cast below throw, even if every element is a program.
        if (isInstanceOfNumberedItemArr(episodes)) {
            mEpisodes = episodes;
        } else {
            mEpisodes = null;
            mSources.put(0, (TvProgram[]) episodes);
        }

        mInfoProvider = sessionDataManager.getInfoProvider();
        mSourceStartDate = new Date();
        mCalendar = GregorianCalendar.getInstance();
        // The current year is captured once, so getFormattedDate compares against the year the
        // adapter was built in.
        mYear = mCalendar.get(Calendar.YEAR);
        airedOn = mContext.getResources().getString(R.string.aired_on);
        left = mContext.getResources().getString(R.string.left);
        startsIn = mContext.getResources().getString(R.string.starts_in);
        channelLogoSize = context.getResources().getDimensionPixelSize(R.dimen.preview_source_item_channel_dimen);

        TypedValue value = new TypedValue();
        // Light theme counts only when the isLightTheme attribute resolves and its data is
        // non-zero.
        mLightTheme = context.getTheme().resolveAttribute(R.attr.isLightTheme, value, true) && value.data != 0;
        dateFormatter = sessionDataManager.getInfoProvider().getNewFormatter(context);
    }

    private boolean isInstanceOfNumberedItemArr(CommonInfo[] commonInfoArr) {
        return commonInfoArr instanceof ItvTvSeasonObject[]
                || commonInfoArr instanceof ItvTvSeasonItemObject[]
                || commonInfoArr instanceof TvSeason[]
                || commonInfoArr instanceof ItvTvEpisodeItemObject[]
                || commonInfoArr instanceof TvEpisode[]
                || commonInfoArr instanceof NumberedItem[];
    }

    /**
     * Uses the shared mCalendar, so it is not meant for concurrent calls. A start time in the
     * captured year is formatted with datePattern; a start time in any other year uses the
     * date-year-time pattern so that the year is shown.
     */
    protected String getFormattedDate(long startDateTime) {
        mCalendar.setTimeInMillis(startDateTime);
        int year = mCalendar.get(Calendar.YEAR);
        mSourceStartDate.setTime(startDateTime);
        if (year == mYear) {
            return dateFormatter.formatStartTime(startDateTime, dateFormatter.datePattern);
        }  else {
            return dateFormatter.formatStartTime(mCalendar.getTimeInMillis(), dateFormatter.getDateYearTimePattern());
        }
    }

    /**
     * Chooses one of three texts from the source's times relative to now. Example: now is 10:00
     * and the source runs 9:30–10:45, so the end is not past and the start is, giving
     * (10:45−10:00) = 2,700,000 ms → 2700 s → formatDuration(2700, 0) followed by the "left"
     * string. An end exactly equal to now falls through to the second test and shows 0 seconds
     * left.
     */
    protected String getSourceTiming(final TvProgram source) {
        long now = System.currentTimeMillis();
        StringBuilder strBuilder = new StringBuilder();
        if (source.getEndDateTime() < now) { //source played
            strBuilder.append(airedOn).append(" ").append(getFormattedDate(source.getStartDateTime()));
        } else if (source.getStartDateTime() < now) { //source airing
            int sourceDurationSec = (int) (((source.getEndDateTime() - now))/1000);
            strBuilder.append(mInfoProvider.formatDuration(sourceDurationSec, 0)).append(" ").append(left);
        } else { //source not playing
            // Future source: the time until start is truncated to whole seconds before formatting,
            // so 1,999 ms shows as 1 s.
            long sourceDurationMs = source.getStartDateTime() - now;
            int sourceDurationSec = (int) (sourceDurationMs/1000);
            String formattedSourceDuration = mInfoProvider.formatDuration(sourceDurationSec);
            strBuilder.append(startsIn).append(" ").append(formattedSourceDuration);
        }
        return strBuilder.toString();
    }

    /**
     * Stores the loading sentinel for that group and invalidates the list, so it asks again for
     * child counts and types and shows one placeholder child.
     */
    public void setLoading(final int episodePosition) {
        mSources.put(episodePosition, LOADING_SOURCES);
        notifyDataSetInvalidated();
    }

    /**
     * Works only in episode mode, because it scans mEpisodes. It matches with equals, stores the
     * episode's sources at that index, marks the group as activated, and returns the index, or -1
     * without changing anything if no episode matches.
     */
    public int setSources(final TvEpisode episode) {
        for (int i = 0; i < mEpisodes.length; i++) {
            if (mEpisodes[i].equals(episode)) {
                ItvSourcedProgramObject[] sources = episode.getSources();
                mSources.put(i, sources);
                mActivatedGroup = i;
                notifyDataSetInvalidated();
                return i;
            }
        }
        return -1;
    }

    public void setActivatedItem(final int groupPosition, final int childPosition) {
        mActivatedGroup = groupPosition;
        mActivatedChild = childPosition;
        notifyDataSetInvalidated();
    }

    @Override
    public int getGroupCount() {
        // Episode mode counts the episodes; program mode counts the programs stored at key 0, or 0
        // if none are stored.
        return (mEpisodes != null) ? mEpisodes.length : mSources.get(0, VOID_SOURCES).length;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Only episode mode has children; groups in program mode never expand to anything.
        return (mEpisodes != null) ? mSources.get(groupPosition, VOID_SOURCES).length : 0;
    }

    @Override
    public CommonInfo getGroup(int groupPosition) {
        if (mEpisodes != null) {
            return mEpisodes[groupPosition];
        } else {
            TvProgram[] sources = mSources.get(0, VOID_SOURCES);
            // Returns null rather than throwing when the position is past the end of the program
            // array.
            return sources.length > groupPosition ? sources[groupPosition] : null;
        }
    }

    @Override
    public TvProgram getChild(int groupPosition, int childPosition) {
        TvProgram[] sources = mSources.get(groupPosition, VOID_SOURCES);
        return sources.length > childPosition ? sources[childPosition] : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Every id is 0, which is consistent with hasStableIds returning false.
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return (getChild(groupPosition, childPosition) != null);
    }

    @Override
    public int getChildTypeCount() {
        // Type 0 is a real source row and type 1 is the loading placeholder; getChildType returns
        // only these two.
        return 2;
    }

    @Override
    public int getGroupTypeCount() {
        return 2;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        TvProgram[] sources = mSources.get(groupPosition, VOID_SOURCES);
        // Compares by reference, so only the LOADING_SOURCES constant itself, not any other array
        // holding one null, counts as loading.
        return sources == LOADING_SOURCES ? 1 : 0;
    }

    @Override
    public int getGroupType(int groupPosition) {
        ItvLog.d(TAG, "requested group type " + groupPosition);
        CommonInfo child = getGroup(groupPosition);
        // Episode items get group type 0 and everything else gets 1; the result must stay within
        // the two types declared in getGroupTypeCount.
        return child.getType() == ItvObjectType.EPISODE ? 0 : 1;
    }

    /**
     * Uses the theme flag resolved once in the constructor.
     */
    protected int getSourceIconRes(MultipleAvailableSources.Source source) {
        return getSourceIconRes(source, mLightTheme);
    }

    public static int getSourceIconRes(MultipleAvailableSources.Source source, final boolean lightTheme) {
        // Returns 0 for a null source and for any source not listed below; each listed source has
        // one drawable for each theme.
        return source == null ? 0 : switch (source) {
            case LIVE_TV -> lightTheme ? R.drawable.source_livetv : R.drawable.source_livetv_light;
            case RECORDINGS -> lightTheme ? R.drawable.source_recording : R.drawable.source_recording_light;
            case CATCHUP_TV -> lightTheme ? R.drawable.source_catchup : R.drawable.source_catchup_light;
            case FUTURE_LIVE_TV -> lightTheme ? R.drawable.source_upcoming : R.drawable.source_upcoming_light;
            default -> 0;
        };
    }
}
