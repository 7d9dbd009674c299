/*
 * Shows a vertical list of stripes, one row per object from getParentList, through a StripeAdapter
 * that getContentView attaches to the gallery RecyclerView. Each time the adapter reports a stripe
 * as presented, the fragment subscribes to that stripe's paging promise and dismisses the progress
 * dialog when the result arrives or fails. Asset and see-all clicks are forwarded to the main
 * activity. forceRefresh and onDestroy drop every stripe's cached paging result. onDestroyView
 * hands the list to the adapter's savePositions and then discards the adapter, so the next view
 * builds a fresh one around the same position array.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.adapters.StripeAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class StripeFragment extends ItvFragment<ItvParentObject> {
    private static final String TAG = StripeFragment.class.getSimpleName();
    protected ProgressDialog progressDialog;
    protected StripeAdapter adapter;
    /**
     * Stays -1 until onCreateView reads the branding title colour before presentView; an adapter
     * built before that point would receive -1.
     */
    private int providerTextColor = -1;
    /**
     * Final, so it outlives the adapter that onDestroyView nulls; every StripeAdapter built by
     * setUpAdapter receives this same instance.
     */
    private final SparseIntArray stripePositionList = new SparseIntArray();

    /**
     * Fires for each presented stripe, and each call adds a new subscription; nothing here skips
     * stripes that were already subscribed.
     */
    private RecyclerAdapter.OnDataPresentedListener onDataPresentedListener = new RecyclerAdapter.OnDataPresentedListener() {
        @Override
        public void onDataPresented(ItvParentObject itvParentObject, int position, int totalCount) {
            subscribe(itvParentObject, position);
        }
    };

    /**
     * The see-all target goes to onAssetClick with a null view, so no clicked view is passed
     * along; a detached fragment drops the click.
     */
    private StripeAdapter.OnSeeAllClickListener seeAllClickListener = new StripeAdapter.OnSeeAllClickListener() {

        @Override
        public void onSeeAll(CommonInfo loadMoreController) {
            try {
                getMainActivity().onAssetClick(loadMoreController, null);
            } catch (FragmentDetachedException ignored) {
            }
        }
    };
    /**
     * The row's tag must hold the CommonInfo to open. The view is marked activated as a selection
     * highlight and cleared 200 ms later. If the fragment is detached, the method returns before
     * that reset is scheduled.
     */
    private final AdapterView.OnItemClickListener onAssetItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
            final CommonInfo asset = (CommonInfo) view.getTag();
            // select item
            view.setActivated(true);
            try {
                getMainActivity().onAssetClick(asset, view);
            } catch (FragmentDetachedException e) {
                return;
            }
            // and after some time
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setActivated(false);
                }
            }, 200);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FragmentLayout layout = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
        layout.setBackgroundColor(brandingDataManager.getBackground());
        // The controller area of the shared vod layout is hidden on this screen.
        final View fragmentController = layout.findViewById(com.vallenex.android.itvfusion.R.id.fragment_controller);
        fragmentController.setVisibility(View.GONE);
        providerTextColor = brandingDataManager.getTitleTextColor();
        presentView(layout);

        return layout;
    }

    @Override
    protected View getContentView(ViewGroup container) throws InstantiationException {
        // Subclasses that return false get an empty placeholder view; refresh later spots the
        // missing gallery id and calls presentView again.
        if (!isReadyForEntrance()) return new View(getActivity()); // no layout until then

        View view = LayoutInflater.from(getContext()).inflate(R.layout.vod_storefront, container, false);
        RecyclerView expandedView = (RecyclerView) view.findViewById(R.id.vod_expanded_galleries);
        expandedView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        expandedView.setHasFixedSize(true);
        // Keeps up to five off-screen stripe rows built, so scrolling back does not rebind them.
        expandedView.setItemViewCacheSize(5);
        setUpAdapter(expandedView);
        return view;
    }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public void restoreState(Bundle savedState) {

    }

    /**
     * Does nothing without a view. Otherwise it refreshes the adapter and, if the view is still
     * the placeholder from getContentView (no gallery id found), presents the full layout again.
     */
    @Override
    public void refresh() {
        View view = getView();
        if (view != null) {
            if (adapter != null) {
                adapter.refresh();
            }

            if (view.findViewById(R.id.vod_expanded_galleries) == null) {
                presentView(getView());
            }
        }
    }

    /**
     * FULL amnesia on each stripe's paging promise discards its stored result, so later
     * subscriptions do not get the old pages.
     */
    private void forgetResult() {
        for (ItvParentObject stripe : getParentList()) {
            stripe.getPagingPromise().forgetResult(Promise.Amnesia.FULL);
        }
    }

    /**
     * The order matters: cached results are forgotten first, then the adapter is emptied and
     * redrawn, and only then does refresh ask the adapter to reload.
     */
    protected void forceRefresh() {
        forgetResult();
        if (adapter != null) {
            adapter.clearAdapterList();
            adapter.notifyDataSetChanged();
        }
        refresh();
    }

    @Override
    public void notifyParentalLockChanged() {
        forceRefresh();
    }

    /**
     * Items and errors both end in dismissDialog. The items are not used here; the adapter
     * presents the stripe content itself.
     */
    private void subscribe(@NonNull final ItvParentObject itvParentObject, int position) {
        hope(hope(itvParentObject.getPagingPromise())).subscribe(new Promise.UICallback<List<CommonInfo>>(this) {
            @Override
            protected void onArrival(List<CommonInfo> items) {
                finished(items);
            }

            @Override
            protected void onError(Exception e) {
                finished(new ArrayList<>());
            }

            private void finished(List<CommonInfo> list) {
                dismissDialog();
            }
        });
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD_STOREFRONT;
    }

    /**
     * The adapter is built once and reused across calls until onDestroyView nulls it. The see-all
     * listener is set only when getType is VOD_STOREFRONT, which holds here unless a subclass
     * overrides getType.
     */
    private void setUpAdapter(RecyclerView expandedView) {

        if (adapter == null) {
            List<ItvParentObject> parentList = getParentList();
            adapter = new StripeAdapter(parentList, getContext(), hopes, providerTextColor, onAssetItemClickListener, getNoResultsMsg(), stripePositionList);

            if (getType() == ItvFragmentType.VOD_STOREFRONT) {
                adapter.setOnSeeAllClickListener(seeAllClickListener);
            }

            adapter.setOnDataPresentedListener(onDataPresentedListener);
        }
        // Skips setAdapter when the list already has one, so the list is not rebound to the same
        // adapter.
        if (expandedView.getAdapter() == null)
            expandedView.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        RecyclerView userFavorites = (RecyclerView) getView().findViewById(R.id.vod_expanded_galleries);
        // Positions are saved before the adapter is dropped; the shared position array survives
        // for the next adapter.
        if (adapter != null) {
            adapter.savePositions(userFavorites);
            adapter = null;
        }
        progressDialog = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        forgetResult();
        super.onDestroy();
    }

    /**
     * Clears the field only when a showing dialog was dismissed; a dialog that exists but is not
     * showing stays referenced.
     */
    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Hook for subclasses to change the empty-stripe message passed to the adapter.
     */
    @StringRes
    protected int getNoResultsMsg() {
        return com.vallenex.android.itvfusion.R.string.stripe_message_no_content;
    }

    /**
     * Hook for subclasses: returning false makes getContentView return a blank view until a later
     * refresh.
     */
    protected boolean isReadyForEntrance() {
        return true;
    }

    @Override
    protected View getTitleView(ViewGroup v) {
        return null;
    }
}
