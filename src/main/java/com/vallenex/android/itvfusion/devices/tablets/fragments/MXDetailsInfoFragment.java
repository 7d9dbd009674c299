/*
 * Shows a tablet detail page for a selected media item, loading its data through promises from
 * edgeManager and drawing it into an inflated details layout. For a VOD series, or a VOD asset
 * that carries a series URI, it chains three requests: browse the series, then browse the
 * suggested season, then present the details of one episode; for other items it requests the
 * details directly. The results live in shared fields (parentObject, displayedSeason,
 * displayedAsset) that later callbacks and click handlers read. Each promise field is set back to
 * null when its request finishes, which lets isSomePromiseCurrentlyRunning block overlapping
 * loads. Button, group and child clicks feed back into the same request methods, and a progress
 * dialog shown before reloads is dismissed when a display or an error completes.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.vallenex.android.ItvList;
import com.vallenex.android.backoffice.tv.ItvSourcedProgramObject;
import com.vallenex.android.backoffice.tv.ItvTvEpisodeItemObject;
import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.backoffice.vod.ItvVodSeasonObject;
import com.vallenex.android.backoffice.vod.ItvVodSeriesObject;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.Episodic;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.Playable;
import com.vallenex.android.interfaces.TvEpisode;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.interfaces.TvSeason;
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
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.itvfusion.devices.tablets.adapters.MultipleEpisodesAdapter;
import com.vallenex.android.throwables.ParentallyRestrictedException;
import com.vallenex.android.utils.DetailedInfoProvider;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

/**
 * A fragment that displays detailed information of mediaItems.
 */
