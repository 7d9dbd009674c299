/*
 * Shows a title and an expandable list of viewing sources for a movie, episode or season, filled
 * by a detail fetch. onResume starts GetDetailedInfo on the parent object, and the result's type
 * picks the adapter: a season lists its episodes and chains a second fetch for one auto-selected
 * episode, whose result fills that episode's sources and expands its group, while a movie or
 * standalone episode lists its own sources. Group taps on episodes start the same fetch; child
 * taps open a details fragment and remember the program, so the next resume selects it again.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallenex.android.ParallelTask;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.MultipleEpisodesAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.ItvLog;

import java.io.IOException;

public class MultipleSourcesFragment extends ItvFragment<CommonInfo> implements ExpandableListView.OnGroupClickListener, 
																				ExpandableListView.OnChildClickListener {
	private static final String TAG = MultipleSourcesFragment.class.getSimpleName();
	/**
	 * Null until the first fetch completes; refresh only notifies it when set, and the
	 * episode-on-season path expects it to already hold the season's episodes.
	 */
	private MultipleEpisodesAdapter mAdapter = null;
	/**
	 * The program to preselect when a season loads; set by setSelected or a child click, and
	 * matched by episode number or, if that is zero or less, by start time.
	 */
	private TvProgram autoSelectedProgram = null;
	
	@Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SOURCES;
    }
	
	@Override
    public void refresh() {
		// Restricted objects show the fixed restricted string instead of their title; the title is
		// updated only while the view exists.
		final CommonInfo itvObject = getParentObject();
		final View content = getView();
		String title = itvObject.getTitle();
		if (itvObject.isRestricted()) {
			title = getString(R.string.restricted);
		}
		if (content != null) {
			((TextView) content.findViewById(R.id.sources_title)).setText(title);
		}
		
		if(mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
    }

    @Override
    protected View getTitleView(ViewGroup parent) {
        return null;
    }

    @Override
    protected View getContentView(final ViewGroup parent) throws InstantiationException {
        LayoutInflater inflater =  LayoutInflater.from(getActivity());
        final View content = inflater.inflate(R.layout.multiple_sources_content, parent, false);

        if (getParentObject().isRestricted()) {
            ((TextView)content.findViewById(R.id.sources_title)).setText(R.string.restricted);
        } else {
            ((TextView)content.findViewById(R.id.sources_title)).setText(getParentObject().getTitle());
        }

        return content;
    }

    /**
     * Only TvProgram objects are kept; any other type leaves the previous selection as it was.
     * Returns this so it can be chained after creating the fragment.
     */
    public MultipleSourcesFragment setSelected(CommonInfo object) {
        if (object instanceof TvProgram) {
            this.autoSelectedProgram = (TvProgram) object;
        }
        return this;
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RelativeLayout content = (RelativeLayout) inflater.inflate(R.layout.main_fragment, container, false);
        content.setBackgroundColor(brandingDataManager.getBackground());
        presentView(content);
        return content;
    }


	/**
	 * doInBackground fetches full details for one object and onPostExecute applies them to the
	 * list; the SEASON case starts a new instance for the chosen episode.
	 */
	private class GetDetailedInfo extends ParallelTask<CommonInfo, Void, VideoDetails> {
		ExpandableListView list;
		Context context;

		public GetDetailedInfo(Context context, ExpandableListView list) {
			super();
			ItvLog.d(TAG, "creating new get task");
			this.list = list;
			this.context = context;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected VideoDetails doInBackground(CommonInfo... params) {

			CommonInfo object = params[0];
			ItvLog.d(TAG, "executing task for itvObject");
			try {
				// The object's type supplies its default data manager and the result is cast to
				// VideoDetails; any of the three caught failures is logged and yields null, which
				// onPostExecute treats as nothing to show.
				return (VideoDetails) object.getType().getDefaultDataManager().get(object);
			} catch (java.lang.InstantiationException | EdgeCommException | IOException e) {
				ItvLog.w(TAG, e.toString());
				return null;
			}
		}

		@Override
		protected void onPostExecute(VideoDetails result) {
			// A cancelled task, a missing list or a failed fetch only drops the held list and
			// context; the adapter and list keep their current state.
			if (isCancelled() || list == null || result == null) {
				list = null;
				context = null;
			} else {
				switch (result.getType()) {
					case MOVIE:
					case EPISODE:
						// For a season parent this result comes from the chained episode fetch, so
						// mAdapter already lists the season's episodes; all groups are collapsed
						// first so only the episode just loaded stays open.
						if (getParentObject().getType() == ItvObjectType.SEASON) {
							/* Episode on a series page */
							int groups = mAdapter.getGroupCount();
							for (int x = 0; x < groups; x++) {
								list.collapseGroup(x);
							}

							int index = -1;
							TvEpisode sourcesEpisode = (TvEpisode) result; // retyping

							// setSources returns the episode's group index; a negative value
							// leaves every group collapsed.
							index = mAdapter.setSources(sourcesEpisode);
							if (index >= 0) {
								ItvLog.d(TAG, "found episode index " + index);
								list.expandGroup(index, true);
							}
						} else {
							/* Movie or standalone episode */
							mAdapter = new MultipleEpisodesAdapter(this.context,
									((MultipleSources) result).getSources(),
									sessionDataManager,
									brandingDataManager,
									epgDataManager);
							// Group and child clicks come back to this fragment, and both default
							// indicators are removed.
							list.setAdapter(mAdapter);
							list.setOnGroupClickListener(MultipleSourcesFragment.this);
							list.setOnChildClickListener(MultipleSourcesFragment.this);
							list.setGroupIndicator(null);
							list.setChildIndicator(null);
						}
						break;
					case SEASON:
						TvSeason season = (TvSeason) result; // retyping
						CommonInfo[] episodes = (CommonInfo[]) season.getEpisodes();
						mAdapter = new MultipleEpisodesAdapter(this.context, episodes,
								sessionDataManager, brandingDataManager, epgDataManager);
						list.setAdapter(mAdapter);
						list.setOnGroupClickListener(MultipleSourcesFragment.this);
						list.setOnChildClickListener(MultipleSourcesFragment.this);
						list.setGroupIndicator(null);
						list.setChildIndicator(null);
	                    // Worked through: with episodes numbered 1 to 3 and a remembered program
	                    // numbered 2, indexOfEpisode gives episode 2's position; a program
	                    // numbered 0 instead scans by start time and keeps the last episode whose
	                    // main source starts at exactly that time; with no match or no remembered
	                    // program, index 0 is used.
	                    if (episodes.length > 0) {
	                        int selected = 0;
	                        if (autoSelectedProgram != null && autoSelectedProgram instanceof Episodic) {
	                            int episodeNumber = ((Episodic) autoSelectedProgram).getEpisodeNumber();
	                            if (episodeNumber <= 0) {
	                                // use startDateTime instead
	                                long startDateTime = autoSelectedProgram.getStartDateTime();
	                                for (int i = 0; i < episodes.length; i++) {
	                                    ItvTvEpisodeItemObject episode = (ItvTvEpisodeItemObject) episodes[i];
	                                    if (episode.getMainSource().getStartDateTime() == startDateTime) {
	                                        selected = i;
	                                    }
	                                }
	                            } else {
	                                int indexOfSelected = season.indexOfEpisode(episodeNumber);
	                                if (indexOfSelected >= 0) {
	                                    selected = indexOfSelected;
	                                }
	                            }
	                        }
	                        // The chosen group is marked loading and its details fetched; that
	                        // second task's result lands in the EPISODE branch above.
	                        mAdapter.setLoading(selected);
	                        new GetDetailedInfo(this.context, list).exec(episodes[selected]);
	                    }
						break;
					default:
						break;
				}
			}

			super.onPostExecute(result);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// The fetch reruns on every resume, rebuilding the adapter from fresh details; if the view
		// does not exist yet, nothing is fetched.
		final View content = getView();
		if (content != null) {
			final ExpandableListView list = (ExpandableListView) content.findViewById(R.id.sources_list);

            if (list != null) {
                new GetDetailedInfo(getActivity(), list).exec(getParentObject());
            }
		}	
	}
		
	@Override
	public boolean onGroupClick(ExpandableListView list, View v, int groupPosition, long arg3) {
		// Each row's tag holds its CommonInfo. An unexpanded episode group starts a fetch that
		// expands it when done; an expanded one is left as it is, since returning true stops the
		// list toggling groups itself. A TV schedule row opens its details fragment instead.
		final CommonInfo childItvObject = (CommonInfo) v.getTag();

		switch (childItvObject.getType()) {
			case EPISODE:
				if(!list.isGroupExpanded(groupPosition)) {
					mAdapter.setLoading(groupPosition);
					new GetDetailedInfo(v.getContext(), list).exec(childItvObject);
				}
				break;
			case TV_SCHEDULE:
				try {
                    ItvFragment dialogFragment = AppUtils.getDetailsInfoFragment(getContext(), childItvObject);
                    dialogFragment.setActionBarTitle(getString(R.string.details));
					this.getMainActivity().presentNewFragment(dialogFragment);
				} catch (FragmentDetachedException e) {
					ItvLog.w(TAG, e.toString());
				}
				break;
			default :
				break;
		}
		
		// consume the click event
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView list, View v, int groupPosition, int childPosition, long arg4) {
		final CommonInfo childItvObject = (CommonInfo) v.getTag();
		/* open details fragment */
		try {
			// The program is remembered before navigating, so a season reload on resume selects it
			// again; the cast requires child rows to carry TvProgram objects.
			this.autoSelectedProgram = (TvProgram) childItvObject;
            ItvFragment dialogFragment = AppUtils.getDetailsInfoFragment(getContext(), childItvObject);
            dialogFragment.setActionBarTitle(getString(R.string.details));
	        this.getMainActivity().presentNewFragment(dialogFragment);
	    } catch (FragmentDetachedException e) {
	    	ItvLog.w(TAG, e.toString());
	    }
		
		return true;
	}

    @Override
    public void restoreState(Bundle saved) {

    }

    @Override
    public Bundle saveSettings() {
        return null;
    }
}
