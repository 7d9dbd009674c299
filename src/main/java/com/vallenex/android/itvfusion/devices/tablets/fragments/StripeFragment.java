/*
 * Shows a vertical list of category stripes, each stripe paging its own items through its
 * category's paging promise. When the adapter reports that a stripe's data was presented, the
 * fragment subscribes to that promise, keeps a running result count for the title and arms a
 * per-category refresh runnable posted on the root view. Those runnables are kept in one list so
 * pausing or fullscreen playback can remove them all, while resuming or leaving playback calls
 * refresh again. The adapter is dropped when the view is destroyed and rebuilt later with the same
 * position map.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StripeFragment extends ItvFragment {

    private static final String TAG = "StripeFragment";
    /**
     * Added to a computed refresh delay so the runnable fires just after the interval has ended,
     * not exactly on it.
     */
    private static final long ONE_SECOND = TimeUnit.SECONDS.toMillis(1);
    protected StripeAdapter adapter;
    protected int providerTextColor = Color.WHITE;
    protected int titleTextColor = Color.WHITE;
    protected ItvFragmentType fragmentType;

    private TextView titleView;
    /**
     * Holds one runnable per category, reused by getRunnable, so removeCallbacks can match an
     * earlier post and cancelLoadCategories can reach every one.
     */
    private final List<RefreshRunnable> refreshSchedule = new ArrayList<>();

    /**
     * -1 means no page has arrived since the last refresh; the first arrival replaces it and later
     * arrivals add to it.
     */
    protected int resultsCount = -1;
    /**
     * <b>index : key</b> and <b>value : position</b> for each category,
     * handed to the {@link #adapter} which saves positions into it.
     */
    private final SparseIntArray stripePositionList = new SparseIntArray();

    /**
     * Fired by the adapter for a presented stripe; its offset becomes the position argument of
     * subscribe.
     */
    private RecyclerAdapter.OnDataPresentedListener onDataPresentedListener = new RecyclerAdapter.OnDataPresentedListener() {
        @Override
        public void onDataPresented(final ItvParentObject category, int offset, int count) {
            subscribe(category, offset);
        }
    };

    /**
     * Attached only for VOD_STOREFRONT fragments; a detached fragment makes the tap do nothing.
     */
    private StripeAdapter.OnSeeAllClickListener seeAllClickListener = new StripeAdapter.OnSeeAllClickListener() {
        @Override
        public void onSeeAll(CommonInfo commonInfo) {
            try {
                getMainActivity().onAssetClick(commonInfo, null);
            } catch (FragmentDetachedException ignore) {
            }
        }
    };

    @NonNull
    public static StripeFragment newInstance(@NonNull ItvFragmentType fragmentType, List<ItvParentObject> categories) {
        // The type is kept in a field that getType returns and that setUpAdapter checks.
        final StripeFragment fragment = newListInstance(StripeFragment.class, categories);
        fragment.fragmentType = fragmentType;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final FragmentLayout layout = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
        layout.setBackgroundColor(brandingDataManager.getBackground());
        // wantsFullscreenPlayback returns true here, so the size controller stays hidden unless a
        // subclass overrides it.
        if (wantsFullscreenPlayback()) {
            layout.findViewById(R.id.fragment_controller).setVisibility(View.GONE);
        } else {
            final ImageView sizeController = (ImageView) layout.findViewById(R.id.vod_size_controller);
            sizeController.setOnClickListener(sizeChangeListener);
            try {
                sizeController.setImageResource(isFullscreen() ? R.drawable.btn_fullscreen_dn : R.drawable.btn_fullscreen_up);
            } catch (FragmentDetachedException ignore) {
                // not a big deal really
            }
        }
        // These fields must be set before the title view and adapter are built, since both read
        // them.
        providerTextColor = brandingDataManager.getTitleTextColor();
        titleTextColor = brandingDataManager.getNonSelectedTabTextColor();
        presentView(layout);
        return layout;
    }

    @Override
    protected View getContentView(ViewGroup container) throws InstantiationException {
        // An empty placeholder is shown when not ready; refresh later rebuilds the content if the
        // gallery list is missing.
        if (!isReadyForEntrance()) {
            return new View(getActivity());
        }

        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.vod_storefront, container, false);
        RecyclerView galleryList = contentView.findViewById(R.id.vod_expanded_galleries);
        galleryList.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        galleryList.setHasFixedSize(true);
        // Keeps up to five stripe rows off screen without rebinding them.
        galleryList.setItemViewCacheSize(5);
        setUpAdapter(galleryList);
        return contentView;
    }

    @Override
    public void refresh() {
        final View v = getView();
        if (v == null) {
            return;
        }

        // Resets the count so arrivals after this refresh start a fresh total.
        resultsCount = -1;
        if (adapter != null)
            adapter.refresh();

        // The content is still the placeholder, so it is presented again now.
        if (v.findViewById(R.id.vod_expanded_galleries) == null) {
            presentView(getView());
        }
    }

    @Override
    protected View getTitleView(ViewGroup parent) {
        // The default title is null, so no title view is made unless a subclass supplies one.
        final String title = getTitle();
        if (!TextUtils.isEmpty(title)) {
            titleView = AppUtils.makeTitleView(LayoutInflater.from(getActivity()), parent, titleTextColor);
            titleView.setText(title);
            return titleView;
        }
        return null;
    }

    private void subscribe(final ItvParentObject category, int position) {
        // Recurring subscription: every delivery, including later refreshes, runs finished; errors
        // count as an empty page.
        hope(category.getPagingPromise())
                .subscribeRecurring(new Promise.UICallback<List<CommonInfo>>(this) {
                    @Override
                    protected void onArrival(List<CommonInfo> result) {
                        finished(result);
                    }

                    @Override
                    protected void onError(Exception e) {
                        finished(new ArrayList<>());
                    }

                    private void finished(List<CommonInfo> result) {
                        // Each arrival re-arms the auto refresh for this category.
                        scheduleAutoRefresh(category);
                        dismissDialog();
                        // Example: count -1, first page of 10 gives 10, next page of 5 gives 15,
                        // and the title is rewritten each time. An empty first page moves -1 to 0
                        // and updates it; a later empty page leaves 0 and skips it.
                        int oldCount = resultsCount;
                        if (resultsCount == -1) {
                            resultsCount = result.size();
                        } else {
                            resultsCount += result.size();
                        }
                        if (oldCount != resultsCount && titleView != null) {
                            titleView.setText(getTitle());
                        }
                    }
                });
    }

    @Override
    public Bundle saveSettings() {
        // Drops every cached category result and saves nothing, so restoreState has nothing to
        // restore.
        forgetResult();
        return null;
    }

    @Override
    public void restoreState(Bundle state) {
    }

    @Override
    public ItvFragmentType getType() {
        return fragmentType;
    }

    private void setUpAdapter(RecyclerView recyclerView) {
        if (adapter == null) {
            // The shared position map lets a rebuilt adapter reuse positions saved by the previous
            // one.
            adapter = new StripeAdapter(getCategories(), getContext(), hopes, providerTextColor, onAssetItemClickListener, getNoResultsMsg(), stripePositionList);
            if (getType() == ItvFragmentType.VOD_STOREFRONT) {
                adapter.setOnSeeAllClickListener(seeAllClickListener);
            }
            adapter.setOnDataPresentedListener(onDataPresentedListener);
        }
        // Attaches only when the list has no adapter, so an attached one is not reset.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    public void onPause() {
        // Pending refreshes are removed while the view still exists, before the superclass pause.
        cancelLoadCategories();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        final RecyclerView recyclerView = getView().findViewById(R.id.vod_expanded_galleries);
        if (adapter != null) {
            // Positions are saved into the shared map before the adapter is released.
            adapter.savePositions(recyclerView);
            adapter = null;
        }
        titleView = null;
        super.onDestroyView();
    }

    /**
     * forces an update on the list.
     */
    protected void forceRefresh() {
        // A full forget makes refresh reload pages instead of reusing cached ones; the adapter
        // list is cleared and redrawn so old items vanish at once.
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

    @Override
    protected boolean isSearchSupported() {
        return false;
    }

    @Override
    public void onFullScreenPlaybackStarted() {
        super.onFullScreenPlaybackStarted();
        cancelLoadCategories();
    }

    @Override
    public void onFullScreenPlaybackStopped() {
        super.onFullScreenPlaybackStopped();
        refresh();
    }

    //** getters **//

    protected List<ItvParentObject> getCategories() {
        // Raw cast: the parent list is treated as categories.
        return (List) getParentList();
    }

    @Override
    public boolean wantsFullscreenPlayback() {
        return true;
    }

    protected String getTitle() {
        return null;
    }

    protected boolean isReadyForEntrance() {
        return true;
    }

    protected @StringRes int getNoResultsMsg() {
        return R.string.stripe_message_no_content;
    }

    //** logic **//

    private final AdapterView.OnItemClickListener onAssetItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View clickedView, int position, long id) {
            // The clicked view's tag holds its asset; activation is visual feedback reset after
            // 200 ms, skipped if the fragment is detached.
            final CommonInfo itvObject = (CommonInfo) clickedView.getTag();
            clickedView.setActivated(true);
            try {
                getMainActivity().onAssetClick(itvObject, clickedView);
            } catch (FragmentDetachedException ignore) {
                // not a big deal really
                return;
            }

            clickedView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clickedView.setActivated(false);
                }
            }, 200);
        }
    };

    private final View.OnClickListener sizeChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };

    @SuppressWarnings("ConstantConditions")
    private void forgetResult() {
        for (ItvParentObject category : getCategories()) {
            //noinspection ConstantConditions
            category.getPagingPromise().forgetResult(Promise.Amnesia.FULL);
        }
    }

    void scheduleAutoRefresh(@NonNull ItvParentObject category) {
        // -1 disables auto refresh for the category.
        long timeout = category.getRefreshIntervalMillis();
        if (timeout == -1) {
            return;
        }

        final View mainView = getView();

        // No refresh is armed during fullscreen playback or without a view; leaving playback calls
        // refresh.
        if (isFullScreenPlayback || mainView == null) {
            return;
        }

        long timestamp = category.getPagingPromise().getResponseTimestamp();
        // Example: interval 60000, response 50000 ms ago gives max(0, 10000) + 1000 = 11000. A
        // response 70000 ms ago gives 0 + 1000. With no timestamp the raw interval is used.
        if (timestamp > 0) {
            // remaining time until the next refresh is due, plus a second
            timeout = Math.max(0, (timestamp + timeout - System.currentTimeMillis())) + ONE_SECOND;
        }

        final RefreshRunnable refreshRunnable = getRunnable(category);

        // Removing first leaves at most one pending post per category.
        mainView.removeCallbacks(refreshRunnable);
        mainView.postDelayed(refreshRunnable, timeout);
    }

    private void cancelLoadCategories() {
        final View mainView = getView();
        if (mainView == null) {
            return;
        }

        ItvLog.d(TAG, "cancelLoadCategories()");
        // Only removes posts; the runnables stay listed for reuse.
        for (RefreshRunnable r : refreshSchedule) {
            mainView.removeCallbacks(r);
        }
    }

    @NonNull
    private RefreshRunnable getRunnable(@NonNull ItvParentObject category) {
        for (RefreshRunnable runnable : refreshSchedule) {
            // Categories are matched by identity, not equality.
            if (runnable.subCategory == category) {
                return runnable;
            }
        }

        RefreshRunnable runnable = new RefreshRunnable(category);
        refreshSchedule.add(runnable);
        return runnable;
    }

    /**
     * Static and holding only the category, so a pending post keeps no fragment reference;
     * checkRefresh on the paging promise handles the refresh.
     */
    private static class RefreshRunnable implements Runnable {

        final ItvParentObject subCategory;

        RefreshRunnable(ItvParentObject category) {
            subCategory = category;
        }

        @Override
        @SuppressWarnings("ConstantConditions")
        public void run() {
            subCategory.getPagingPromise().checkRefresh();
        }
    }

}
