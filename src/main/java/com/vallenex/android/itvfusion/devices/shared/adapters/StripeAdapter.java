/*
 * An adapter for a vertical list in which each row is a titled horizontal stripe showing the items
 * of one parent category. Each row gets its own child adapter, created lazily and cached by row
 * position. On bind, a row subscribes to its category's paging promise and switches between a
 * delayed loading indicator, the item list and a no-results message. Each stripe's horizontal
 * scroll offset is written to a shared SparseIntArray on recycle or through savePositions, and is
 * restored on the next bind. Bind and refresh call the data listener without a null check, so
 * setOnDataPresentedListener has to be called before either runs.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.vod.VodStorefrontManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class StripeAdapter extends RecyclerView.Adapter<StripeAdapter.ViewHolder> {

    private static final String TAG = "StripeAdapter";

    /**
     * Read-only view of the entries passed in. Its indices are the keys used by stripeAdapterList
     * and stripePositionList.
     */
    private final List<ItvParentObject> categories;
    private final Promise.Holder hopes;
    private final String noResultsString;
    /**
     * Maps a row position to the first fully visible item index inside that stripe. The caller
     * supplies it, and clearAdapterList empties it.
     */
    private final SparseIntArray stripePositionList;
    private RecyclerAdapter.OnDataPresentedListener mDataListener;
    private OnSeeAllClickListener mSeeAllClickListener;

    /**
     * Child adapters keyed by row position. Once a row has an adapter, every rebind of that
     * position reuses it, so its loaded items survive view recycling.
     */
    private SparseArray<RecyclerAdapter<CommonInfo>> stripeAdapterList = new SparseArray<>();
    /**
     * Given only to StripeItemAdapter instances. It reports each presented item index to the
     * category's paging promise through itemHit.
     */
    private RecyclerAdapter.OnDataPresentedListener onDataPresentedListener = new RecyclerAdapter.OnDataPresentedListener()
    {
        @Override
        public void onDataPresented(ItvParentObject parentObject, int position, int dataSize)
        {
            PagerPromise<List<CommonInfo>> promise = parentObject.getPagingPromise();
            promise.itemHit(position);
        }
    };

    private AdapterView.OnItemClickListener onAssetItemClickListener;

    private int providerTextColor;
    private Context context;

    /**
     * The no-results text is resolved once here and handed to every holder. Stable ids rely on
     * getItemId below.
     */
    public StripeAdapter(List<ItvParentObject> initialEntries, Context context, Promise.Holder hopes, int providerTextColor, AdapterView.OnItemClickListener adapterView, @StringRes int noResultsId, SparseIntArray stripePositionList) {
        this.categories = Collections.unmodifiableList(initialEntries);

        this.context = context;
        this.hopes = hopes;
        this.providerTextColor = providerTextColor;
        this.onAssetItemClickListener = adapterView;
        this.noResultsString = context.getString(noResultsId);
        this.stripePositionList = stripePositionList;
        setHasStableIds(true);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // The view type is the layout resource id itself, so it is inflated directly.
        View contentView = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return new ViewHolder(contentView, hopes, noResultsString, providerTextColor);
    }

    @Override
    public int getItemViewType(int position) {
        // Categories flagged by isShowProgressBar get the continue-watching layout; all other
        // categories get the single stripe layout.
        if (VodStorefrontManager.isShowProgressBar(categories.get(position))) {
            return R.layout.vod_storefront_continue_watching_view;
        } else {
            return R.layout.vod_storefront_single_view;
        }

    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ItvParentObject subCategory = categories.get(position);

        // See-all clicks are wired only when a listener is set. The holder's arrival callback
        // shows the see-all views only if showAll has a click listener.
        if (mSeeAllClickListener != null) {
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    StripeAdapter.this.mSeeAllClickListener.onSeeAll(subCategory);
                }
            };

            holder.showAll.setOnClickListener(listener);
            holder.showAllIcon.setOnClickListener(listener);

        }

        // A missing entry means this position has never been bound, or the cache was cleared.
        RecyclerAdapter<CommonInfo> adapterForStripe = stripeAdapterList.get(position);
        boolean empty = adapterForStripe == null;
        if (empty) {
            adapterForStripe = makeAdapter(subCategory);
            stripeAdapterList.put(position, adapterForStripe);
        }
        // A missing saved offset defaults to 0, which syncScrollPosition treats as "do not
        // scroll".
        holder.bind(subCategory, adapterForStripe, position, stripePositionList.get(position, 0));
        mDataListener.onDataPresented(subCategory, position, categories.size());
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        // The offset is saved before unbind. If the holder has no adapter position, it is stored
        // under RecyclerView.NO_POSITION (-1).
        savePosition(holder.recyclerView, holder.getAdapterPosition());
        holder.unbind();
        super.onViewRecycled(holder);
    }

    private RecyclerAdapter<CommonInfo> makeAdapter(ItvParentObject subCategory) {
        RecyclerAdapter<CommonInfo> result;
        // Compared by reference with the app library root object.
        if (subCategory == AppLibraryItem.getRoot(context)) {
            result = new AppLibraryAdapter(context, R.layout.app_library_list_item, subCategory, hopes);
        } else {
            // Starts from an empty list; only this kind of adapter reports presented items to the
            // paging promise.
            result = new StripeItemAdapter(context, hopes, subCategory, new ArrayList<CommonInfo>());
            result.setOnDataPresentedListener(onDataPresentedListener);
        }
        result.setRootObject(subCategory);
        result.setOnItemClickListener(onAssetItemClickListener);
        return result;
    }


    private void savePosition(RecyclerView recyclerView, int position) {
        LinearLayoutManager layoutManager = ((LinearLayoutManager) recyclerView.getLayoutManager());

        // When no item is fully visible this stores -1, and syncScrollPosition later ignores it
        // because it is not positive.
        stripePositionList.put(position, layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    /**
     * Saves the offsets of stripes that currently have views on screen. Rows already recycled had
     * their offsets saved in onViewRecycled.
     */
    public void savePositions(RecyclerView myRecyclerView) {
        if (myRecyclerView == null) {
            return;
        }

        LinearLayoutManager currentLayoutManager = ((LinearLayoutManager) myRecyclerView.getLayoutManager());

        int firstVisibleItemPosition = currentLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItemPosition = currentLayoutManager.findLastVisibleItemPosition();
        // For example, with rows 2 to 4 visible, this saves three offsets under keys 2, 3 and 4. A
        // position without a holder is skipped.
        for (int i = firstVisibleItemPosition; i <= lastVisibleItemPosition; i++) {
            final ViewHolder viewHolder = (ViewHolder) myRecyclerView.findViewHolderForLayoutPosition(i);
            if (viewHolder != null) {
                final RecyclerView recyclerViewItem = viewHolder.recyclerView;

                savePosition(recyclerViewItem, i);
            }
        }

    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    public interface OnSeeAllClickListener {
        void onSeeAll(CommonInfo item);
    }

    /**
     * Re-checks only rows whose child adapter has been created, asking each paging promise to
     * checkRefresh and notifying the data listener again.
     */
    public void refresh() {
        int count = stripeAdapterList.size();

        for (int i = 0; i < count; i++) {
            int key = stripeAdapterList.keyAt(i);
            ItvParentObject myParentObject = categories.get(key);
            PagerPromise<List<CommonInfo>> pagingPromise = myParentObject.getPagingPromise();
            pagingPromise.checkRefresh();

            mDataListener.onDataPresented(myParentObject, key, categories.size());
        }


    }

    /**
     * Also serves as the Runnable posted on the loading view to show the indicator after a delay.
     */
    static class ViewHolder extends RecyclerView.ViewHolder implements Runnable {

        /**
         * 1000 ms.
         */
        private static final long LOADING_INDICATOR_DELAY = TimeUnit.SECONDS.toMillis(1);
        private final RecyclerView recyclerView;
        private final Promise.Holder hopes;
        final private View loading;
        private final Promise.Callback<List<CommonInfo>> visibilityCallback;
        private final TextView errorTextView;
        private final TextView showAll;
        private final ImageView showAllIcon;
        public TextView title;
        private Promise<List<CommonInfo>> visibilityPromise;
        /**
         * Pending restore target for this stripe. It is reset to 0 once a restore has been
         * attempted.
         */
        private int scrollPosition;

        private ViewHolder(final View view, final Promise.Holder hopes, final String noResultsString, @ColorInt int providerTextColor) {
            super(view);

            this.hopes = hopes;

            title = (TextView) view.findViewById(R.id.vod_expanded_single_gallery_title);
            title.setTextColor(providerTextColor);
            recyclerView = (RecyclerView) view.findViewById(R.id.vod_expanded_single_gallery_gallery);
            errorTextView = (TextView) view.findViewById(R.id.vod_expanded_single_gallery_no_results);
            errorTextView.setText(noResultsString);
            showAll = (TextView) view.findViewById(R.id.show_all);
            showAllIcon = (ImageView) view.findViewById(R.id.see_all_image);
            loading = view.findViewById(R.id.loading_indicator);


            LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(layoutManager);
            changeShowAllVisibility(View.GONE);

            // A single callback instance per holder, so unsubscribe removes exactly the one that
            // was subscribed.
            visibilityCallback = makeCallback();
        }

        private void changeShowAllVisibility(int visibility) {
            showAll.setVisibility(visibility);
            showAllIcon.setVisibility(visibility);
        }

        void bind(final ItvParentObject subCategory, RecyclerAdapter<CommonInfo> recyclerAdapter, int position, int scrollPosition) {
            this.scrollPosition = scrollPosition;
            PagerPromise<List<CommonInfo>> pagingPromise = subCategory.getPagingPromise();
            // Subscribing first also drops any previous promise and cancels a pending indicator.
            subscribe(pagingPromise);

            title.setText(subCategory.getTitle());
            // The adapter and tags are replaced only when the holder shows a different stripe,
            // which leaves an unchanged stripe's layout and scroll alone.
            if (recyclerView.getAdapter() != recyclerAdapter) {
                recyclerView.setTag(R.id.vod_subcategory, subCategory);
                recyclerView.setTag(R.id.index, position);
                recyclerView.setAdapter(recyclerAdapter);
            }

            syncScrollPosition(recyclerAdapter.getItemCount());

        }

        private void syncScrollPosition(int itemCount) {
            // Requires a positive target, at least one item, and an attached adapter.
            if (scrollPosition > 0 && itemCount > 0 && recyclerView.getAdapter() != null) {
                // With a target of 5, ten items scroll to item 5, while three items do not scroll.
                // In both cases the target is then cleared, so items arriving later will not
                // trigger the restore.
                if (itemCount > scrollPosition) {
                    recyclerView.scrollToPosition(scrollPosition);
                }
                scrollPosition = 0;
            }
        }

        private void subscribe(PagerPromise<List<CommonInfo>> pagingPromise) {
            unbind();

            visibilityPromise = pagingPromise;
            visibilityPromise.subscribeRecurring(visibilityCallback);
            // While the promise is still running, all content is hidden; INVISIBLE keeps the
            // stripe's space in the layout. The indicator appears only if the promise is still
            // running after the one-second delay.
            if (visibilityPromise.isRunning()) {

                loading.setVisibility(View.GONE);
                errorTextView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.INVISIBLE);
                loading.postDelayed(this, LOADING_INDICATOR_DELAY);
            }

        }

        void unbind() {
            if (visibilityPromise != null) {
                // The field is nulled so that a later unbind or subscribe does not unsubscribe
                // twice.
                visibilityPromise.unsubscribe(visibilityCallback);
                visibilityPromise = null;
            }
            stopLoading();
        }

        private void stopLoading() {
            // Cancels the delayed run so the indicator cannot appear after results arrive or after
            // unbind.
            loading.removeCallbacks(this);
            loading.setVisibility(View.GONE);
        }

        @Override
        public void run() {
            // Can only run while subscribed, because unbind removes this callback before
            // visibilityPromise is set to null.
            if (visibilityPromise.isRunning()) {
                loading.setVisibility(View.VISIBLE);
            }
        }

        private Promise.Callback<List<CommonInfo>> makeCallback() {
            // Results are delivered through Promise.UICallback, built from the holder's
            // Promise.Holder.
            return new Promise.UICallback<List<CommonInfo>>(hopes.getFragile()) {
                @Override
                protected void onArrival(List<CommonInfo> list) {
                    updateVisibility(list);
                }

                @Override
                protected void onError(Exception e) {
                    // A failure is shown the same way as an empty result: the no-results text.
                    updateVisibility(Collections.<CommonInfo>emptyList());
                }

                private void updateVisibility(List<CommonInfo> list) {
                    stopLoading();

                    // An empty list hides the stripe and the see-all views and shows the
                    // no-results message.
                    if (list.size() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        changeShowAllVisibility(View.GONE);
                        errorTextView.setVisibility(View.VISIBLE);
                    } else {
                        // Retries the saved offset now that the item count is known, in case bind
                        // ran before the data arrived.
                        syncScrollPosition(list.size());
                        recyclerView.setVisibility(View.VISIBLE);

                        if (showAll.hasOnClickListeners()) {
                            changeShowAllVisibility(View.VISIBLE);
                        }

                        errorTextView.setVisibility(View.GONE);
                    }
                }

            };
        }


    }

    public final void setOnDataPresentedListener(RecyclerAdapter.OnDataPresentedListener callback) {
        mDataListener = callback;
    }

    public final void setOnSeeAllClickListener(OnSeeAllClickListener seeAllClickListener)
    {
        mSeeAllClickListener = seeAllClickListener;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each category's hashCode, so a category keeps its id when rows shift.
        return categories.get(position).hashCode();
    }

    /**
     * Drops every cached child adapter and saved offset; later binds create fresh adapters and
     * restore no scroll positions.
     */
    public void clearAdapterList() {
        stripeAdapterList.clear();
        stripePositionList.clear();
    }
}
