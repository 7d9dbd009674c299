/*
 * Lists VOD filter groups, with a group of the applied filters placed first whenever any filter is
 * applied. Clicking a filter toggles it in the shared appliedFilters list and asks the pager to
 * refresh; the progress dialog is shown only when checkRefresh returns true. The callback from
 * getCallback rebuilds the groups on arrival, or clears them on error, and dismisses the dialog.
 * The adapter never subscribes that callback itself, so results arrive only where a caller
 * attaches it.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodFilterGroup;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.interfaces.OnFilterClickListener;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.views.FlowLayout;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class VodFilterGroupsAdapter extends RecyclerView.Adapter<VodFilterGroupsAdapter.VodFilterGroupVH>
        implements OnFilterClickListener {

    private final Context context;
    private final ArrayList<VodFilterGroup> vodFilterGroups = new ArrayList<>();
    private final ProgressDialog progressDialog;
    private final String APPLIED_FILTERS_GROUP_NAME;
    /**
     * The caller's list, held by reference: clicks and clear-all change it in place, so the caller
     * sees those changes too.
     */
    private final List<VodFilterItem> appliedFilters;
    private final PagerPromise<VodFilterResult> pagerPromise;

    /**
     * Created lazily on the first getCallback call. Later calls return the same instance and
     * ignore their fragile argument.
     */
    private Promise.UICallback<VodFilterResult> callback;

    public VodFilterGroupsAdapter(@NonNull Context context,
                                  @NonNull PagerPromise<VodFilterResult> pagerPromise,
                                  @NonNull List<VodFilterItem> appliedFilters) {
        this.context = context;
        progressDialog = AppUtils.getFiltersProgressDialog(context);
        APPLIED_FILTERS_GROUP_NAME = context.getResources().getString(R.string.applied_filters);
        this.pagerPromise = pagerPromise;
        this.appliedFilters = appliedFilters;
        // Stable ids come from each group's hashCode in getItemId.
        setHasStableIds(true);
    }

    @Override
    public VodFilterGroupVH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VodFilterGroupVH(LayoutInflater.from(context).inflate(R.layout.vod_filter_group_item, parent, false));
    }

    @Override
    public void onBindViewHolder(VodFilterGroupVH holder, int position) {
        VodFilterGroup item = vodFilterGroups.get(position);
        holder.presentItem(item);
    }

    @Override
    public int getItemCount() {
        return vodFilterGroups.size();
    }

    @Override
    public long getItemId(int position) {
        return vodFilterGroups.get(position).hashCode();
    }

    /**
     * The applied group gets id Long.MIN_VALUE, which presentItem uses to show the clear-all
     * button. For example, 2 applied filters and 3 available groups give 4 rows.
     */
    private void replaceAll(ArrayList<VodFilterGroup> items, List<VodFilterItem> appliedFilterItems) {
        vodFilterGroups.clear();
        if (appliedFilterItems.size() > 0) {
            vodFilterGroups.add(new VodFilterGroup(Long.MIN_VALUE, APPLIED_FILTERS_GROUP_NAME, appliedFilterItems));
        }
        vodFilterGroups.addAll(items);
    }

    public void reloadFilters() {
        // The dialog is shown only when checkRefresh returns true, because the callback is what
        // dismisses it.
        if (pagerPromise.checkRefresh()) {
            progressDialog.show();
        }
    }

    public Promise.Callback<VodFilterResult> getCallback(Promise.Fragile fragile) {
        if (callback == null) {
            callback = new Promise.UICallback<VodFilterResult>(fragile) {
                @Override
                protected void onArrival(VodFilterResult result) {
                    replaceAll(result.getVodAvailableFilters(), appliedFilters);
                    notifyDataSetChanged();
                    progressDialog.dismiss();
                }

                @Override
                protected void onError(Exception cause) {
                    // On error no rows are shown, not even the applied group, although
                    // appliedFilters itself is left unchanged.
                    replaceAll(new ArrayList<VodFilterGroup>(), new ArrayList<VodFilterItem>());
                    notifyDataSetChanged();
                    progressDialog.dismiss();
                }
            };
        }

        return callback;
    }

    private final View.OnClickListener clearAllFiltersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Empties the shared list before reloading, so the next result is built with no
            // applied group.
            appliedFilters.clear();
            reloadFilters();
        }
    };

    public void notifyOnParentalLockChanged() {
        reloadFilters();
    }

    @Override
    public void onFilterClicked(VodFilterItem filter) {
        // Toggles membership, so equality of VodFilterItem decides whether a click adds or
        // removes.
        if (appliedFilters.contains(filter)) {
            appliedFilters.remove(filter);
        } else {
            appliedFilters.add(filter);
        }

        reloadFilters();
    }

    class VodFilterGroupVH extends RecyclerView.ViewHolder {
        private final TextView groupName;
        private final TextView clearAllFilters;
        private final FlowLayout filtersView;

        VodFilterGroupVH(View itemView) {
            super(itemView);

            groupName = itemView.findViewById(R.id.vod_filter_group_name);
            clearAllFilters = itemView.findViewById(R.id.vod_filter_group_clear_all);
            filtersView = itemView.findViewById(R.id.vod_filters_list);
        }

        void presentItem(VodFilterGroup item) {
            groupName.setText(item.getName());

            // Long.MIN_VALUE marks the applied-filters group built in replaceAll.
            if (item.getId() == Long.MIN_VALUE) {
                clearAllFilters.setVisibility(View.VISIBLE);
                clearAllFilters.setOnClickListener(clearAllFiltersClickListener);
            } else {
                clearAllFilters.setVisibility(View.GONE);
            }

            // Passes the adapter as the click listener, so taps on filter chips reach
            // onFilterClicked.
            AppUtils.generateFilterView(filtersView, VodFilterGroupsAdapter.this, item.getFilters(), item.getId());
        }
    }
}
