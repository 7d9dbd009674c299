/*
 * Shows search results in a stripe layout. An optional "search_query" argument starts a search
 * when the view is created, and startSearch can also be called directly. Starting a search stores
 * the query, sets the action bar title from the search provider text and forces a refresh. The
 * fragment counts as ready only once the search data manager holds a non-empty query.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.ItvLog;

public class SearchPhoneFragment extends StripeFragment {

    private static final String TAG = "SearchPhoneFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String query = null;
        if (getArguments() != null)
            query = getArguments().getString("search_query");

        // The search starts before super.onCreateView builds the view.
        if (!TextUtils.isEmpty(query)) {
            startSearch(query);
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        try{
            // The action bar gets an up arrow each time the fragment starts. A detached fragment
            // only logs the exception.
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }catch(FragmentDetachedException fde){
            ItvLog.w(TAG, fde.toString());
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.SEARCH;
    }

    @Override
    protected boolean isReadyForEntrance() {
        // Entrance waits until a non-empty query is stored.
        return !TextUtils.isEmpty(searchDataManager.getQuery());
    }

    @Override
    protected int getNoResultsMsg() {
        return R.string.search_no_results;
    }

    public void startSearch(String query) {
        // A null or empty query is ignored, and the current results are left as they are.
        if (TextUtils.isEmpty(query))
            return;

        setSearchQuery(query);
        // The title is built from the parent list and the query.
        String searchTitle = AppUtils.getSearchProviderString(getActivity(), getParentList(), query, 0);
        setActionBarTitle(searchTitle);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(searchTitle);

        // Reloads the stripes for the new query.
        forceRefresh();
    }
}
