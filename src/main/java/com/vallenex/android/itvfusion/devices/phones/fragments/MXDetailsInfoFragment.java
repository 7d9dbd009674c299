/*
 * Shows the details of a VOD asset or a VOD series and lets the user move between its seasons and
 * episodes. A refresh or reload picks a path from parentObject. An asset that belongs to a series
 * starts a series browse, then a season browse, then a details request. A plain item goes straight
 * to a details request, whose result displayDetails draws into the inflated details layout. The
 * three promise fields, displayedSeason and displayedAsset are state shared by these steps. The
 * progress dialog is shown on reloads and list taps, and dismissed when details are drawn, on any
 * error and in onStop.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.interfaces.VodAsset;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.SharedMain;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodSeriesEpisodeAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodSeriesSeasonAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.MXDetailsInfoUtils;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.List;
import java.util.Locale;

/**
 * The fragment is passed as `this` into MXDetailsInfoUtils.setImagesAndButtons. onClick then
 * dispatches the detail buttons by view id.
 */
public class MXDetailsInfoFragment extends ItvFragment<CommonInfo> implements View.OnClickListener {
    private static final String TAG = "MXDetailsInfoFragment";
    /**
     * Fetched again in onAttach and before every details request, so formatting uses the session's
     * current provider.
     */
    private DetailedInfoProvider mInfoProvider;
    /**
     * Created in onCreateView. The promise error callbacks and displayDetails dismiss it with no
     * null check, so the view must be created before any request is started.
     */
    private ProgressDialog updateContentProgressDialog;
    /**
     * Each promise field is non-null only while its request is outstanding. It is set when the
     * request starts and cleared in both onArrival and onError. isSomePromiseCurrentlyRunning
     * reads all three to block overlapping refreshes.
     */
    private Promise<ItvVodSeriesObject> browseSeriesPromise;
    private Promise<ItvVodSeasonObject> browseSeasonPromise;
    /**
     * Kept in a field so that a rebind can remove the previous listener before adding a new one,
     * and so that onDestroyView can remove it.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;
    /**
     * Assigned only in setEpisodeList. updateEpisodes is reached only from the scroll listener
     * that the same method registers, so the adapter exists by then.
     */
    private VodSeriesEpisodeAdapter episodeAdapter;
    /**
     * The episode and season shown inside a series. Both are set when a season arrives.
     * displayedAsset is also set when an episode is tapped.
     */
    private ItvVodAssetObject displayedAsset;
    private ItvVodSeasonObject displayedSeason;
    private Promise<VideoDetails> presentDetailsPromise;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mInfoProvider = sessionDataManager.getInfoProvider();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.vod, container, false);
        result.setBackgroundColor(brandingDataManager.getBackground());
        updateContentProgressDialog = AppUtils.getFiltersProgressDialog(getActivity());
        presentView(result);
        return result;
    }

    @Override
    public void onStop() {
        // Callbacks were subscribed with `this`, so unsubscribing here stops results arriving
        // after the fragment stops. The fields are not nulled, so isSomePromiseCurrentlyRunning
        // then relies on each promise's own isRunning.
        if (browseSeriesPromise != null) {
            browseSeriesPromise.unsubscribe(this);
        }

        if (browseSeasonPromise != null) {
            browseSeasonPromise.unsubscribe(this);
        }

        if (presentDetailsPromise != null) {
            presentDetailsPromise.unsubscribe(this);
        }

        if (updateContentProgressDialog != null) {
            updateContentProgressDialog.dismiss();
        }

        super.onStop();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MX_DETAILS_INFO;
    }

    @Override
    public boolean wantsFullscreenPlayback() {
        return true;
    }

    @Override
    public void restoreState(Bundle inStateToRestore) {

    }

    @Override
    protected Bundle saveSettings() {
        return null;
    }

    @Override
    protected View getTitleView(ViewGroup container) {
        return null;
    }

    @Override
    protected View getContentView(ViewGroup container) throws InstantiationException {
        // details_flipper holds both the loading view and the details_loaded slot. displayDetails
        // later looks up R.id.details_loaded and reads the mx_details_info children from it.
        View content = LayoutInflater.from(getActivity()).inflate(R.layout.details_flipper, container, false);

        View mDetailsLoaded = content.findViewById(R.id.details_loaded);
        // The stub is inflated only when the view found under that id really is a ViewStub.
        if (mDetailsLoaded instanceof ViewStub) {
            ViewStub viewStub = (ViewStub) mDetailsLoaded;
            viewStub.setLayoutResource(R.layout.mx_details_info);
            viewStub.inflate();
        }

        return content;
    }

    /**
     * Does nothing while any request is outstanding, so repeated refreshes cannot start parallel
     * chains.
     */
    @Override
    public void refresh() {
        if (isSomePromiseCurrentlyRunning()) {
            return;
        }

        if (getView() != null) {
            ItvLog.d(TAG, "refreshing");

            // Case one: an asset with a series URI starts a series browse inside isRefreshHandled.
            boolean isRefreshHandled = isRefreshHandled();

            // Case two: a series whose current episode is shown and unrestricted only re-requests
            // that episode's details. Otherwise the whole series is browsed again from its
            // suggested season.
            if (!isRefreshHandled && parentObject.getType() == ItvObjectType.VOD_SERIES) {
                isRefreshHandled = true;
                if (displayedAsset != null && !displayedAsset.isRestricted()) {
                    startPresentDetailsPromise(displayedAsset);
                } else {
                    ItvVodSeriesObject seriesObject = (ItvVodSeriesObject) parentObject;
                    startBrowseSeriesPromise(seriesObject, null);
                }
            }

            // Case three: any other item has its details requested directly.
            if (!isRefreshHandled && !isSomePromiseCurrentlyRunning()) {
                startPresentDetailsPromise(parentObject);
            }
        }
    }

    /**
     * Not a pure query: when parentObject is a VodAsset with a non-empty series URI, it starts the
     * series browse and redraws the view before returning true. For example, an episode opened
     * from search with a series URI gets a new ItvVodSeriesObject built from that URI, with the
     * episode passed as the suggestion. The series arrival then replaces parentObject, so later
     * refreshes take the series branch.
     */
    private boolean isRefreshHandled() {
        boolean refreshHandled = false;

        if (parentObject instanceof VodAsset) {
            VodAsset asset = (VodAsset) parentObject;
            String seriesUri = asset.getSeriesUri();
            if (!TextUtils.isEmpty(seriesUri)) {
                startBrowseSeriesPromise(new ItvVodSeriesObject(seriesUri, null), asset);
                presentView(getView(), false);
                refreshHandled = true;
            }
        }
        return refreshHandled;
    }

    @Override
    public void notifyParentalLockChanged() {
        ItvLog.d(TAG, "notifyParentalLockChanged");
        reloadContent();
    }

    @Override
    public void notifyPlayableUpdated() {
        ItvLog.d(TAG, "notifyPlayableUpdated");
        reloadContent();
    }

    @Override
    public void notifyPlaybackChanged(CommonInfo obj) {
    }

    /**
     * Called when the parental lock or the playable state changes. Unlike refresh, it shows the
     * progress dialog. For a series it always browses again rather than reusing displayedAsset, so
     * restriction changes are applied to the season and episode choice too.
     */
    private void reloadContent() {
        // Reloads the VOD
        if (!isSomePromiseCurrentlyRunning() && !isRefreshHandled()) {
            updateContentProgressDialog.show();
            if (parentObject.getType() == ItvObjectType.VOD_SERIES) {
                ItvVodSeriesObject seriesObject = (ItvVodSeriesObject) parentObject;
                startBrowseSeriesPromise(seriesObject, null);
                presentView(getView(), false);
            } else {
                startPresentDetailsPromise(parentObject);
            }
        }
    }

    private boolean isSomePromiseCurrentlyRunning() {
        return ((presentDetailsPromise != null && presentDetailsPromise.isRunning()) ||
                (browseSeasonPromise != null && browseSeasonPromise.isRunning()) || (browseSeriesPromise != null && browseSeriesPromise.isRunning()));
    }

    /**
     * For an asset, attaches the displayed season (null if none was browsed) and, when the parent
     * is a series, the series itself, before the request is created. The lock state is read once
     * at creation, so a lock change needs a new request, as reloadContent does.
     */
    private void startPresentDetailsPromise(final CommonInfo parent) {
        if (parent instanceof ItvVodAssetObject) {
            ItvVodAssetObject vodAssetObject = (ItvVodAssetObject) parent;
            vodAssetObject.setSeason(displayedSeason);
            if (parentObject instanceof ItvVodSeriesObject) {
                vodAssetObject.setSeries((ItvVodSeriesObject) parentObject);
            }
        }

        mInfoProvider = sessionDataManager.getInfoProvider();
        presentDetailsPromise = edgeManager.createPresentDetailsPromise(parent, parentalControlManager.isLocked());
        presentDetailsPromise.subscribe(new Promise.UICallback<VideoDetails>(this) {
            @Override
            protected void onArrival(VideoDetails result) {
                View view = getView();
                // The view can be gone if the result arrives after the view was destroyed. In that
                // case only the promise field is cleared.
                if (view != null) {
                    View content = view.findViewById(R.id.details_loaded);
                    if (content != null) {
                        displayDetails(result, content);
                        // Switches the flipper from the loading view to the loaded details.
                        view.findViewById(R.id.details_loaded).setVisibility(View.VISIBLE);
                        view.findViewById(R.id.details_loading).setVisibility(View.INVISIBLE);
                    }
                }
                presentDetailsPromise = null;
            }

            @Override
            protected void onError(Exception e) {
                // onCommError can throw FragmentDetachedException. Catching it here ensures the
                // field is still cleared and the dialog dismissed.
                try {
                    onCommError();
                } catch (FragmentDetachedException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
                presentDetailsPromise = null;

                updateContentProgressDialog.dismiss();
            }
        });
    }

    private void startBrowseSeriesPromise(ItvVodSeriesObject seriesObject, final VodAsset suggestedVod) {
        browseSeriesPromise = edgeManager.createBrowseSeriesPromise(seriesObject, suggestedVod, parentalControlManager.isLocked());
        browseSeriesPromise.subscribe(new Promise.UICallback<ItvVodSeriesObject>(this) {
            @Override
            protected void onArrival(ItvVodSeriesObject result) {
                // The browsed series replaces parentObject, so displayDetails takes its series
                // branch from here on.
                parentObject = result;
                // An out-of-range suggested season falls back to the first season. For example,
                // with 3 seasons and index 3, index 0 is used.
                if (result.getSuggestedSeasonIdx() >= result.getSeasonsList().size()) {
                    result.setSuggestedSeasonIdx(0);
                }
                // hasDisplayedAsset is false, so the season arrival will pick an episode and
                // request its details. The season promise is assigned before this field is
                // cleared, so isSomePromiseCurrentlyRunning never sees a gap in the chain.
                startBrowseSeasonPromise(result.getSeasonsList().get(result.getSuggestedSeasonIdx()), suggestedVod, false);

                browseSeriesPromise = null;
            }

            @Override
            protected void onError(Exception e) {
                int msg = getDefaultCommErrorMessage();
                // A parental restriction shows the parental alert text instead of the default
                // communication error.
                if (e instanceof ParentallyRestrictedException) {
                    msg = R.string.parental_alert;
                }
                try {
                    onCommError(msg);
                } catch (FragmentDetachedException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
                browseSeriesPromise = null;

                updateContentProgressDialog.dismiss();
            }
        });
    }

    /**
     * hasDisplayedAsset false means a full selection: the suggested episode is taken and its
     * details requested. True means a next page was loaded while scrolling, and only the episode
     * list is refreshed.
     */
    private void startBrowseSeasonPromise(ItvVodSeasonObject seasonObject, VodAsset suggestedVod, final boolean hasDisplayedAsset) {
        browseSeasonPromise = edgeManager.createBrowseSeasonPromise(seasonObject, suggestedVod, parentalControlManager.isLocked());
        browseSeasonPromise.subscribe(new Promise.UICallback<ItvVodSeasonObject>(this) {
            @Override
            protected void onArrival(ItvVodSeasonObject result) {
                displayedSeason = result;
                if (!hasDisplayedAsset) {
                    // Uses the season's suggested episode index as given, with no clamping like
                    // the series path has.
                    displayedAsset = displayedSeason.getEpisodeList().get(displayedSeason.getSuggestedEpisodeIdx());
                    startPresentDetailsPromise(displayedAsset);
                } else {
                    // replaceAll gets the season's whole episode list, not just the new page.
                    updateEpisodes((List) displayedSeason.getEpisodeList());
                }

                // Cleared after startPresentDetailsPromise has set its own field, so the chain
                // keeps a request marked as running.
                browseSeasonPromise = null;
            }

            @Override
            protected void onError(Exception e) {
                try {
                    onCommError();
                } catch (FragmentDetachedException ex) {
                    ItvLog.w(TAG, ex.toString());
                }
                browseSeasonPromise = null;

                updateContentProgressDialog.dismiss();
            }
        });
    }

    private void updateEpisodes(List<CommonInfo> list) {
        // Replaces the adapter's contents with the full list passed in.
        episodeAdapter.replaceAll(list);
    }

    private void displayDetails(final VideoDetails details, View content) {
        // The details object is kept as the content view's tag.
        content.setTag(details);
        SharedMain parent = ((SharedMain) getActivity());
        // Falls back to -1 when no activity is attached.
        Long currentPlaybackDateTime = parent != null ? parent.getCurrentPlaybackDateTime() : -1L;

        MXDetailsInfoUtils.setImagesAndButtons(getActivity(), this, getFragmentManager(), this, content,
                getButtonLayoutParams(), mInfoProvider, recordingsDataManager, brandingDataManager,
                parentObject, displayedSeason, details);
        // The last argument tells initIsPlayableView whether the cast controller is currently
        // visible.
        MXDetailsInfoUtils.initIsPlayableView(content, mInfoProvider, details, getActivity()
                .findViewById(R.id.cast_controller).getVisibility() == View.VISIBLE);

        TextView title = (TextView) content.findViewById(R.id.title);
        TextView secondaryTitle = (TextView) content.findViewById(R.id.details_secondary_title);
        ProgressBar progressBar = content.findViewById(R.id.details_progress_bar_title);

        // For a series, the title uses the series' release year and title, not the episode's. The
        // top progress bar is hidden because the episode progress is drawn in initVodSeriesUI.
        if (parentObject.getType() == ItvObjectType.VOD_SERIES) {
            progressBar.setVisibility(View.GONE);
            MXDetailsInfoUtils.setTitles(title, secondaryTitle, mInfoProvider.getTitleAndYear(((ItvVodSeriesObject)parentObject).getReleasedYear(),
                    parentObject.getTitle(), parentObject.isRestricted()), "");
            content.findViewById(R.id.duration_icon).setVisibility(View.VISIBLE);
            initVodSeriesUI(details, content);
        } else {
            MXDetailsInfoUtils.setTitles(title, secondaryTitle,
                    mInfoProvider.getTitleAndYear(details.getYear(),
                            details.getTitle(),
                            details.isRestricted()),
                    mInfoProvider.getSecondaryTitleM10(details));
            progressBar.setVisibility(View.VISIBLE);
            // Progress is set only for Playable details. Other details show an empty bar with the
            // provider's maximum.
            progressBar.setMax(mInfoProvider.getMaxProgressValue(details));
            if(details instanceof Playable){
                progressBar.setProgress(mInfoProvider.getCurrentProgressValueM10(details, currentPlaybackDateTime));
            } else{
                progressBar.setProgress(0);
            }
        }

        MXDetailsInfoUtils.initAssetInfo(content, mInfoProvider, details, getContext(), currentPlaybackDateTime);

        // Dismissed last, after every view has been filled.
        updateContentProgressDialog.dismiss();
    }

    /**
     * Reads displayedSeason and displayedAsset without null checks and casts details to Playable.
     * In the series flow both fields are set by the season arrival before the details request
     * starts.
     */
    private void initVodSeriesUI(final VideoDetails details, View content) {
        final LinearLayout vodSeries = content.findViewById(R.id.details_season);
        //set visibility for content header depending on parental lock and allowance
        if (details.isRestricted()) {
            vodSeries.setVisibility(View.GONE);
        } else {
            //init
            final LinearLayout seasonHeader = content.findViewById(R.id.details_season_title);
            final TextView seasonTitle = content.findViewById(R.id.details_season_title_name);
            final TextView episodeTitle = content.findViewById(R.id.details_episode_title_name);
            final ProgressBar progressBar = content.findViewById(R.id.details_progress_bar);
            final RelativeLayout episodeHeader = content.findViewById(R.id.details_episode_title);
            final RecyclerView seasonRecyclerView = content.findViewById(R.id.details_season_content);
            final RecyclerView episodeRecyclerView = content.findViewById(R.id.details_episode_content);
            final ImageView seasonArrow = content.findViewById(R.id.details_season_arrow);
            final ImageView episodeArrow = content.findViewById(R.id.details_episode_arrow);
            // Nested scrolling is turned off on both lists, so scrolling stays with the outer
            // details scroll view whose scroll listener drives paging.
            ViewCompat.setNestedScrollingEnabled(seasonRecyclerView, false);
            ViewCompat.setNestedScrollingEnabled(episodeRecyclerView, false);

            //set texts
            seasonTitle.setText(getString(R.string.season_name, displayedSeason.getSeasonNumber()));
            String seasonEpisodeTitle = TextUtils.isEmpty(displayedAsset.getEpisodeTitle()) ? displayedAsset.getTitle(): displayedAsset.getEpisodeTitle();
            // For example, episode 4 with episode title "Pilot" shows "4. Pilot". With an empty
            // episode title, the asset title is used instead. Locale.ROOT keeps the number
            // formatting independent of the device locale.
            episodeTitle.setText(String.format(Locale.ROOT, "%d. %s", displayedAsset.getEpisodeNumber(), seasonEpisodeTitle));

            //set progress
            Playable playable = (Playable) details;
            int duration = playable.getDuration();
            progressBar.setMax(duration);

            int position = playable.getPosition();
            // a watched asset with no resume position is shown as fully watched
            progressBar.setProgress(!playable.isWatched() || position != 0 ? position : duration);
            int paddingBottom = (int) getResources().getDimension(R.dimen.details_info_progress_bar_padding_bottom);
            // Only non-zero progress shows the bar and adds the bottom padding that makes room for
            // it. The position is then copied into the matching entry of the season's episode
            // list.
            if (progressBar.getProgress() > 0) {
                progressBar.setVisibility(View.VISIBLE);
                episodeHeader.setPadding(0, 0, 0, paddingBottom);
                updateProgressBarDuration(playable);
            } else {
                episodeHeader.setPadding(0, 0, 0, 0);
                progressBar.setVisibility(View.GONE);
            }

            //set drawable
            RecyclerAdapter.HorizontalDividerItemDecoration dividerItemDecoration = new RecyclerAdapter.HorizontalDividerItemDecoration(ResourcesCompat.getDrawable(getResources(), R.drawable.vod_series_content_divider, null));

            //set onClickListener
            ItvVodSeriesObject seriesObject = (ItvVodSeriesObject) parentObject;
            // The season picker is active only with more than one season. Otherwise the header is
            // not clickable, and the arrow's leftover rotation is cleared before it is hidden.
            if (seriesObject.getSeasonsList().size() > 1) {
                seasonHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The season and episode lists are never open together: opening one closes
                        // the other. An arrow at -180 degrees means open, and 0 means closed.
                        if (seasonRecyclerView.getVisibility() == View.GONE) {
                            seasonRecyclerView.setVisibility(View.VISIBLE);
                            MXDetailsInfoUtils.rotate(0f, -180f, seasonArrow);
                            if (episodeRecyclerView.getVisibility() == View.VISIBLE) {
                                episodeRecyclerView.setVisibility(View.GONE);
                                MXDetailsInfoUtils.rotate(-180f, 0f, episodeArrow);
                            }
                        } else {
                            MXDetailsInfoUtils.rotate(-180f, 0f, seasonArrow);
                            seasonRecyclerView.setVisibility(View.GONE);
                        }
                    }
                });

                seasonArrow.setVisibility(View.VISIBLE);
                setSeasonList(seriesObject.getSeasonsList(), seasonArrow, seasonRecyclerView, dividerItemDecoration);
            } else {
                seasonHeader.setOnClickListener(null);
                seasonArrow.clearAnimation();
                seasonArrow.setVisibility(View.INVISIBLE);
            }

            // Same rules as the season header, applied to the episode list, which opens only with
            // more than one episode.
            if (displayedSeason.getEpisodeList().size() > 1) {
                episodeHeader.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (episodeRecyclerView.getVisibility() == View.GONE) {
                            episodeRecyclerView.setVisibility(View.VISIBLE);
                            MXDetailsInfoUtils.rotate(0f, -180f, episodeArrow);
                            if (seasonRecyclerView.getVisibility() == View.VISIBLE) {
                                seasonRecyclerView.setVisibility(View.GONE);
                                MXDetailsInfoUtils.rotate(-180f, 0f, seasonArrow);
                            }
                        } else {
                            MXDetailsInfoUtils.rotate(-180f, 0f, episodeArrow);
                            episodeRecyclerView.setVisibility(View.GONE);
                        }
                    }
                });

                episodeArrow.setVisibility(View.VISIBLE);
                setEpisodeList(displayedSeason.getEpisodeList(), episodeArrow, (NestedScrollView)content.findViewById(R.id.details_nested_scroll_view), episodeRecyclerView, dividerItemDecoration);
            } else {
                episodeHeader.setOnClickListener(null);
                episodeArrow.clearAnimation();
                episodeArrow.setVisibility(View.INVISIBLE);
            }

            AppBarLayout appBar = content.findViewById(R.id.details_app_bar_layout);
            // Expands the app bar and asks the season block's parent to give it focus, then shows
            // the block.
            appBar.setExpanded(true);
            vodSeries.getParent().requestChildFocus(vodSeries, vodSeries);

            vodSeries.setVisibility(View.VISIBLE);
        }
    }

    private void setSeasonList(List<ItvVodSeasonObject> seasonList, final ImageView arrow, final RecyclerView seasonRecyclerView, RecyclerAdapter.HorizontalDividerItemDecoration dividerItemDecoration) {
        seasonRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        // A new adapter is built on each bind. `hopes` is passed through as it stands.
        VodSeriesSeasonAdapter seasonAdapter = new VodSeriesSeasonAdapter(getContext(), (List) seasonList, hopes);
        seasonAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Resets paging on the season that was shown and clears the series' suggested
                // episode index. The tapped season, taken from the row tag, is then browsed with
                // hasDisplayedAsset false, so a new episode is chosen and its details loaded.
                displayedSeason.resetPaging();
                updateContentProgressDialog.show();
                ((ItvVodSeriesObject) parentObject).setSuggestedEpisodeIdx(-1);
                startBrowseSeasonPromise((ItvVodSeasonObject) view.getTag(), null, false);

                MXDetailsInfoUtils.rotate(-180f, 0f, arrow);
                seasonRecyclerView.setVisibility(View.GONE);
            }
        });
        // Old decorations are removed first, so rebinding does not stack dividers.
        while (seasonRecyclerView.getItemDecorationCount() > 0) {
            seasonRecyclerView.removeItemDecorationAt(0);
        }
        seasonRecyclerView.addItemDecoration(dividerItemDecoration);
        seasonRecyclerView.setAdapter(seasonAdapter);
    }

    private void setEpisodeList(List<ItvVodAssetObject> episodeList, final ImageView arrow, final NestedScrollView episodeScrollView, final RecyclerView episodeRecyclerView, RecyclerAdapter.HorizontalDividerItemDecoration dividerItemDecoration) {
        episodeRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        episodeAdapter = new VodSeriesEpisodeAdapter(getContext(), (List) episodeList, null, hopes);
        episodeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The tapped episode becomes the displayed asset before its details are requested,
                // so initVodSeriesUI titles the new episode.
                displayedAsset = (ItvVodAssetObject) view.getTag();
                updateContentProgressDialog.show();
                startPresentDetailsPromise((CommonInfo)view.getTag());

                MXDetailsInfoUtils.rotate(-180f, 0f, arrow);
                episodeRecyclerView.setVisibility(View.GONE);
            }
        });

        // Each bind creates a new listener. The previous one is removed so that only one listener
        // pages the list.
        if (onScrollChangedListener != null) {
            episodeScrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        }

        onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View view = episodeScrollView.getChildAt(0).findViewById(R.id.details_episode_content);
                // diff is the bottom of the episode list minus the bottom of the visible area. For
                // example, bottom 2400, height 1800 and scrollY 650 give -50, so the end is
                // reached.
                int diff = (view.getBottom() - (episodeScrollView.getHeight() + episodeScrollView.getScrollY()));
                // A next page is requested only if the season has one, no season request is
                // pending and the list is open. The null check stops repeated scroll events from
                // starting duplicate page loads.
                if (diff <= 0 && displayedSeason.hasNextPage() && browseSeasonPromise == null && episodeRecyclerView.getVisibility() == View.VISIBLE) {
                    startBrowseSeasonPromise(displayedSeason, null, true);
                }
            }
        };
        episodeScrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);

        while (episodeRecyclerView.getItemDecorationCount() > 0) {
            episodeRecyclerView.removeItemDecorationAt(0);
        }
        episodeRecyclerView.addItemDecoration(dividerItemDecoration);
        episodeRecyclerView.setAdapter(episodeAdapter);
    }

    private LinearLayout.LayoutParams getButtonLayoutParams() {
        // One quarter of the screen width. For example, a 1080 px screen gives 270 px per button.
        int width = getContext().getResources().getDisplayMetrics().widthPixels / 4;
        int height = (int) getResources().getDimension(R.dimen.details_info_button_image_height);

        return new LinearLayout.LayoutParams(width, height);
    }

    private void updateProgressBarDuration(Playable playable) {
        ItvList<ItvVodAssetObject> currentSeasonEpisodes = displayedSeason.getEpisodeList();
        // indexOf depends on the episode objects' equals matching the Playable. A result of -1
        // leaves the list untouched.
        int index = currentSeasonEpisodes.indexOf(playable);
        if( 0 <= index && index < currentSeasonEpisodes.size()) {
            ItvVodAssetObject itvVodAssetObject = currentSeasonEpisodes.get(index);
            itvVodAssetObject.getPlayableUnit().setPosition(playable.getPosition());
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.details_rent_btn:
            case R.id.details_play_btn:
            case R.id.details_resume_btn:
            case R.id.details_restart_btn:
            case R.id.details_trailer_btn: {
                // All playback buttons share this path. The object and the start position come
                // from view tags, and a missing position is passed as -1.
                CommonInfo asset = (CommonInfo) v.getTag(R.id.playback_object);
                Integer position = (Integer) v.getTag(R.id.playback_position);

                try {
                    getMainActivity().startPlaybackOf(asset, false, position == null ? -1 : position);
                } catch (FragmentDetachedException e) {
                    e.printStackTrace();
                }
            }
            break;
            case R.id.details_record_btn:
                showSchedulesFragment(v);
                break;
            case R.id.details_all_episodes_btn:
                // The plain tag holds the object whose entries are listed. The detailed_object tag
                // marks the entry to preselect.
                CommonInfo detailedObject = (CommonInfo) v.getTag();
                CommonInfo selected = (CommonInfo) v.getTag(R.id.detailed_object);

                try {
                    // A SEASON is titled as episodes. Anything else is titled as sources.
                    String type = detailedObject.getType() == ItvObjectType.SEASON ? getString(R.string.episodes) : getString(R.string.sources);
                    MultipleSourcesFragment fragment = (MultipleSourcesFragment) newInstance(MultipleSourcesFragment.class, detailedObject)
                            .setActionBarTitle(type);
                    fragment.setSelected(selected);
                    getMainActivity().presentNewFragment(fragment, detailedObject.getUri());
                } catch (FragmentDetachedException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    private void showSchedulesFragment(View view) {
        // The record button's detailed_object tag is expected to hold a TvProgram.
        TvProgram detailedObject = (TvProgram) view.getTag(R.id.detailed_object);
        try {
            ItvFragment fragment = (ItvFragment) newInstance(SchedulesFragment.class, detailedObject);
            getMainActivity().presentNewFragment(fragment);
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public void onDestroyView() {
        // The listener is removed from the nested scroll view's observer before the view is torn
        // down, so paging stops firing for a destroyed view.
        if (onScrollChangedListener != null) {
            View scrollView = getView().findViewById(R.id.details_nested_scroll_view);
            if (scrollView != null) {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
            }
        }

        super.onDestroyView();
    }
}
