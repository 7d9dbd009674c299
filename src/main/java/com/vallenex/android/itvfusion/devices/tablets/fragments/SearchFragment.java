/*
 * Shows search results through StripeFragment, titled from the provider, query and result count.
 * It counts as ready to enter only once a non-empty query exists, and each non-empty search forces
 * a refresh.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.text.TextUtils;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;

import java.util.List;

public class SearchFragment extends StripeFragment {

    private static final String TAG = "SearchFragment";

    public static SearchFragment newInstance(List<ItvParentObject> list) {
        // The shared list factory creates the instance, then it is tagged as SEARCH.
        SearchFragment f = ItvFragment.newListInstance(SearchFragment.class, list);
        f.fragmentType = ItvFragmentType.SEARCH;
        return f;
    }

    @Override
    protected String getTitle() {
        return AppUtils.getSearchProviderString(getActivity(), getParentList(), searchDataManager.getQuery(), resultsCount);
    }

    @Override
    protected boolean isReadyForEntrance() {
        return !TextUtils.isEmpty(searchDataManager.getQuery());
    }

    @Override
    public void startSearch(String query) {
        // An empty or null query is ignored, so the previous results stay.
        if (TextUtils.isEmpty(query)) return;
        super.startSearch(query);
        // Refresh is forced after the base class has taken the query.
        forceRefresh();
    }

    @Override
    protected int getNoResultsMsg() {
        return R.string.search_no_results;
    }

    @Override
    protected boolean isSearchSupported() {
        return true;
    }

    @Override
    public boolean wantsFullscreenPlayback() { return false; }

}
