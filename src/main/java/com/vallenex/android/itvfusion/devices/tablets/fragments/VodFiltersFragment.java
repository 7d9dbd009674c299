/*
 * Dialog that lists VOD filter groups for a pager shared with the list screen. newInstance stores
 * the pager and builds the groups adapter from the selected filters; the empty constructor leaves
 * both null. onStart sizes the window and subscribes two recurring callbacks to the pager: one
 * toggles the error view, the other comes from the adapter. onStop calls unsubscribe with this
 * fragment, and the retry button asks the adapter to reload filters.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodFilterGroupsAdapter;
import com.vallenex.android.utils.LayoutUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

/**
 * A dialog fragment container for displaying Vod filters.
 * It displays the filter categories and
 * each category has a list of details/subcategories.
 */

public class VodFiltersFragment extends DialogFragment {
    public static final String TAG = "VodFiltersFragment";

    private PagerPromise<VodFilterResult> mPagerPromise;
    private VodFilterGroupsAdapter mAdapter;
    private View errorView;

    public VodFiltersFragment() {
    }

    public static VodFiltersFragment newInstance(Context context, @NonNull PagerPromise<VodFilterResult> pagerPromise,
                                                 @NonNull List<VodFilterItem> selectedItems) {
        final VodFiltersFragment vodFiltersFragment = new VodFiltersFragment();
        vodFiltersFragment.mPagerPromise = pagerPromise;
        // The adapter gets the caller's selected-items list and the pager, so selection changes in
        // the dialog act on that list.
        vodFiltersFragment.mAdapter = new VodFilterGroupsAdapter(context, pagerPromise, selectedItems);
        return vodFiltersFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.filters);
        // The platform divider id is looked up by name and only colored when the dialog's view
        // actually contains it.
        final View titleDivider = dialog.findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
        if (titleDivider != null) {
            titleDivider.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.accent, null));
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.vod_filter_group_recycler_view, container, false);
        final RecyclerView groupRecyclerView = (RecyclerView) contentView.findViewById(R.id.vod_filter_group_recycler_view);
        groupRecyclerView.setAdapter(mAdapter);
        groupRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        errorView = contentView.findViewById(R.id.filters_error_view);
        errorView.findViewById(R.id.vod_filter_retry_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAdapter.reloadFilters();
            }
        });

        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // 740 by 540 dp converted to pixels: at density 2.0 this gives 1480 by 1080. The layout is
        // only applied when both dialog and window exist.
        final int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 740, LayoutUtils.getMetrics());
        final int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 540, LayoutUtils.getMetrics());
        if(getDialog() != null && getDialog().getWindow()!=null) {
            getDialog().getWindow().setLayout(width, height);
        }
        // Each result hides the error view and each failure shows it, so retry is offered only
        // after the latest load failed.
        mPagerPromise.subscribeRecurring(new Promise.UICallback<VodFilterResult>(this) {
            @Override
            protected void onArrival(VodFilterResult data) {
                errorView.setVisibility(View.INVISIBLE);
            }

            @Override
            protected void onError(Exception exception) {
                errorView.setVisibility(View.VISIBLE);
            }
        });
        // The adapter's own callback, wrapped through Promise.Fragile.from with this fragment,
        // receives the same pager results.
        mPagerPromise.subscribeRecurring(mAdapter.getCallback(Promise.Fragile.from(this)));
    }

    @Override
    public void onStop() {
        // Paired with onStart, which subscribes again on every start.
        mPagerPromise.unsubscribe(this);
        super.onStop();
    }
}
