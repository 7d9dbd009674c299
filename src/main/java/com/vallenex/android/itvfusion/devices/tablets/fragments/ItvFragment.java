/*
 * Abstract base for tablet fragments that list CommonInfo items. Each time a list is set, the
 * fragment derives the distinct top-level roots its items belong to. Those roots decide whether a
 * search field is added to the options menu and which search roots a submitted query is sent to. A
 * submitted query flows through startSearch into showSearchResults, which opens a SearchFragment
 * or, inside one, refreshes in place. Playback and detail previews are handed to MainActivity. The
 * progress dialog is dismissed on stop, and search data is cleared on destroy.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvRootObject;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.fragments.SharedFragment;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.tablets.MainActivity;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.List;

public abstract class ItvFragment extends SharedFragment<CommonInfo> {

    private static final String TAG = "ItvFragment";

    private ProgressDialog progressDialog;
    /**
     * Assigned only when the search menu is inflated and null before that, which is why
     * hideKeyboard checks it.
     */
    private SearchView searchView;
    /**
     * Replaced wholesale by initRootList on every setRootList call and read by the menu check and
     * by showSearchResults.
     */
    private List<ItvRootObject> rootList;

    ItvFragment() {}

    @Override
    protected void setRootList(List<? extends CommonInfo> list) {
        // The superclass call comes first because initRootList reads getParentList() right after
        // it.
        super.setRootList(list);
        initRootList();
    }

    private void initRootList(){
        // Rebuilt from scratch, so roots from an earlier list are dropped. For example, a parent
        // list of ASSET, EPISODE, ASSET gives the VOD root and then the LIVE_TV root, because the
        // contains checks keep the third item from adding VOD twice. Null roots from the session
        // are skipped, and types not listed in the switch add nothing.
        rootList = new ItvList<>();
        SessionDataManager sessionDataManager = this.sessionDataManager;

        for (CommonInfo item : getParentList()) {
            switch (item.getType()) {

                case RECOMMENDATION:
                case CATEGORY:
                case BUNDLE:
                case TRAILER:
                case ASSET:
                case VOD: {
                    ItvRootObject vodRoot = sessionDataManager.getRootObject(ItvObjectType.VOD);
                    if (null != vodRoot && !rootList.contains(vodRoot))
                        rootList.add(vodRoot);
                    break;
                }

                case DVR:
                case RECORDING: {
                    ItvRootObject dvrRoot = sessionDataManager.getRootObject(ItvObjectType.DVR);
                    if (null != dvrRoot && !rootList.contains(dvrRoot))
                        rootList.add(dvrRoot);
                    break;
                }

                case LIVE_CHANNEL: {
                    // Live channels map to a fixed root constant instead of a session lookup, so
                    // no null check is made here.
                    if (!rootList.contains(EpgDataManager.LIVE_CHANNELS_ROOT))
                        rootList.add(EpgDataManager.LIVE_CHANNELS_ROOT);
                    break;
                }

                case LIVE_TV:
                case MOVIE:
                case SHOW:
                case SEASON:
                case EPISODE:
                case TV_CHANNEL:
                case TV_SCHEDULE: {
                    ItvRootObject lrRoot = sessionDataManager.getRootObject(ItvObjectType.LIVE_TV);
                    if (null != lrRoot && !rootList.contains(lrRoot))
                        rootList.add(lrRoot);
                    break;
                }
            }
        }
    }

    @Override
    protected final void startPlaybackOf(CommonInfo item)
            throws FragmentDetachedException {
        // The screen device is set on the activity before playback is started.
        getMainActivity().setItvScreenDevice();
        getMainActivity().startPlaybackOf(item, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is needed, or onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    protected MainActivity getMainActivity() throws FragmentDetachedException {
        return (MainActivity) super.getMainActivity();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu,
                                    MenuInflater inflater) {
        // Any existing search item is removed first, so re-creating the menu cannot stack a second
        // one. It is only re-added when the check below passes.
        menu.removeItem(R.id.menu_search);

        // Search is shown only if some derived root is searchable and the fragment allows search.
        // isSearchSupported returns true here but can be overridden.
        if (searchDataManager.isAnySearchable(rootList) && isSearchSupported()) {
            ItvLog.d(TAG, "ADDING SEARCH MENU");
            inflater.inflate(R.menu.search_menu_addon, menu);
            searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
            searchView.setBackgroundColor(getContext().getResources().getColor(R.color.search_bg_color));
            searchView.setIconifiedByDefault(false);
            searchView.setMaxWidth(getResources().getDimensionPixelSize(R.dimen.search_field_max_width));
            searchView.setQueryHint(getResources().getString(R.string.search));

            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    ItvLog.d(TAG, "onQueryTextFocusChange called, hasFocus: " + hasFocus);
                    try {
                        // Losing focus clears the field and makes it unfocusable. Gaining focus
                        // reports the search item to the activity and switches to fullscreen when
                        // not already in it.
                        if (!hasFocus && searchView.getContext() != null) {
                            searchView.clearFocus();
                            searchView.setFocusable(false);

                        } else {
                            getMainActivity().onOptionsItemSelected(menu.findItem(R.id.menu_search));
                            if (!isFullscreen()) {
                                switchSize();
                            }
                        }
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.getMessage());
                    }
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {

                    // The analytics event and keyboard hiding run even when startSearch returns
                    // early on an empty query.
                    startSearch(query);
                    try {
                        final MainActivity mainActivity = getMainActivity();
                        mainActivity.getAnalyticsListener().onSearch(
                                mainActivity.getRootFragmentType().ordinal(), query);
                        hideKeyboard(mainActivity);
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.getMessage());
                    }
                    // Returning true marks the submit as handled, so SearchView does not run its
                    // default search action.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // Text changes are consumed without any action, so searching happens only on
                    // submit.
                    return true;
                }
            });

            String query = searchDataManager.getQuery();
            // Restores the last query so a re-created menu shows it again. The false flag sets the
            // text without submitting it.
            if (!TextUtils.isEmpty(query)) {
                searchView.setQuery(query, false);
            }

            try {
                // Set the searchable configuration on the search view
                SearchManager searchManager = (SearchManager) getMainActivity().getSystemService(Context.SEARCH_SERVICE);
                // Uses the searchable configuration registered for the activity's own component.
                SearchableInfo searchableInfo = searchManager.getSearchableInfo(getMainActivity().getComponentName());
                searchView.setSearchableInfo(searchableInfo);

            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStop() {
        dismissDialog();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        if (isSearchSupported()) {
            // Search data is cleared only for fragments that allow search, so other fragments
            // leave it untouched.
            searchDataManager.clear();
        }
        super.onDestroy();
    }

    public void startSearch(String query) {
        // Null or empty queries are ignored, leaving the stored query and the results unchanged.
        if (TextUtils.isEmpty(query))
            return;

        setSearchQuery(query);
        showSearchResults(query);
    }

    protected void dismissDialog() {
        if (null != progressDialog) {
            // The field is reset after dismissing, so a second call, for example from onStop, does
            // nothing.
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void showSearchResults(String query) {
        try {
            // Outside a search fragment, a new SearchFragment over each root's search root is
            // opened with the query; inside one, the results refresh in place.
            if (getType() != ItvFragmentType.SEARCH) {
                List<ItvParentObject> searchRoots = new ArrayList<>();
                // One search root is taken per derived root, in rootList order.
                for (ItvRootObject root : rootList) {
                    searchRoots.add(root.getSearchRoot());
                }
                ItvFragment fragment = SearchFragment.newInstance(searchRoots);

                // pass along search query
                Bundle args = new Bundle();
                // The query travels to the new fragment under the "search_query" argument key.
                args.putString("search_query", query);
                fragment.setArguments(args);

                getMainActivity().presentFragment(fragment);

            } else {
                if (getView() != null) {
                    // A fragment without a view cannot refresh, so that case is only logged.
                    refresh();

                } else {
                    ItvLog.e(TAG, "search completed, but the search fragment returned null view!");
                }
            }
        } catch (FragmentDetachedException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    void previewDetails(CommonInfo item) throws FragmentDetachedException {
        // Detail previews are delegated to the activity. The overload below also passes an
        // optional view to share with the transition.
        getMainActivity().previewDetails(item);
    }

    void previewDetails(CommonInfo item, @Nullable View sharedView)
            throws FragmentDetachedException {
        getMainActivity().previewDetails(item, sharedView);
    }

    public void notifyPlayableUpdated() {
        // A playable update only triggers a full refresh.
        refresh();
    }

    /**
     * Hides the soft keyboard for the search view and clears its focus.
     */
    protected void hideKeyboard(Activity activity) {
        if (searchView != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Passing 0 as flags hides the keyboard unconditionally. Clearing focus afterwards
            // triggers the focus listener's losing-focus branch.
            imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            searchView.clearFocus();
            searchView.setFocusable(false);
        }
    }

    boolean isSearchSupported() {
        // Default for the search gate used in onCreateOptionsMenu and onDestroy.
        return true;
    }
}
