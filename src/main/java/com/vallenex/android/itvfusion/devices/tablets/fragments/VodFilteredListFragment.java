/*
 * Shows a grid of VOD assets for the current parent object, fed by a lazily built PagerPromise
 * that pages either a category stripe or a filtered list built from the applied filters. Most
 * triggers end in reloadResources: resume, retry, clear-all, chip clicks, parental-lock changes
 * and refresh. It shows the progress dialog when the pager starts a refresh. Each result or
 * failure reaches the recurring callback subscribed in onViewCreated. That callback dismisses the
 * dialog, rebuilds the applied-filter chips and either fills the adapter or shows an error. The
 * appliedFilters list is final and only changed in place, so the page factory and the filters
 * dialog receive that same list object.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodFilteredListAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.interfaces.OnFilterClickListener;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.ItemOffsetDecoration;
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

/**
 * The Vod view that presents filtered vod assets.
 * A button opens a {@link VodFiltersFragment} to choose filters, and the filtered vod results
 * are shown by a {@link VodFilteredListAdapter} managed by a {@link RecyclerView} widget
 * whose GridLayoutManager places 7 items per line.
 */
public class VodFilteredListFragment extends ItvFragment implements OnFilterClickListener {
    public static final String TAG = "VodFilteredListFragment";

    /**
     * Columns of the grid: 20 results fill rows of 7, 7 and 6.
     */
    private static final int COLUMN_SPAN = 7;