public class MXDetailsInfoFragment extends ItvFragment implements View.OnClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

    private static final String TAG = "MXDetailsInfoFragment";

    /**
     * Pending details request, null when none is outstanding because both of its callbacks reset
     * it. startGetSourcesPromise reuses this same field, so only one details or sources request is
     * tracked at a time.
     */
    private Promise<VideoDetails> presentDetailsPromise;
    /**
     * Pending series browse; reset to null on arrival and on error.
     */
    private Promise<ItvVodSeriesObject> browseSeriesPromise;
    /**
     * Pending season browse, used both for a full season load and for fetching the next page while
     * scrolling.
     */
    private Promise<ItvVodSeasonObject> browseSeasonPromise;
    /**
     * Season whose episodes are listed; replaced on every season arrival and attached to VOD
     * assets before their details are requested.
     */
    private ItvVodSeasonObject displayedSeason;
    /**
     * Episode currently shown. When it is non-null, showSelectedAsset re-requests only its details
     * instead of browsing the series again, and the episode list highlights and scrolls to it.
     */
    private ItvVodAssetObject displayedAsset;

    /**
     * Adapter of the sources/episodes expandable list; the click handlers cast it to
     * MultipleEpisodesAdapter.
     */
    private ExpandableListAdapter mAdapter;
    /**
     * Formats titles and progress values; fetched again before every details request.
     */
    private DetailedInfoProvider mInfoProvider;
    /**
     * Program taken from the all-episodes button, used when the sources arrive to choose which
     * episode or source to expand.
     */
    private CommonInfo schedule;

    /**
     * Shown before reloads and dismissed by displayDetails, by each error callback and in onStop.
     */
    private ProgressDialog updateContentProgressDialog;
    /**
     * Recreated on every episode list build; updateEpisodes pushes later pages into it.
     */
    private VodSeriesEpisodeAdapter episodeAdapter;
    /**
     * Kept so the previous listener can be removed before a new one is added and again in
     * onDestroyView; without that, each details display would stack another listener on the same
     * scroll view.
     */
    private ViewTreeObserver.OnScrollChangedListener onScrollChangedListener;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // startPresentDetailsPromise fetches the provider again before each request, so this value
        // only covers use before the first request.
        mInfoProvider = sessionDataManager.getInfoProvider();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root of R.layout.vod is cast to FragmentLayout, so that layout must keep this type
        // at its root.
        FragmentLayout v = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);

        // Hide controller
        View controllerFrame = v.findViewById(R.id.fragment_controller);
        controllerFrame.setVisibility(View.GONE);

        v.setBackgroundColor(brandingDataManager.getBackground());

        // Created before showSelectedAsset starts any request, because displayDetails and the
        // error callbacks dismiss it without a null check.
        updateContentProgressDialog = AppUtils.getFiltersProgressDialog(getActivity());

        presentView(v);
        // show details
        showSelectedAsset();

        return v;
    }

    @Override
    public void onStop() {

        // Stop deferred promise if it has been started
        if (browseSeriesPromise != null) {
            // Each pending request drops this fragment as subscriber, so no callback touches the
            // views after stop; the promise fields themselves are not cleared here.
            browseSeriesPromise.unsubscribe(this);
        }

        if (browseSeasonPromise != null) {
            browseSeasonPromise.unsubscribe(this);
        }

        if (presentDetailsPromise != null) {
            presentDetailsPromise.unsubscribe(this);
        }

        if (updateContentProgressDialog != null) {
            // Dismissed so the dialog does not stay on screen after the fragment stops.
            updateContentProgressDialog.dismiss();
        }

        super.onStop();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.MX_DETAILS_INFO;
    }

    @Override
    protected View getContentView(ViewGroup parent) throws InstantiationException {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The loaded-details slot is a ViewStub in the flipper layout; it gets the MX details
        // layout as its content here.
        View v = inflater.inflate(R.layout.details_flipper, parent, false);

        View viewStub = v.findViewById(R.id.details_loaded);
        // If the id does not resolve to a stub, the flipper view is returned as inflated.
        if (viewStub instanceof ViewStub) {
            ViewStub stub = (ViewStub) viewStub;
            stub.setLayoutResource(R.layout.mx_details_info);
            stub.inflate();
        }

        return v;
    }

    @Override
    protected View getTitleView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View v = inflater.inflate(R.layout.vod_title, parent, false);
        return v;
    }

    @Override
    protected boolean isSearchSupported() {
        return false;
    }


    @Override
    public void refresh() {
        // Without a view there is nothing to draw into, so no request is started.
        if (getView() == null) {
            return;
        }

        ItvLog.d(TAG, "refreshing");
        showSelectedAsset();
    }

    @Override
    public void notifyPlayableUpdated() {
        ItvLog.d(TAG, "notifyPlayableUpdated");
        // Reloads through the same path as a parental-lock change.
        reloadContent();
    }

    @Override
    public void notifyParentalLockChanged() {
        ItvLog.d(TAG, "notifyParentalLockChanged");
        reloadContent();
    }

    @Override
    public void notifyPlaybackChanged(CommonInfo playable) {

    }

    /**
     * Reloads only when no request is in flight. isRefreshHandled is evaluated for its side
     * effect: for a VOD asset with a series URI it starts the series browse itself and returns
     * true, so the dialog and the branches below are skipped. Otherwise a series restarts from its
     * series browse with no suggested episode, and any other item re-requests its own details.
     */
    private void reloadContent() {
        // Because && short-circuits, isRefreshHandled (which may start a request) only runs when
        // nothing is already running.
        if (!isSomePromiseCurrentlyRunning() && !isRefreshHandled()) {
            updateContentProgressDialog.show();
            if (parentObject.getType() == ItvObjectType.VOD_SERIES) {
                startBrowseSeriesPromise((ItvVodSeriesObject) parentObject, null);
                presentView(getView(), false);
            } else {
                startPresentDetailsPromise(parentObject);
            }
        }
    }

    /**
     * A null field and a finished promise both count as idle, since every callback nulls its own
     * field.
     */
    private boolean isSomePromiseCurrentlyRunning() {
        return (presentDetailsPromise != null && presentDetailsPromise.isRunning()) ||
                (browseSeasonPromise != null && browseSeasonPromise.isRunning()) ||
                (browseSeriesPromise != null && browseSeriesPromise.isRunning());
    }

    /**
     * Picks which request to start. Example: parentObject is a VOD series and displayedAsset is
     * null, so the series is browsed; after an earlier load has set displayedAsset, only that
     * episode's details are re-requested and the season stays as it is. An asset with a series URI
     * is handled inside isRefreshHandled, and any other item falls through to a details request
     * for parentObject.
     */
    private void showSelectedAsset() {
        if (isSomePromiseCurrentlyRunning()) {
            return;
        }

        boolean refreshHandled = isRefreshHandled();
        if (!refreshHandled && parentObject.getType() == ItvObjectType.VOD_SERIES) {
            refreshHandled = true;
            if (displayedAsset == null) {
                startBrowseSeriesPromise((ItvVodSeriesObject) parentObject, null);
            } else {
                startPresentDetailsPromise(displayedAsset);
            }
        }

        if (!refreshHandled && !isSomePromiseCurrentlyRunning()) {
            startPresentDetailsPromise(parentObject);
        }
    }

    /**
     * Starts browsing the series of a VOD asset that belongs to one.
     *
     * @return true if the series browsing has been started
     */
    private boolean isRefreshHandled() {
        boolean handled = false;
        if (parentObject instanceof VodAsset) {
            VodAsset vodAsset = (VodAsset) parentObject;
            String seriesUri = vodAsset.getSeriesUri();
            // A null or empty URI means a standalone asset; false is returned and the caller
            // requests its details instead.
            if (!TextUtils.isEmpty(seriesUri)) {
                // A bare series object is built from the URI, and the asset is passed on as the
                // suggested VOD to both the series browse and the following season browse.
                startBrowseSeriesPromise(new ItvVodSeriesObject(seriesUri, null), vodAsset);
                presentView(getView(), false);
                handled = true;
            }
        }
        return handled;
    }


    @Override
    public void restoreState(Bundle savedState) {
        // do nothing
    }

    @Override
    public Bundle saveSettings() {
        // There are no settings to keep, so null is returned.
        return null;
    }

    @SuppressWarnings("unchecked")
    private void startPresentDetailsPromise(final CommonInfo commonInfo) {
        if (commonInfo instanceof ItvVodAssetObject) {
            final ItvVodAssetObject vod = (ItvVodAssetObject) commonInfo;
            vod.setSeason(displayedSeason);
            if (parentObject instanceof ItvVodSeriesObject) {
                vod.setSeries((ItvVodSeriesObject) parentObject);
            }
        }

        mInfoProvider = sessionDataManager.getInfoProvider();
        // The current parental lock state is passed along with the object to request.
        presentDetailsPromise = edgeManager.createPresentDetailsPromise(commonInfo, parentalControlManager.isLocked());
        presentDetailsPromise.subscribe(new Promise.UICallback<VideoDetails>(this) {

            @Override
            protected void onArrival(VideoDetails info) {
                // The view is null if it was destroyed before the reply; then only the field is
                // cleared.
                View v = getView();
                if (v != null) {
                    ItvLog.d(TAG, "got " + info.toString());

                    View loadedView = v.findViewById(R.id.details_loaded);
                    if (loadedView != null) {
                        // Details are filled in before the loaded view is shown and the loading
                        // placeholder hidden, so the filled layout appears in one step.
                        displayDetails(info, loadedView);
                        loadedView.setVisibility(View.VISIBLE);
                        View loadingView = v.findViewById(R.id.details_loading);
                        loadingView.setVisibility(View.INVISIBLE);
                    }
                }
                // Cleared so isSomePromiseCurrentlyRunning sees no request. On this path the
                // dialog is dismissed inside displayDetails.
                presentDetailsPromise = null;
            }

            @Override
            protected void onError(Exception e) {
                // If onCommError throws FragmentDetachedException it is only logged, so the field
                // reset and the dismissal below still run.
                try {
                    onCommError();
                } catch (FragmentDetachedException f) {
                    ItvLog.w(TAG, f.toString());
                }
                presentDetailsPromise = null;

                updateContentProgressDialog.dismiss();
            }
        });

    }

    /**
     * On arrival, parentObject is replaced by the browsed series, which carries the seasons list.
     * The suggested season index is then bounded and that season is browsed with the same
     * suggested VOD, which continues the chain.
     */
    private void startBrowseSeriesPromise(final ItvVodSeriesObject seriesObject, final VodAsset suggestedVod) {
        browseSeriesPromise = edgeManager.createBrowseSeriesPromise(seriesObject, suggestedVod, parentalControlManager.isLocked());
        browseSeriesPromise.subscribe(new Promise.UICallback<ItvVodSeriesObject>(this) {
            @Override
            protected void onArrival(ItvVodSeriesObject itvVodSeriesObject) {
                // Update parent object with the browsed series containing the seasons
                parentObject = itvVodSeriesObject;

                int suggestedSeasonIdx = itvVodSeriesObject.getSuggestedSeasonIdx();
                // Example: a suggested index of 3 with 2 seasons is reset to 0, both locally and
                // on the series object, so later reads agree.
                if (suggestedSeasonIdx >= itvVodSeriesObject.getSeasonsList().size()) {
                    suggestedSeasonIdx = 0;
                    itvVodSeriesObject.setSuggestedSeasonIdx(0);
                }

                ItvVodSeasonObject itvVodSeasonObject = itvVodSeriesObject.getSeasonsList().get(suggestedSeasonIdx);
                // keepScrollPos false makes the season arrival pick its suggested episode and
                // request its details.
                startBrowseSeasonPromise(itvVodSeasonObject, suggestedVod, false);

                browseSeriesPromise = null;
            }

            @Override
            protected void onError(Exception e) {
                // A parental restriction gets its own message; every other failure uses the
                // default communication message.
                int errorMsg = getDefaultCommErrorMessage();
                if (e instanceof ParentallyRestrictedException) {
                    errorMsg = R.string.parental_alert;
                }

                try {
                    onCommError(errorMsg);
                } catch (FragmentDetachedException f) {
                    ItvLog.w(TAG, f.toString());
                }

                browseSeriesPromise = null;
                updateContentProgressDialog.dismiss();
            }
        });
    }

    /**
     * Works in two modes. With keepScrollPos false (first load or a season change),
     * displayedSeason is replaced, its suggested episode becomes displayedAsset and its details
     * are requested, which rebuilds the episode list. With true (paging from the scroll listener),
     * the episode list is handed to the existing adapter without a new details request, so the
     * scroll position stays.
     */
    private void startBrowseSeasonPromise(final ItvVodSeasonObject vodItem, final VodAsset suggestedVod, final boolean keepScrollPos) {
        browseSeasonPromise = edgeManager.createBrowseSeasonPromise(vodItem, suggestedVod, parentalControlManager.isLocked());
        browseSeasonPromise.subscribe(new Promise.UICallback<ItvVodSeasonObject>(this) {
            @SuppressWarnings("unchecked")
            @Override
            protected void onArrival(ItvVodSeasonObject itvVodSeasonObject) {
                displayedSeason = itvVodSeasonObject;

                if (!keepScrollPos) {
                    int suggesteEpisodeIdx = displayedSeason.getSuggestedEpisodeIdx();
                    // The suggested episode index is used directly as an index into the episode
                    // list.
                    displayedAsset = displayedSeason.getEpisodeList().get(suggesteEpisodeIdx);
                    startPresentDetailsPromise(displayedAsset);
                } else {
                    // Raw List cast, because the adapter takes CommonInfo items while the season
                    // holds ItvVodAssetObject items.
                    updateEpisodes((List) displayedSeason.getEpisodeList());
                }

                // Cleared after handling, which lets the scroll listener request the next page.
                browseSeasonPromise = null;
            }

            @Override
            protected void onError(Exception e) {
                try {
                    onCommError();
                } catch (FragmentDetachedException f) {
                    ItvLog.w(TAG, f.toString());
                }

                browseSeasonPromise = null;
                updateContentProgressDialog.dismiss();
            }
        });
    }

    private void updateEpisodes(List<CommonInfo> tvSeasons) {
        // episodeAdapter exists at this point because paging is only started by the scroll
        // listener that setEpisodeList installs after creating the adapter.
        episodeAdapter.replaceAll(tvSeasons);
    }


    @SuppressWarnings("unchecked")
    private void displayDetails(VideoDetails info, View v) {

        // The details object is kept as the view's tag.
        v.setTag(info);

        SharedMain activity = (SharedMain) getActivity();
        // With no activity, -1 is used as the playback position.
        Long currentPlaybackPosition = activity != null ? activity.getCurrentPlaybackDateTime() : -1L;

        // This fragment is passed both as fragment and as click listener, so the created buttons
        // report their clicks to onClick below.
        MXDetailsInfoUtils.setImagesAndButtons(getActivity(),
                this,
                getFragmentManager(),
                this, v,
                getButtonLayoutParams(),
                mInfoProvider,
                recordingsDataManager,
                brandingDataManager,
                parentObject,
                displayedSeason,
                info);

        // Cast is treated as enabled when the activity's cast controller is visible.
        boolean isCastEnabled = getActivity().findViewById(R.id.cast_controller).getVisibility() == View.VISIBLE;
        MXDetailsInfoUtils.initIsPlayableView(v, mInfoProvider, info, isCastEnabled);

        // Title
        TextView txtTitle = (TextView) v.findViewById(R.id.title);
        TextView txtSecondaryTitle = (TextView) v.findViewById(R.id.details_secondary_title);
        if (parentObject.getType() == ItvObjectType.VOD_SERIES) {
            // In this branch info is cast to ItvVodAssetObject and Playable, so series details
            // must be episode assets.
            MXDetailsInfoUtils.setTitles(txtTitle, txtSecondaryTitle,
                    mInfoProvider.getTitleAndYear(((ItvVodSeriesObject) parentObject).getReleasedYear(), parentObject.getTitle(), parentObject.isRestricted()),
                    mInfoProvider.getSecondaryTitleSeasonEpisode(displayedSeason, (ItvVodAssetObject) info));
            initVodSeriesUI(v, (Playable) info);
        } else {
            MXDetailsInfoUtils.setTitles(txtTitle, txtSecondaryTitle,
                    mInfoProvider.getTitleAndYear(info.getYear(), info.getTitle(), info.isRestricted()),
                    mInfoProvider.getSecondaryTitleM10(info));
        }

        // Progress bar
        ProgressBar progressBarTitle = (ProgressBar) v.findViewById(R.id.details_progress_bar_title);
        progressBarTitle.setVisibility(View.VISIBLE);
        // Only Playable items get a progress value from the provider; all others show 0.
        progressBarTitle.setMax(mInfoProvider.getMaxProgressValue(info));

        if (info instanceof Playable) {
            progressBarTitle.setProgress(mInfoProvider.getCurrentProgressValueM10(info, currentPlaybackPosition));
        } else {
            progressBarTitle.setProgress(0);
        }

        MXDetailsInfoUtils.initAssetInfo(v, mInfoProvider, info, getContext(), currentPlaybackPosition);
        // Dismissed last, once every part of the view is filled.
        updateContentProgressDialog.dismiss();
    }

    /**
     * A restricted episode returns early, leaving season_list_scroll as it was, since it is only
     * made visible at the end. Otherwise this sets the season title, syncs the episode's position
     * into the list, sets up the season picker only when there is more than one season, builds the
     * episode list and expands the app bar.
     */
    public void initVodSeriesUI(View v, Playable info) {

        final LinearLayout seasonListScroll = (LinearLayout) v.findViewById(R.id.season_list_scroll);

        if (info.isRestricted()) {
            return;
        }

        final LinearLayout seasonTitle = (LinearLayout) v.findViewById(R.id.details_season_title);
        final TextView seasonTitleTxt = (TextView) v.findViewById(R.id.details_season_title_name);

        final RecyclerView seasonList = (RecyclerView) v.findViewById(R.id.details_season_content);
        final RecyclerView episodeList = (RecyclerView) v.findViewById(R.id.details_episode_content);

        // Nested scrolling is disabled so both lists move with the enclosing NestedScrollView
        // instead of scrolling on their own.
        ViewCompat.setNestedScrollingEnabled(seasonList, false);
        ViewCompat.setNestedScrollingEnabled(episodeList, false);

        final ImageView seasonArrow = (ImageView) v.findViewById(R.id.details_season_arrow);
        final NestedScrollView scrollable = (NestedScrollView) v.findViewById(R.id.tablet_scroll);

        // Fill season title
        seasonTitleTxt.setText(getString(R.string.season_name, displayedSeason.getSeasonNumber()));

        // Copies the episode's position into its list entry so that the list shows the same
        // progress as the details.
        updateProgressBarDuration(info);

        // One divider instance is shared by the season and episode lists.
        RecyclerAdapter.HorizontalDividerItemDecoration horizontalDivider = new RecyclerAdapter.HorizontalDividerItemDecoration(getResources().getDrawable(R.drawable.vod_series_content_divider));
        //Only show the season list if there is more than one season
        if (((ItvVodSeriesObject) parentObject).getSeasonsList().size() > 1) {
            seasonTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the header toggles between the two lists. Opening the season list
                    // scrolls to its top, turns the arrow from 0 to -180 degrees and hides the
                    // episodes; closing reverses all three, so only one list is visible at a time.
                    if (seasonList.getVisibility() == View.GONE) {
                        seasonList.setVisibility(View.VISIBLE);
                        scrollable.scrollTo(0, seasonList.getTop());
                        MXDetailsInfoUtils.rotate(0f, -180f, seasonArrow);
                        episodeList.setVisibility(View.GONE);
                    } else {
                        MXDetailsInfoUtils.rotate(-180f, 0f, seasonArrow);
                        seasonList.setVisibility(View.GONE);
                        episodeList.setVisibility(View.VISIBLE);
                    }
                }
            });
            seasonArrow.setVisibility(View.VISIBLE);
            setSeasonList(((ItvVodSeriesObject) parentObject).getSeasonsList(), seasonArrow, seasonList, episodeList, horizontalDivider);
        } else {
            // With a single season the header takes no clicks and the arrow is hidden;
            // clearAnimation removes any rotation left from an earlier display.
            seasonTitle.setOnClickListener(null);
            seasonArrow.clearAnimation();
            seasonArrow.setVisibility(View.INVISIBLE);
        }

        setEpisodeList(displayedSeason.getEpisodeList(), scrollable, episodeList, seasonList, horizontalDivider);

        AppBarLayout appBarLayout = (AppBarLayout)v.findViewById(R.id.details_app_bar_layout);
        // Expanded on each display so the header is shown again for the new episode.
        appBarLayout.setExpanded(true);
        seasonListScroll.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    private void setSeasonList(final List<ItvVodSeasonObject> seasons,
                               final ImageView seasonArrow,
                               final RecyclerView seasonList,
                               final RecyclerView episodeList,
                               RecyclerAdapter.HorizontalDividerItemDecoration divider) {
        seasonList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        VodSeriesSeasonAdapter vodSeriesSeasonAdapter = new VodSeriesSeasonAdapter(getContext(), (List) seasons, hopes);

        vodSeriesSeasonAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                displayedSeason.resetPaging();

                updateContentProgressDialog.show();
                ((ItvVodSeriesObject)parentObject).setSuggestedEpisodeIdx(-1);
                startBrowseSeasonPromise((ItvVodSeasonObject) view.getTag(), null, false);
                MXDetailsInfoUtils.rotate(-180f, 0f, seasonArrow);
                seasonList.setVisibility(View.GONE);
            }
        });
        // Existing decorations are removed before adding, because this runs on every details
        // display and decorations would otherwise accumulate.
        while (seasonList.getItemDecorationCount() > 0) {
            seasonList.removeItemDecorationAt(0);
        }
        seasonList.addItemDecoration(divider);
        seasonList.setAdapter(vodSeriesSeasonAdapter);
        episodeList.setVisibility(View.VISIBLE);
    }

    @SuppressWarnings("unchecked")
    private void setEpisodeList(final List<ItvVodAssetObject> episodes, final NestedScrollView scrollView,
                                final RecyclerView episodeList, final RecyclerView seasonList,
                                RecyclerAdapter.HorizontalDividerItemDecoration divider) {
        episodeList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        episodeAdapter = new VodSeriesEpisodeAdapter(getContext(), (List) episodes, displayedAsset.getContentId(), hopes);

        episodeAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                displayedAsset = (ItvVodAssetObject) view.getTag();
                updateContentProgressDialog.show();
                startPresentDetailsPromise((CommonInfo) view.getTag());
            }
        });

        // The previous listener is removed from the scroll view's observer before a new one is
        // created.
        if (onScrollChangedListener != null) {
            scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
        }

        onScrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                View view = scrollView.getChildAt(0);

                // scrollY is the bottom edge of the visible area, compared with the bottom of the
                // episode list. Example: scroll 1200 plus height 800 gives 2000; a list bottom of
                // 1950 is reached, so the next page is requested if there is one, the episodes are
                // showing and no season browse is running.
                int scrollY = scrollView.getScrollY() + scrollView.getHeight();
                int bottom = view.findViewById(R.id.details_episode_content).getBottom();
                // Update the list if scrollbar reaches the end and there are more assets to request
                if (bottom <= scrollY && displayedSeason.hasNextPage() && displayedSeason != null && episodeList.getVisibility() == View.VISIBLE
                        && (browseSeasonPromise == null || !browseSeasonPromise.isRunning())) {
                    // keepScrollPos true makes the arrival only update the adapter, without
                    // re-presenting details.
                    startBrowseSeasonPromise(displayedSeason, null, true);
                }
            }
        };

        scrollView.getViewTreeObserver().addOnScrollChangedListener(onScrollChangedListener);
        while (episodeList.getItemDecorationCount() > 0) {
            episodeList.removeItemDecorationAt(0);
        }
        episodeList.addItemDecoration(divider);
        episodeList.setAdapter(episodeAdapter);

        // Scroll to select item
        ViewTreeObserver vto = episodeList.getViewTreeObserver();
        // One-shot listener: it removes itself first, then scrolls so the selected episode sits
        // about three rows below the top of the view. Example: list top 400, bottom 1400 and 10
        // episodes give a row height of 100; index 5 scrolls to 400 + 500 - 300 = 600. An episode
        // missing from the list (index -1) is treated as index 0.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                episodeList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Skipped when the season list is open or a request is running. The size check
                // also keeps the division below away from zero.
                if (displayedSeason.getEpisodeList().size() != 0 && seasonList.getVisibility() == View.GONE && !isSomePromiseCurrentlyRunning()) {
                    int episodeIndex = displayedSeason.getEpisodeList().indexOf(displayedAsset);
                    View view = scrollView.getChildAt(0);
                    int bottom = view.findViewById(R.id.details_episode_content).getBottom();
                    int top = view.findViewById(R.id.details_episode_content).getTop();

                    // Row height is the average over the list, so equal row heights are assumed.
                    int episodeHeight = (bottom - top) / displayedSeason.getEpisodeList().size();
                    int scrollPos = top + Math.max(episodeIndex, 0) * episodeHeight - episodeHeight * 3;
                    scrollView.scrollTo(0, scrollPos);
                }
            }
        });
    }

    /**
     * Updates the played duration of the played episode.
     *
     * @param info the currently played episode
     */
    private void updateProgressBarDuration(Playable info) {
        // Finds the played episode in the season list with indexOf (equals) and copies its
        // playback position onto that entry's playable unit; no match changes nothing.
        ItvList<ItvVodAssetObject> episodes = displayedSeason.getEpisodeList();
        int index = episodes.indexOf(info);
        if (index >= 0 && index < episodes.size()) {
            episodes.get(index).getPlayableUnit().setPosition(info.getPosition());
        }
    }


    private LinearLayout.LayoutParams getButtonLayoutParams() {
        int h = (int) getResources().getDimension(R.dimen.details_info_button_image_height);
        // The width is twice the height dimension; for example, a 48-pixel height gives 96 by 48.
        return new LinearLayout.LayoutParams(h * 2, h);
    }

    @Override
    public void onClick(View v) {
        // Each button carries the data it needs in its view tags.
        switch (v.getId()) {
            case R.id.details_record_btn:
                TvProgram program = (TvProgram) v.getTag(R.id.detailed_object);
                // The record button opens the schedules dialog for the program stored under
                // detailed_object.
                SchedulesDialogFragment.newInstance(program).show(getActivity().getFragmentManager(), "schedulesDialogFragment");
                break;

            case R.id.details_rent_btn:
            case R.id.details_play_btn:
            case R.id.details_resume_btn:
            case R.id.details_restart_btn:
            case R.id.details_trailer_btn:
                // All playback buttons share this path, and the position tag is optional.
                Playable playable = (Playable) v.getTag(R.id.playback_object);
                Integer playbackPosition = (Integer) v.getTag(R.id.playback_position);

                // if playback position is not set for this button, pass -1
                if (playbackPosition == null) playbackPosition = -1;

                try {
                    getMainActivity().startPlaybackOf(playable, false, playbackPosition);
                } catch (FragmentDetachedException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.details_all_episodes_btn: {
                // The plain tag holds the season to request. The detailed_object tag holds the
                // program, stored in a field so displaySourcesDetails can match it once the
                // sources arrive.
                CommonInfo parentSeasonInfo = (CommonInfo) v.getTag();
                schedule = (CommonInfo) v.getTag(R.id.detailed_object);

                startGetSourcesPromise(parentSeasonInfo);
                break;
            }
            default: //no action
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on resume unless fullscreen playback is active.
        if (!isFullScreenPlayback) {
            refresh();
        }
    }

    /**
     * Shares the presentDetailsPromise field with details requests, so starting one replaces the
     * tracking of the other. On this path the dialog is dismissed inside displaySourcesDetails or
     * displayDetails.
     */
    private void startGetSourcesPromise(final CommonInfo commonInfo) {
        updateContentProgressDialog.show();
        presentDetailsPromise = edgeManager.createPresentDetailsPromise(commonInfo, parentalControlManager.isLocked());
        presentDetailsPromise.subscribe(new Promise.UICallback<VideoDetails>(this) {

            @Override
            protected void onArrival(VideoDetails info) {
                // Cleared before display, because displaySourcesDetails may start a follow-up
                // request into this same field; clearing it afterwards would drop that request
                // from tracking.
                presentDetailsPromise = null;
                View v = getView();
                if (v != null) {
                    ItvLog.d(TAG, "got " + info.toString());

                    View loadedView = v.findViewById(R.id.details_loaded);
                    if (loadedView != null) {
                        displaySourcesDetails(info, loadedView, schedule);
                    }
                }
            }

            @Override
            protected void onError(Exception e) {
                try {
                    onCommError();
                } catch (FragmentDetachedException f) {
                    ItvLog.w(TAG, f.toString());
                }
                presentDetailsPromise = null;

                updateContentProgressDialog.dismiss();
            }
        });
    }

    /**
     * Displays the loaded details together with their episodes or sources.
     *
     * @param info the loaded details
     * @param v    View
     */
    @SuppressWarnings("unchecked")
    private void displaySourcesDetails(VideoDetails info, View v, CommonInfo schedule) {
        // Episodes, movies and shows fill the list with their sources, and a season fills it with
        // its episodes. Non-season items also redraw the details, which dismisses the dialog. A
        // season only dismisses the dialog, since the chosen episode's details come from a
        // follow-up request.
        ExpandableListView listView = (ExpandableListView) v.findViewById(R.id.sources_expandable_list);

        switch (info.getType()) {
            case EPISODE:
            case MOVIE:
            case SHOW:
                showSourcesList((MultipleSources) info, listView, schedule);
                break;
            case SEASON:
                showEpisodesList((TvSeason) info, listView, schedule, v);
                break;
            default:
                //do nothing
        }

        if (info.getType() != ItvObjectType.SEASON) {
            displayDetails(info, v);
        } else {
            updateContentProgressDialog.dismiss();
        }

        // The list is made visible for every type.
        listView.setVisibility(View.VISIBLE);
    }

    /**
     * The list tag is set to the season, which puts the click handlers and later arrivals into
     * season mode.
     */
    private void showEpisodesList(TvSeason info, ExpandableListView listView, CommonInfo schedule, View v) {
        mAdapter = new MultipleEpisodesAdapter(getContext(), (CommonInfo[]) info.getEpisodes(), sessionDataManager, epgDataManager);
        listView.setAdapter(mAdapter);
        listView.setTag(info);
        listView.setOnGroupClickListener(this);
        listView.setOnChildClickListener(this);
        listView.setGroupIndicator(null);
        listView.setChildIndicator(null);

        //expand the group of selected source and show schedule
        NumberedItem[] episodes = info.getEpisodes();
        final int count = episodes.length;
        if (count > 0) {
            int episodeIdx = 0;
            // The default is the first episode. An episodic program with an episode number above 0
            // selects by number, otherwise by the main source's start time. Example: episodes
            // numbered 1, 2 and 3 with program episode 2 give index 1.
            if (schedule != null && schedule instanceof TvProgram && schedule instanceof Episodic) {
                TvProgram tvProgram = (TvProgram) schedule;
                int episodeNumber = ((Episodic) tvProgram).getEpisodeNumber();
                if (episodeNumber > 0) { //if we have episode number, show this episode
                    // The loop does not stop at a match, so with duplicate numbers the last match
                    // wins.
                    for (int i = 0; i < count; ++i) {
                        if (episodes[i].getNumber() == episodeNumber) {
                            episodeIdx = i;
                        }
                    }
                } else {
                    //if we have not episode number, try with startDateTime
                    long startDateTime = tvProgram.getStartDateTime();
                    for (int i = 0; i < count; ++i) {
                        // This branch casts every episode to ItvTvEpisodeItemObject to read its
                        // main source.
                        if (((ItvTvEpisodeItemObject) episodes[i]).getMainSource().getStartDateTime() == startDateTime) {
                            episodeIdx = i;
                        }
                    }
                }
            }
            ((MultipleEpisodesAdapter) mAdapter).setLoading(episodeIdx);
            // The chosen episode is marked loading, expanded, requested and activated.
            listView.expandGroup(episodeIdx);

            getAndShowDetailedInfo((CommonInfo) info.getEpisodes()[episodeIdx]);

            ((MultipleEpisodesAdapter) mAdapter).setActivatedItem(episodeIdx, -1);
        } else {
            // With no episodes the list is only made visible.
            listView.setVisibility(View.VISIBLE);
        }
    }

    private void showSourcesList(MultipleSources info, ExpandableListView listView, CommonInfo schedule) {
        // Works in two modes chosen by the list tag. A null tag means a first arrival: the adapter
        // is built from the sources, child clicks are off, and a source equal to the schedule is
        // requested and activated; with no match nothing is expanded. A set tag means season mode,
        // where the arriving item is the selected episode and its sources are merged into the
        // adapter.
        CommonInfo presentObject = (CommonInfo) listView.getTag();
        if (presentObject == null) {
            ItvSourcedProgramObject[] deps = info.getSources();
            mAdapter = new MultipleEpisodesAdapter(getContext(), deps, sessionDataManager, epgDataManager);
            ((MultipleEpisodesAdapter) mAdapter).setActivatedItem(-1, -1);
            listView.setAdapter(mAdapter);
            listView.setTag(info);
            listView.setOnGroupClickListener(this);
            listView.setOnChildClickListener(null);
            listView.setGroupIndicator(null);
            listView.setChildIndicator(null);

            //expand the group of selected source and show details
            int sourceIdx = -1;
            if (schedule != null && schedule instanceof TvProgram) {
                for (int i = 0; i < deps.length; ++i) {
                    if (schedule.equals(deps[i])) {
                        sourceIdx = i;
                    }
                }
            }

            if (sourceIdx >= 0) {
                getAndShowDetailedInfo(deps[sourceIdx]);
                ((MultipleEpisodesAdapter) mAdapter).setActivatedItem(sourceIdx, -1);
            }
        } else {
            // In this branch the arriving details must be a TvEpisode.
            TvEpisode episode = (TvEpisode) info;
            // setSources returns the group to expand; a negative value means the episode was not
            // found.
            int groupIdx = ((MultipleEpisodesAdapter) mAdapter).setSources(episode);
            if (groupIdx >= 0) {
                ItvLog.d(TAG, "found episode index " + groupIdx);
                listView.expandGroup(groupIdx, true);
            }
        }
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        CommonInfo presentObject = (CommonInfo) parent.getTag();
        CommonInfo groupObject = (CommonInfo) v.getTag();

        // Tapping an already expanded group in season mode does not collapse it.
        if (presentObject instanceof TvSeason && !parent.isGroupExpanded(groupPosition)) { // handle click on a season
            if (mAdapter != null) {
                int count = mAdapter.getGroupCount();
                for (int idx = 0; idx < count; ++idx) {
                    parent.collapseGroup(idx);
                }
            }

            ((MultipleEpisodesAdapter) mAdapter).setLoading(groupPosition);

            parent.expandGroup(groupPosition);
        }

        ((MultipleEpisodesAdapter) mAdapter).setActivatedItem(groupPosition, -1);
        getAndShowDetailedInfo(groupObject);

        return true;
    }


    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        CommonInfo presentObject = (CommonInfo) parent.getTag();

        switch (presentObject.getType()) {
            case MOVIE:
                break;
            case SEASON:
                getAndShowDetailedInfo((CommonInfo) v.getTag(), groupPosition, childPosition);
                break;
            default:
            }

        return true;
    }

    /**
     * Wraps the request and the activation in a task. A restricted object hands the task to the
     * unlock dialog, and any other object runs it at once. When positions are given, they are read
     * as group first, then child.
     */
    private void getAndShowDetailedInfo(final CommonInfo itvObject, final int... selectedPosition) {

        Runnable task = new Runnable() {
            @Override
            public void run() {
                startGetSourcesPromise(itvObject);
                if (selectedPosition != null && selectedPosition.length > 0) {
                    ((MultipleEpisodesAdapter) mAdapter).setActivatedItem(selectedPosition[0], selectedPosition[1]);
                }
            }
        };

        if (itvObject.isRestricted()) {
            ((MainActivity) getActivity()).showUnlockDialog(task);
        } else {
            task.run();
        }
    }

    @Override
    public boolean wantsFullscreenPlayback() {
        return true;
    }

    @Override
    public void onDestroyView() {
        // The scroll listener is removed from the scroll view's observer before the view is
        // destroyed, so it no longer runs against the old views.
        if (onScrollChangedListener != null) {
            View scrollView = getView().findViewById(R.id.tablet_scroll);
            if (scrollView != null) {
                scrollView.getViewTreeObserver().removeOnScrollChangedListener(onScrollChangedListener);
            }
        }
        super.onDestroyView();
    }
}
