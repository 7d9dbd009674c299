/*
 * Shows the filter groups for a pager promise and filter list handed over by the caller, through a
 * VodFilterGroupsAdapter. newInstance sets both fields, so an instance made any other way leaves
 * them null, and onStart then returns without subscribing. While started, the fragment holds two
 * recurring subscriptions on the pager: one toggles the error view, and one is the adapter's own
 * callback. onStop removes them, and the retry button asks the adapter to reload filters.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodFilterGroupsAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

public class VodFiltersFragment extends ItvFragment {

    /**
     * Shared with the caller, so arrivals triggered here also reach the caller's subscribers.
     */
    private PagerPromise<VodFilterResult> mPagerPromise;
    private VodFilterGroupsAdapter mAdapter;
    private View errorView;

    /**
     * The adapter is built here with the caller's context, pager and applied-filter list, before
     * any view exists.
     */
    public static VodFiltersFragment newInstance(Context context, @NonNull PagerPromise<VodFilterResult> pagerPromise, @NonNull List<VodFilterItem> appliedFilters) {
        VodFiltersFragment vodFiltersFragment = new VodFiltersFragment();
        vodFiltersFragment.mPagerPromise = pagerPromise;
        vodFiltersFragment.mAdapter = new VodFilterGroupsAdapter(context, pagerPromise, appliedFilters);
        return vodFiltersFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FragmentLayout layout = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
        layout.setBackgroundColor(brandingDataManager.getBackground());

        presentView(layout);
        return layout;
    }

    @Override
    protected View getContentView(ViewGroup container) throws InstantiationException {
        LayoutInflater lif = LayoutInflater.from(getActivity());
        View view = lif.inflate(R.layout.vod_filter_group_recycler_view, container, false);
        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.vod_filter_group_recycler_view);
        // Uses the adapter from newInstance; if the fragment was not made through it, the list
        // gets a null adapter.
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        errorView = view.findViewById(R.id.filters_error_view);

        // Retry is delegated to the adapter, and the pager's next arrival hides the error view
        // again.
        errorView.findViewById(R.id.vod_filter_retry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.reloadFilters();
            }
        });
        return view;
    }

    /**
     * Subscriptions are made on every start and paired with the unsubscribe in onStop, so they
     * only run while the fragment is visible. Both callbacks are built from this fragment.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (mPagerPromise == null || mAdapter == null) {
            return;
        }
        mPagerPromise.subscribeRecurring(new Promise.UICallback<VodFilterResult>(this) {
            @Override
            protected void onArrival(VodFilterResult vodFilterResult) {
                errorView.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void onError(Exception e) {
                errorView.setVisibility(View.VISIBLE);
            }
        });
        mPagerPromise.subscribeRecurring(mAdapter.getCallback(Promise.Fragile.from(this)));
    }

    @Override
    public void onStop() {
        if (mPagerPromise != null) {
            // Unsubscribes by this fragment, the same key the onStart callbacks were created with.
            mPagerPromise.unsubscribe(this);
        }
        super.onStop();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD_FILTERS;
    }

    @Override
    public void notifyParentalLockChanged() {
        // Forwards the lock change to the adapter; it relies on newInstance having set the
        // adapter.
        mAdapter.notifyOnParentalLockChanged();
    }

    @Override
    protected View getTitleView(ViewGroup v) {
        return null;
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle savedState) {

    }
}
