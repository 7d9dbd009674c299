/*
 * Builds a two-pane preview: an expandable list of episodes or sources on the left and a details
 * pane inside a view flipper on the right. Each details result either builds the list (seasons
 * list episodes; shows, episodes and movies list sources) or, once the list is tagged, merges an
 * episode's sources into it. Clicking a row starts a new details request for that row's item, and
 * restricted items pass through the activity's unlock dialog first. preNavigation decides which
 * row starts expanded and fetched.
 */
package com.vallenex.android.itvfusion.devices.tablets.handlers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.adapters.MultipleEpisodesAdapter;
import com.vallenex.android.utils.ItvLog;

class TwoPanePreviewHandler extends BasicPreviewHandler implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    private static final String TAG = TwoPanePreviewHandler.class.getName();

    TwoPanePreviewHandler(AbsPreviewHandler previous, CommonInfo commonInfo) {
        super(previous, commonInfo);
    }

    @Override
    protected int getDialogContentLayoutResource() {
        return R.layout.two_pane_preview;
    }

    @Override
    protected FrameLayout.LayoutParams getDialogLayoutParams() {
        return new FrameLayout.LayoutParams((int)mContext.getResources().getDimension(R.dimen.two_pane_preview_width), (int) mContext.getResources().getDimension(R.dimen.preview_height));
    }

    /**
     * Cancels any running request before starting one for item. When pos is given, both a group
     * and a child position are read from it, and that row is marked active after the request
     * starts.
     */
    private void getAndShowDetailedInfo(final CommonInfo item, final int... pos) {
        stopTaskIfRunning();
        final Runnable onUnlock = new Runnable() {

            @Override
            public void run() {
                task = new GetDetailedInfoTask().exec(item);
                if (pos != null && pos.length > 0) {
                    ((MultipleEpisodesAdapter)mAdapter).setActivatedItem(pos[0], pos[1]);
                }
            }
        };
        // Restricted items hand the fetch to MainActivity's unlock dialog as the action to run;
        // the cast requires a MainActivity.
        if (item.isRestricted()) {
            ((MainActivity)getActivity()).showUnlockDialog(onUnlock);
        } else {
            onUnlock.run();
        }
    }
    
    /**
     * Tags the list with the season, so later clicks and results know the list holds episodes.
     */
    private void showEpisodesList(TvSeason season, ExpandableListView list) {
        mAdapter = new MultipleEpisodesAdapter(mContext, (CommonInfo[]) season.getEpisodes(), sessionDataManager, epgDataManager);
        list.setAdapter(mAdapter);
        list.setTag(season);
        list.setOnGroupClickListener(this);
        list.setOnChildClickListener(this);
        list.setGroupIndicator(null);
        list.setChildIndicator(null);
        int episodePos = 0;
        final NumberedItem[] episodes = season.getEpisodes();
        final int numEpisodes = episodes.length;
        if (numEpisodes > 0) {
            // Preselection matches by episode number when that number is positive and by main
            // source start time otherwise. The last matching index wins, and 0 is the default. For
            // example, episodes numbered 3, 4 and 5 with a pre-navigation episode 4 give position
            // 1.
            if (preNavigation != null && preNavigation instanceof TvProgram && preNavigation instanceof Episodic) {
                final TvProgram program = (TvProgram) preNavigation;
                final Episodic episodicProgram = (Episodic) preNavigation;
                int episodeNumber = episodicProgram.getEpisodeNumber();
                if (episodeNumber > 0) {
                    for (int i = 0; i < numEpisodes; i++) {
                        if (episodes[i].getNumber() == episodeNumber) {
                            episodePos = i;
                        }
                    }
                } else {
                    final long startDT = program.getStartDateTime();
                    for (int i = 0; i < numEpisodes; i++) {
                        // Requires every episode to be an ItvTvEpisodeItemObject with a main
                        // source.
                        if (((ItvTvEpisodeItemObject)episodes[i]).getMainSource().getStartDateTime() == startDT) {
                            episodePos = i;
                        }
                    }
                }
            }
            ((MultipleEpisodesAdapter)mAdapter).setLoading(episodePos);
            list.expandGroup(episodePos);
            // Only the preselected episode is fetched. Its result comes back through showDetails
            // as an episode and merges its sources into this list.
            getAndShowDetailedInfo((CommonInfo) season.getEpisodes()[episodePos]);
            ((MultipleEpisodesAdapter)mAdapter).setActivatedItem(episodePos, -1);
        } else {
            // An empty season shows the season itself in the right pane and flips straight to the
            // details child.
            super.showDetails((VideoDetails) season, (FrameLayout)previewDialog.findViewById(R.id.two_pane_preview_content));
            final ViewFlipper flipper = (ViewFlipper) previewDialog.findViewById(R.id.two_pane_preview_content_flipper);
            flipper.setDisplayedChild(1);
        }
        
    }
    
    private ExpandableListAdapter mAdapter = null;
    
    private void showSourcesList(MultipleSources title, ExpandableListView list) {
        // A null tag means the list has not been built yet in this dialog. Otherwise the list
        // already holds a season, and title is taken as one of its episodes.
        final CommonInfo tag = (CommonInfo) list.getTag();
        if (tag == null) {
            ItvSourcedProgramObject[] sources = title.getSources();
            mAdapter = new MultipleEpisodesAdapter(mContext, sources, sessionDataManager, epgDataManager);
            ((MultipleEpisodesAdapter)mAdapter).setActivatedItem(-1, -1);
            list.setAdapter(mAdapter);
            list.setTag(title);
            list.setOnGroupClickListener(this);
            // Source rows have no clickable children, so only group clicks are handled.
            list.setOnChildClickListener(null);
            list.setGroupIndicator(null);
            list.setChildIndicator(null);
            // Stays -1 unless preNavigation is a TV program equal to one of the sources; the last
            // equal source is then fetched and activated. With no match, nothing is fetched.
            int sourcePos = -1;
            if (preNavigation != null && preNavigation instanceof TvProgram) {
                for (int i = 0; i < sources.length; i++) {
                    if (preNavigation.equals(sources[i])) {
                        sourcePos = i;
                    }
                }
            }
            if (sourcePos >= 0) {
                getAndShowDetailedInfo((CommonInfo) sources[sourcePos]);
                ((MultipleEpisodesAdapter)mAdapter).setActivatedItem(sourcePos, -1);
            }
        } else {
            final TvEpisode episode = (TvEpisode) title;
            // setSources returns the episode's group index, or a negative value when the episode
            // is not found, in which case nothing is expanded.
            final int pos = ((MultipleEpisodesAdapter)mAdapter).setSources(episode);
            if (pos >= 0) {
                ItvLog.d(TAG, "found episode index " + pos );
                list.expandGroup(pos, true);
            }
        }
    }
    
    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        final CommonInfo tag = (CommonInfo) parent.getTag();
        // Only child rows of a season list start a request; returning true marks the click as
        // handled.
        switch (tag.getType()) {
            case SEASON:
                getAndShowDetailedInfo((CommonInfo) v.getTag(), groupPosition, childPosition);
                break;
        }
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        final CommonInfo tag = (CommonInfo) parent.getTag();
        final CommonInfo item = (CommonInfo) v.getTag();
        // In a season list, opening a closed group first collapses every group so that one episode
        // stays open; a group that is already open is not expanded again.
        if (tag instanceof TvSeason && !parent.isGroupExpanded(groupPosition)) {
            if (mAdapter != null) {
                for (int i = 0, groupCount = mAdapter.getGroupCount(); i < groupCount; i++) {
                    parent.collapseGroup(i);
                }
            }
            ((MultipleEpisodesAdapter)mAdapter).setLoading(groupPosition);
            parent.expandGroup(groupPosition);
        }
        ((MultipleEpisodesAdapter)mAdapter).setActivatedItem(groupPosition, -1);
        getAndShowDetailedInfo(item);
        // Returning true stops the list from toggling the group itself.
        return true;
    }

    @Override
    protected void showDetails(VideoDetails vd, ViewGroup contentHolder) {
        final ExpandableListView list = (ExpandableListView) contentHolder.findViewById(R.id.two_pane_preview_list);
        // Seasons return once the list is built, because their right pane fills when the chosen
        // episode's details arrive. Shows, episodes and movies build the source list and then fill
        // the right pane; other types go to the right pane only.
        switch (vd.getType()) {
            case SEASON:
                showEpisodesList((TvSeason)vd, list);
                return;
            case SHOW:
            case EPISODE:
            case MOVIE:
                showSourcesList((MultipleSources) vd, list);
                break;
        }
        final FrameLayout stats = (FrameLayout) contentHolder.findViewById(R.id.two_pane_preview_content);
        showRightPaneDetails(vd, stats);
    }

    private void showRightPaneDetails(VideoDetails vd, FrameLayout stats) {
        final ViewFlipper flipper = (ViewFlipper) previewDialog.findViewById(R.id.two_pane_preview_content_flipper);
        // Child 1 of the flipper holds the details; clearDetails switches back to child 0.
        flipper.setDisplayedChild(1);
        if (vd.getType() != ItvObjectType.SEASON) {
            super.showDetails(vd, stats);
        }
    }

    @Override
    protected void clearDetails(ViewGroup widget) {
        ItvLog.d(TAG, "" + widget);
        // Runs from the task's onPreExecute before each request. It shows child 0 and empties the
        // details frame so that stale details do not stay on screen.
        final ViewFlipper flipper = (ViewFlipper) widget.findViewById(R.id.two_pane_preview_content_flipper);
        flipper.setDisplayedChild(0);
        ((FrameLayout)widget.findViewById(R.id.two_pane_preview_content)).removeAllViews();
    }
}
