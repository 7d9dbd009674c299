/*
 * Shows a three-column grid of VOD assets fed by one lazily built pager promise, plus a floating
 * button that opens VodFiltersFragment. The pager is built from the parent object: category
 * stripes get a category page factory, and other parents get a filter page factory over
 * appliedFilters. The same pager and filter list are handed to the filters screen. onViewCreated
 * subscribes callback as a recurring listener. Each result replaces the grid content, stores the
 * available filter groups, adjusts the title and shows or hides the filter button, while an error
 * shows a retry button instead. onResume, refresh and retry call reloadResources, which shows the
 * progress dialog when the pager reports a refresh, and the callback dismisses it.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.ProgressDialog;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodFilterGroup;
import com.vallenex.android.backoffice.vod.VodFilterItem;
import com.vallenex.android.backoffice.vod.VodFilterResult;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.VodFilteredListAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.utils.ItemOffsetDecoration;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class VodFilteredListFragment extends ItvFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = VodFilteredListFragment.class.getSimpleName();
    /**
     * Number of columns in the asset grid.
     */
    private static final int GRID_SPAN_COUNT = 3;

    private TextView messageView;
    private Button retryBtn;
    private RecyclerView list;

    private PagerPromise<VodFilterResult> pagerPromise;

    /**
     * The same list object is passed to the filter page factory and to
     * VodFiltersFragment.newInstance. onCreate may seed it with the stripe's predefined filter.
     */
    private final ArrayList<VodFilterItem> appliedFilters = new ArrayList<>();
    /**
     * Whatever VodFilterItem.forStripe returns for the parent; null when it returns null.
     */
    private VodFilterItem predefinedFilterItem = null;
    private String predefinedTitle = null;
    /**
     * Replaced by each arriving result. Together with appliedFilters, it decides whether the
     * filter button is shown.
     */
    private List<VodFilterGroup> availableGroups = new ArrayList<>();

    private ProgressDialog progressDialogUpdatingFilters;
    private int fragmentAnimationDuration;
    private FloatingActionButton fabShowFilters;
    /**
     * Replaced on each arrival, and onItemClick indexes into it, so it must stay in step with what
     * the adapter was given.
     */
    private List<CommonInfo> filteredVodContent = new ArrayList<>();
    private VodFilteredListAdapter mAdapter;

    /**
     * Calls ItvFragment.refresh directly, not this class's override, then reloadResources, which
     * may show the progress dialog.
     */
    private final View.OnClickListener retryBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            VodFilteredListFragment.super.refresh();
            reloadResources();
        }
    };

    /**
     * Opens the filters screen with the shared pager and applied-filter list, titled with the
     * filters string; a detached fragment ignores the click.
     */
    private final View.OnClickListener fabShowFiltersClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                getMainActivity().presentNewFragment(VodFiltersFragment.newInstance(getContext(),
                        getPagerPromise(), appliedFilters).setActionBarTitle(getResources().getString(R.string.vod_filters_title)), TAG);
            } catch (FragmentDetachedException ignored) {
            }
        }
    };

    /**
     * Only the position is used: it is reported to the pager through itemHit as rows are
     * presented. The object and total count are ignored.
     */
    private final RecyclerAdapter.OnDataPresentedListener scrollListener = new RecyclerAdapter.OnDataPresentedListener() {

        @Override
        public void onDataPresented(ItvParentObject itvParentObject, int position, int totalCount) {
            getPagerPromise().itemHit(position);
        }
    };

    /**
     * Example: for a stripe that forStripe maps to a filter, that filter is pre-applied and its
     * name becomes the title. Otherwise a CommonInfo parent supplies its own title, and any other
     * parent leaves the title null.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        predefinedFilterItem = VodFilterItem.forStripe(parentObject);

        if (predefinedFilterItem != null) {
            appliedFilters.add(predefinedFilterItem);
            predefinedTitle = predefinedFilterItem.getName();
        } else if (parentObject instanceof CommonInfo) {
            predefinedTitle = ((CommonInfo) parentObject).getTitle();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view built by super is discarded; this method inflates and returns its own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        fragmentAnimationDuration = getResources().getInteger(R.integer.fragment_transaction_animation_duration);
        // A new dialog is created for each view; onDestroyView dismisses it.
        progressDialogUpdatingFilters = AppUtils.getFiltersProgressDialog(getActivity());

        FragmentLayout layout = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
        layout.setBackgroundColor(brandingDataManager.getBackground());

        presentView(layout);
        return layout;
    }

    @Override
    public void onDestroyView() {
        // Relies on onCreateView having run, since the dialog is created there.
        progressDialogUpdatingFilters.dismiss();
        super.onDestroyView();
    }

    @Override
    protected View getContentView(ViewGroup container) throws InstantiationException {
        LayoutInflater lif = LayoutInflater.from(getActivity());
        View view = lif.inflate(R.layout.vod_filters_content_phone, container, false);
        list = (RecyclerView) view.findViewById(R.id.vod_filters_content_recycler_view);
        View errorView = view.findViewById(R.id.error_view);
        // The error container is shown at once, but its message and retry button start invisible
        // until the callback decides what to show.
        errorView.setVisibility(View.VISIBLE);
        messageView = (TextView) view.findViewById(R.id.vod_filter_message_content);
        retryBtn = (Button) view.findViewById(R.id.vod_filter_retry_btn);
        retryBtn.setVisibility(View.INVISIBLE);
        messageView.setVisibility(View.INVISIBLE);
        retryBtn.setOnClickListener(retryBtnClickListener);
        // The filter button is looked up only for filter stripes; for any other parent,
        // fabShowFilters stays null, which is why every use checks it.
        if (parentObject instanceof VodStorefrontManager.VodStorefrontFilterStripe) {
            fabShowFilters = (FloatingActionButton) view.findViewById(R.id.vod_filters_fab);
            fabShowFilters.setOnClickListener(fabShowFiltersClickListener);
        }
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), GRID_SPAN_COUNT);
        list.setLayoutManager(layoutManager);
        ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.vod_item_padding);
        list.addItemDecoration(itemOffsetDecoration);
        // Progress display in the adapter is enabled only for CommonInfo parents that
        // VodStorefrontManager flags; otherwise it is false.
        boolean needShowProgressFlag = parentObject instanceof CommonInfo ? VodStorefrontManager.isShowProgressBar((CommonInfo) parentObject) : false;
        mAdapter = new VodFilteredListAdapter(getActivity(), hopes, needShowProgressFlag);
        mAdapter.setOnDataPresentedListener(scrollListener);
        mAdapter.setOnItemClickListener(this);
        list.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadResources();
        setActionBarTitle();
        showFabWithDelayIfFiltersAvailable();
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD;
    }

    /**
     * The position i indexes filteredVodContent directly, so it assumes the adapter's rows match
     * that list one to one.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        CommonInfo asset = filteredVodContent.get(i);
        try {
            getMainActivity().onAssetClick(asset, view);
        } catch (FragmentDetachedException ignored) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hidden on pause; onResume shows it again after a delay if filters exist.
        if (fabShowFilters != null)
            fabShowFilters.hide();
    }

    /**
     * Without a view, nothing is updated.
     */
    @Override
    public void refresh() {
        if (getView() != null) {
            setActionBarTitle();
            reloadResources();
        }
    }

    /**
     * The progress dialog is shown only when checkRefresh returns true; the callback's finished
     * dismisses it on arrival or error.
     */
    private void reloadResources() {
        if (getPagerPromise().checkRefresh()) {
            ItvLog.d(TAG, "reloadResources()");
            progressDialogUpdatingFilters.show();
        }
    }

    /**
     * If the fragment is detached, the stack trace is printed and the title is left as it was.
     */
    private void setActionBarTitle() {
        ActionBar actionBar = null;
        try {
            actionBar = getMainActivity().getSupportActionBar();
        } catch (FragmentDetachedException e) {
            e.printStackTrace();
        }
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(isHomeEnabled());
            actionBar.setDisplayHomeAsUpEnabled(isHomeEnabled());
            actionBar.setTitle(predefinedTitle);
        }
    }

    /**
     * Example: with no groups from the last result and no applied filters, the button is not
     * scheduled. The delay equals the fragment transition duration.
     */
    private void showFabWithDelayIfFiltersAvailable() {
        final boolean filtersAreAvailable = !availableGroups.isEmpty() || !appliedFilters.isEmpty();

        if (filtersAreAvailable && fabShowFilters != null) {
            fabShowFilters.postDelayed(showFabFilters, fragmentAnimationDuration);
        }
    }

    /**
     * The tint shows whether any filter is applied: the active colour for one or more, and the
     * no-filters colour for none.
     */
    private final Runnable showFabFilters = new Runnable() {
        @Override
        public void run() {
            if (appliedFilters.size() > 0) {
                fabShowFilters.setBackgroundTintList(ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.filter_btn_active_filters_background, null)));
            } else {
                fabShowFilters.setBackgroundTintList(ColorStateList.valueOf(ResourcesCompat.getColor(getResources(), R.color.filter_btn_no_active_filters_background, null)));
            }
            fabShowFilters.show();
        }
    };

    /**
     * Built once, on first call. It chooses the category factory for category stripes, and
     * otherwise a filter factory that reads appliedFilters. Later calls return the same instance
     * even if the parent or filters change.
     */
    private PagerPromise<VodFilterResult> getPagerPromise() {
        if (pagerPromise == null) {
            final ItvSession itvSession = ItvSession.getInstance();
            final PagerPromise.PageFactory pageFactory;
            if (parentObject instanceof VodStorefrontManager.VodStorefrontCategoryStripe) {
                // category stripes page through their own factory
                pageFactory = new PagerPromise.CategoryGOPPageFactory(itvSession, ((ItvParentObject) parentObject));
            } else {
                pageFactory = new PagerPromise.VodFilterPageFactory(itvSession, (CommonInfo) getParentObject(), appliedFilters);
            }
            pagerPromise = new PagerPromise<>(itvSession, pageFactory);
        }
        return pagerPromise;
    }

    /**
     * A UI callback tied to this fragment; it is registered as a recurring subscriber, so it runs
     * for every result or error the pager delivers.
     */
    private final Promise.Callback<VodFilterResult> callback = new Promise.UICallback<VodFilterResult>(this) {
        @Override
        protected void onArrival(VodFilterResult result) {
            ItvLog.d(TAG, "onArrival()");
            finished();
            availableGroups = result.getVodAvailableFilters();
            retryBtn.setVisibility(View.INVISIBLE);
            // Example: when the stripe's predefined filter has been removed from appliedFilters,
            // the title switches to the all-titles string.
            if (predefinedFilterItem != null && !appliedFilters.contains(predefinedFilterItem)) {
                predefinedTitle = getString(R.string.filters_all_titles);
            }
            showFabWithDelayIfFiltersAvailable();
            filteredVodContent = result.getFilteredVodList();
            if (mAdapter != null)
                mAdapter.replaceAll(filteredVodContent);
            // An empty result hides the grid and shows the empty-content message in its place.
            if (filteredVodContent.isEmpty()) {
                list.setVisibility(View.INVISIBLE);
                messageView.setText(R.string.vod_filter_empty_text);
                messageView.setVisibility(View.VISIBLE);
            } else {
                list.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onError(Exception e) {
            ItvLog.d(TAG, "onError()");
            finished();
            messageView.setText(R.string.critical_server_error);
            retryBtn.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.VISIBLE);
            // An error hides the filters button, cancelling any delayed show still pending.
            if (fabShowFilters != null) {
                fabShowFilters.setVisibility(View.INVISIBLE);
                fabShowFilters.removeCallbacks(showFabFilters);
            }
            list.setVisibility(View.INVISIBLE);
            mAdapter.notifyDataSetChanged();
        }

        private void finished() {
            progressDialogUpdatingFilters.dismiss();
        }
    };

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered when the view exists, so the callback's view fields are already set by
        // getContentView.
        hope(getPagerPromise()).subscribeRecurring(callback);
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