    /**
     * Filters in effect for the next load. onCreate seeds it with the stripe's category filter
     * when forStripe returns one. Clear-all empties it, and chip clicks remove single items.
     */
    private final ArrayList<VodFilterItem> appliedFilters = new ArrayList<>();
    /**
     * Shows filtered vod assets
     */
    private RecyclerView filteredVodContentRecyclerView;
    /**
     * Created in initRecyclerViews, so it is null until getContentView has run; onArrival checks
     * for that.
     */
    private VodFilteredListAdapter mContentAdapter;
    private VodFiltersFragment vodFiltersDialogFragment;
    private HorizontalScrollView appliedFiltersView;
    private TextView clearFiltersTv;
    private TextView errorTextView;
    private Button retryBtn;
    /**
     * Shown by reloadResources only when a refresh starts. It is dismissed on arrival, on error
     * and in onDestroyView.
     */
    private ProgressDialog progressDialogUpdatingFilters;
    /**
     * Lazily created; read it through getPagerPromise so it is never used while still null.
     */
    private PagerPromise<VodFilterResult> pagerPromise;
    private Button showFiltersButton;
    private Drawable showFiltersBtnNoActiveFiltersDrawable;
    private Drawable showFiltersBtnHasActiveFiltersDrawable;
    private int showFiltersBtnHasActiveFiltersTextColor;
    private int showFiltersBtnNoActiveFiltersTextColor;
    /**
     * Wired only for filter stripes. The list is emptied before the reload, and the chip row is
     * rebuilt when the result arrives.
     */
    private final View.OnClickListener clearFiltersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            appliedFilters.clear();
            reloadResources();
        }
    };
    /**
     * Passes each presented position to the pager through itemHit; the item and count arguments
     * are not used.
     */
    private final RecyclerAdapter.OnDataPresentedListener scrollListener =
            new RecyclerAdapter.OnDataPresentedListener() {
                @Override
                public void onDataPresented(ItvParentObject item, int position, int count) {
                    // Notify the pager which item is being displayed
                    getPagerPromise().itemHit(position);
                }
            };
    /**
     * Handles every pager result and failure. Both paths call finished(), which closes the
     * progress dialog and rebuilds the chip row.
     */
    private final Promise.Callback<VodFilterResult> callback = new Promise.UICallback<VodFilterResult>(this) {
        @Override
        protected void onArrival(VodFilterResult data) {
            ItvLog.d(TAG, "onArrival()");
            finished();
            final int filterSize = appliedFilters.size();
            // Filter controls are hidden only when nothing is applied and the result offers no
            // available filters. With 0 applied and 0 available they become INVISIBLE. With 1
            // applied and 0 available they stay VISIBLE, so the applied filter can still be
            // cleared.
            final boolean hasFilters = (filterSize > 0);
            changeFiltersBtnState(hasFilters);
            if (!hasFilters && data.getVodAvailableFilters().size() <= 0) {
                setFiltersVisibility(View.INVISIBLE);
            } else {
                setFiltersVisibility(View.VISIBLE);
            }
            List<CommonInfo> filteredVodList = data.getFilteredVodList();
            // A successful load hides retry, which onError showed.
            retryBtn.setVisibility(View.INVISIBLE);

            if (mContentAdapter != null) {
                mContentAdapter.replaceAll(filteredVodList);
            }
            // The same text view serves both the empty-result message and the server-error
            // message.
            if (filteredVodList.isEmpty()) {
                errorTextView.setText(R.string.vod_filter_empty_text);
                errorTextView.setVisibility(View.VISIBLE);
            } else {
                errorTextView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onError(Exception exception) {
            ItvLog.d(TAG, "onError()");
            finished();
            // On failure the filter controls are hidden and only retry is offered. Retry then
            // reloads with the filters that were applied.
            setFiltersVisibility(View.INVISIBLE);
            retryBtn.setVisibility(View.VISIBLE);
            errorTextView.setText(R.string.critical_server_error);
            errorTextView.setVisibility(View.VISIBLE);
            mContentAdapter.resetPresentedItemsCounter();
        }

        // Shared by both paths. The chip row is regenerated from appliedFilters with this fragment
        // as the listener, so a chip click comes back to onFilterClicked.
        private void finished() {
            progressDialogUpdatingFilters.dismiss();
            AppUtils.generateFilterView(appliedFiltersView, VodFilteredListFragment.this, appliedFilters, Long.MIN_VALUE);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any view exists, so the very first load already includes the category
        // filter.
        VodFilterItem categoryFilter = VodFilterItem.forStripe(parentObject);
        if (categoryFilter != null) {
            appliedFilters.add(categoryFilter);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final FragmentLayout fragmentView = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
        fragmentView.setBackgroundColor(brandingDataManager.getBackground());
        fragmentView.findViewById(R.id.fragment_controller).setVisibility(View.GONE);
        // Drawables and text colors for both button states are loaded once here;
        // changeFiltersBtnState only picks between them.
        showFiltersBtnHasActiveFiltersDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.vod_filter_btn_with_active_filters_shape, null);
        showFiltersBtnNoActiveFiltersDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.vod_filter_btn_without_active_filters_shape, null);
        showFiltersBtnHasActiveFiltersTextColor = ResourcesCompat.getColor(getResources(), R.color.filter_btn_active_filters_text_color, null);
        showFiltersBtnNoActiveFiltersTextColor = ResourcesCompat.getColor(getResources(), R.color.filter_btn_no_active_filters_text_color, null);
        // Must exist before onResume, because reloadResources and the callback both use it without
        // a null check.
        progressDialogUpdatingFilters = AppUtils.getFiltersProgressDialog(getActivity());
        presentView(fragmentView);
        return fragmentView;
    }

    @Override
    protected View getContentView(ViewGroup container) throws InstantiationException {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.vod_filters_content_tablet, container, false);

        appliedFiltersView = contentView.findViewById(R.id.vod_filters_applied_filters_rv);
        filteredVodContentRecyclerView = contentView.findViewById(R.id.vod_filters_content_recycler_view);
        clearFiltersTv = contentView.findViewById(R.id.vod_filter_content_clear_all_filters);
        showFiltersButton = contentView.findViewById(R.id.vod_filters_btn);

        // Only filter stripes get the filter button and clear-all; every other parent has both set
        // to GONE, a rule setFiltersVisibility applies again later.
        if (parentObject instanceof VodStorefrontManager.VodStorefrontFilterStripe) {
            clearFiltersTv.setOnClickListener(clearFiltersClickListener);

            showFiltersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new dialog is built on each click, handed the same pager and the same
                    // appliedFilters list.
                    vodFiltersDialogFragment =
                            VodFiltersFragment.newInstance(getContext(), getPagerPromise(),
                                    appliedFilters);
                    vodFiltersDialogFragment.show(getFragmentManager(), VodFiltersFragment.TAG);
                }
            });
        } else {
            showFiltersButton.setVisibility(View.GONE);
            clearFiltersTv.setVisibility(View.GONE);
        }
        View retryLayout = contentView.findViewById(R.id.filters_error_view);
        // The error container is visible, but its retry button stays hidden until onError shows
        // it.
        retryLayout.setVisibility(View.VISIBLE);
        retryBtn = retryLayout.findViewById(R.id.vod_filter_retry_btn);
        retryBtn.setVisibility((View.INVISIBLE));
        retryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reloadResources();
            }
        });

        errorTextView = contentView.findViewById(R.id.vod_filter_message_content);
        errorTextView.setVisibility(View.INVISIBLE);
        // Needs filteredVodContentRecyclerView, which is assigned above.
        initRecyclerViews();
        return contentView;
    }

    private void initRecyclerViews() {
        // Whether items show a progress bar depends on the parent object and is passed to the
        // adapter.
        final boolean hasProgressBar = VodStorefrontManager.isShowProgressBar(parentObject);

        mContentAdapter = new VodFilteredListAdapter(getContext(), hopes, hasProgressBar);
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), COLUMN_SPAN);
        filteredVodContentRecyclerView.setLayoutManager(layoutManager);
        final ItemOffsetDecoration itemDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.vod_item_padding);
        filteredVodContentRecyclerView.addItemDecoration(itemDecoration);

        mContentAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The clicked view's tag is cast to CommonInfo and forwarded. If the fragment is
                // detached, the exception is swallowed and the click does nothing.
                try {
                    getMainActivity().onAssetClick((CommonInfo) view.getTag(), view);
                } catch (FragmentDetachedException e) {
                }
            }
        });
        filteredVodContentRecyclerView.setAdapter(mContentAdapter);
        mContentAdapter.setOnDataPresentedListener(scrollListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Filter controls and the button state are set from the current list first; the result of
        // the reload may hide them again.
        setFiltersVisibility(View.VISIBLE);
        changeFiltersBtnState(appliedFilters.size() > 0);
        reloadResources();
    }

    @Override
    public void onDestroyView() {
        // Dismissed before the view goes away so the dialog is not left showing.
        progressDialogUpdatingFilters.dismiss();
        super.onDestroyView();
    }


    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD;
    }

    @Override
    protected View getTitleView(ViewGroup container) {
        return null;
    }

    @Override
    protected boolean isSearchSupported() {
        return false;
    }

    @Override
    public Bundle saveSettings() {
        // Nothing is saved, and restoreState ignores its bundle, so filters are rebuilt from the
        // parent object each time.
        return null;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
    }

    @Override
    public boolean wantsFullscreenPlayback() {
        return true;
    }


    @Override
    public void refresh() {
        // Skipped before a view exists, because reloadResources relies on the progress dialog
        // created in onCreateView.
        if (getView() != null) {
            reloadResources();
        }
    }

    private void reloadResources() {
        // When checkRefresh returns false, no dialog is shown.
        if (getPagerPromise().checkRefresh()) {
            ItvLog.d(TAG, "reloadResources()");
            progressDialogUpdatingFilters.show();
        }
    }

    /**
     * Change filter button state between activated and de-activated based on the argument
     *
     * @param hasActiveFilters: True if filter button should be activated, false otherwise.
     */
    private void changeFiltersBtnState(boolean hasActiveFilters) {
        // Padding is read first because setting a background drawable can replace the view's
        // padding with the drawable's own; it is restored at the end.
        final int paddingBottom = showFiltersButton.getPaddingBottom();
        final int paddingTop = showFiltersButton.getPaddingTop();
        final int paddingRight = showFiltersButton.getPaddingRight();
        final int paddingLeft = showFiltersButton.getPaddingLeft();
        ViewCompat.setBackground(showFiltersButton, (hasActiveFilters) ? showFiltersBtnHasActiveFiltersDrawable : showFiltersBtnNoActiveFiltersDrawable);
        showFiltersButton.setTextColor((hasActiveFilters) ? showFiltersBtnHasActiveFiltersTextColor : showFiltersBtnNoActiveFiltersTextColor);
        // Only a left icon is set; the other three positions are cleared with 0.
        showFiltersButton.setCompoundDrawablesWithIntrinsicBounds(
                (hasActiveFilters) ? R.drawable.filters_btn_active_filters_icon : R.drawable.filters_btn_no_active_filters_icon,
                0, 0, 0);
        showFiltersButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }

    @Override
    public void notifyParentalLockChanged() {
        reloadResources();
    }

    @Override
    public void onFilterClicked(VodFilterItem item) {
        // remove uses equals and drops the first match; if the item is absent, the list is
        // unchanged but the reload still runs. Chips and the button update immediately, before the
        // server replies.
        appliedFilters.remove(item);
        AppUtils.generateFilterView(appliedFiltersView, this, appliedFilters, Long.MIN_VALUE);
        changeFiltersBtnState(appliedFilters.size() > 0);
        reloadResources();
    }

    /**
     * Lazily creates the {@link PagerPromise}, paging either a category stripe or
     * the filtered vod list for the applied filters.
     *
     * @return the {@link PagerPromise} of {@link VodFilterResult}
     */
    private PagerPromise<VodFilterResult> getPagerPromise() {
        // The factory is chosen once, at first call. A category stripe pages its own content; any
        // other parent pages filtered results from appliedFilters. Later changes to parentObject
        // do not replace the pager.
        if (pagerPromise == null) {
            final ItvSession itvSession = ItvSession.getInstance();
            final PagerPromise.PageFactory pageFactory =
                    parentObject instanceof VodStorefrontManager.VodStorefrontCategoryStripe ? new PagerPromise.CategoryGOPPageFactory(itvSession, ((ItvParentObject) parentObject))
                            : new PagerPromise.VodFilterPageFactory(itvSession, getParentObject(), appliedFilters);
            pagerPromise = new PagerPromise<>(itvSession, pageFactory);
        }
        return pagerPromise;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Setup async callback for the filtered results
        hope(getPagerPromise()).subscribeRecurring(callback);

    }

    /**
     * Set the visibility of filter button based on the argument
     *
     * @param visibility visibility of the filter button; forced to GONE when the stripe is not filterable
     */
    private void setFiltersVisibility(int visibility) {

        // Filter stripe: clear-all is visible only with at least one applied filter. Any other
        // parent: both controls are GONE whatever is passed, so setFiltersVisibility(VISIBLE) on a
        // category stripe still yields GONE.
        if (parentObject instanceof VodStorefrontManager.VodStorefrontFilterStripe) {
            clearFiltersTv.setVisibility(appliedFilters.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        } else {
            visibility = View.GONE;
            clearFiltersTv.setVisibility(View.GONE);
        }

        showFiltersButton.setVisibility(visibility);
    }
}
