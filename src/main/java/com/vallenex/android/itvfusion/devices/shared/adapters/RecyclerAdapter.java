/*
 * Base RecyclerView adapter whose subclasses supply the data list, item lookup and view holders,
 * and whose view type is used as the layout id to inflate. Binding puts the item and its position
 * on the row view as tags, calls the holder's presentItem, and tells OnDataPresentedListener about
 * each position higher than any reported so far. Every row view sends clicks to the adapter, which
 * reads the position tag back and forwards it to the item click listener. RecyclerVH can load a
 * poster through an ImagePromise, cancelling any earlier load before starting the next. The nested
 * decoration draws a divider under each visible child except the last.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvParentObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.Collections;
import java.util.List;

public abstract class RecyclerAdapter<T extends CommonInfo> extends RecyclerView.Adapter<RecyclerAdapter.RecyclerVH> implements View.OnClickListener {
    private static final String TAG = RecyclerAdapter.class.getSimpleName();
    private ItvParentObject rootObject;
    /**
     * Highest position reported to the data listener; -1 means none yet. It is reset by
     * resetPresentedItemsCounter and replaceAll.
     */
    private int lastNotifiedPresentedItem = -1;
    private OnDataPresentedListener mDataListener;
    private AdapterView.OnItemClickListener mClickListener;
    protected final String mRestricted;
    protected int posterWidth, posterHeight;

    protected final Promise.Holder hopes;

    protected RecyclerAdapter(@NonNull Context context, @NonNull Promise.Holder hopes) {
        Resources res = context.getResources();
        posterWidth = res.getDimensionPixelSize(R.dimen.poster_width);
        posterHeight = res.getDimensionPixelSize(R.dimen.poster_height);
        mRestricted = res.getString(R.string.restricted);
        this.hopes = hopes;
        // Stable ids come from getItemId, which uses the item's hashCode, so two items with equal
        // hash codes share an id.
        setHasStableIds(true);
    }

    @Override
    public RecyclerVH onCreateViewHolder(ViewGroup parent, @LayoutRes int viewType) {
        // The view type must be a layout resource id, because it is inflated as one here.
        View view = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return createViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerVH holder, int position) {
        T item = getItem(position);
        // Tags are set before presenting, so onClick can read the position even if presentItem
        // throws.
        holder.setTag(item, position);

        try {
            holder.presentItem(item);
            // Reports only positions above the last one reported: binding 0, 1 and 2 reports each,
            // scrolling back to 1 reports nothing, and then binding 3 reports 3 with the current
            // item count.
            if(mDataListener != null && position > lastNotifiedPresentedItem) {
                lastNotifiedPresentedItem = position;
                mDataListener.onDataPresented(rootObject, position, getItemCount());
            }
        } catch (InstantiationException | Resources.NotFoundException e) {
            ItvLog.w(TAG, e.toString());
        }
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).hashCode();
    }

    @Override
    public final int getItemCount() {
        return getData().size();
    }

    public final void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mClickListener = listener;
    }

    public final void setOnDataPresentedListener(OnDataPresentedListener l)  {
       mDataListener = l;
    }

    public final void resetPresentedItemsCounter() {
        lastNotifiedPresentedItem = -1;
    }

    public void setRootObject(ItvParentObject root) {
        rootObject = root;
    }

    /**
     * Collections.unmodifiableList returns a read-only view backed by the data list, so it
     * reflects later additions.
     */
    public final List<T> asList() {
        return Collections.unmodifiableList(getData());
    }

    /**
     * Appends and announces only the new range: 10 existing items plus 5 new ones gives
     * notifyItemRangeInserted(10, 5).
     */
    public final void addAll(List<T> items) {
        int oldSize = getData().size();
        int itemsSize = items.size();
        getData().addAll(items);
        notifyItemRangeInserted(oldSize, itemsSize);
    }

    /**
     * Resets the counter first, so after a replacement the data listener hears from position 0
     * again.
     */
    public final void replaceAll(List<T> items) {
        resetPresentedItemsCounter();
        getData().clear();
        getData().addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public final void onClick(View v) {
        if (mClickListener != null) {
            // Passes a null parent view and id 0; the listener gets only the view and the position
            // read from its R.id.index tag.
            mClickListener.onItemClick(null, v, (Integer) v.getTag(R.id.index), 0);
        }
    }

    protected abstract T getItem(int position);

    protected abstract List<T> getData();

    protected abstract RecyclerVH createViewHolder(final View itemView, final @LayoutRes int viewType);

    public abstract class RecyclerVH<U> extends RecyclerView.ViewHolder {

        /**
         * The poster's drawable at construction time; it is put back before each new load so the
         * previous item's image does not stay visible.
         */
        private final Drawable initial;
        protected final ImageView poster;
        protected CommonInfo item;
        private ImagePromise imagePromise;
        /**
         * One callback per holder, reused for every load and unsubscribed in recycle before the
         * next promise is made.
         */
        Promise.UICallback<ImagePromise.Result> imageCallback = new Promise.UICallback<ImagePromise.Result>(hopes.getFragile())
        {
            @Override
            protected void onArrival(ImagePromise.Result result) {

                if (poster != null) {
                    // The poster becomes visible once an image arrives; a drawable in the result
                    // takes precedence over a bitmap.
                    if (poster.getVisibility() == View.INVISIBLE) {
                        poster.setVisibility(View.VISIBLE);
                    }
                    if (result.drawable != null) {
                        poster.setImageDrawable(result.drawable);
                    } else if (result.bitmap != null) {
                        poster.setImageBitmap(result.bitmap);
                    }
                }

                onImage(result);
            }

            @Override
            protected void onError(Exception e) {
                // Failures reach subclasses as onImage(null), while the poster keeps the initial
                // drawable set in presentImage.
                onImage(null);
            }
        };

        public RecyclerVH(View itemView) {
            // With -1 no view is found, so poster is null and the image callbacks skip updating a
            // view.
            this(itemView, -1);
        }

        public RecyclerVH(View itemView, @IdRes int posterId) {
            super(itemView);
            // Every row routes clicks to the adapter's onClick rather than handling them itself.
            itemView.setOnClickListener(RecyclerAdapter.this);
            this.poster = (ImageView) itemView.findViewById(posterId);
            initial = poster != null ? poster.getDrawable() : null;
        }

        protected void setTag(Object tag, int position) {
            itemView.setTag(tag);
            itemView.setTag(R.id.index, position);
        }

        public void presentImage(CommonInfo item, ImageUsage usage) throws InstantiationException {
            // Cancels and unsubscribes the earlier promise first, so a late result for the
            // previous item cannot land in this reused holder.
            recycle();

            this.item = item;
            if (poster != null) {
                poster.setImageDrawable(initial);
            }

            // The posterWidth and posterHeight read in the adapter's constructor set the requested
            // size; the promise is subscribed as recurring, so the callback can fire more than
            // once.
            imagePromise = AppUtils.makeImagePromise(item, usage, posterWidth, posterHeight, true);
            imagePromise.subscribeRecurring(imageCallback);
        }

        /**
         * Cancels and unsubscribes the current image request and forgets the item; it is safe to
         * call when no request is active.
         */
        void recycle() {
            if (imagePromise != null) {
                imagePromise.cancel();
                imagePromise.unsubscribe(imageCallback);
                imagePromise = null;
            }
            item = null;
        }

        public abstract void presentItem(U item) throws InstantiationException;

        protected void onImage(ImagePromise.Result result) {

        }

    }

    public interface OnDataPresentedListener {
        void onDataPresented(ItvParentObject parent, int itemIndex, int totalCount);
    }

    public static class HorizontalDividerItemDecoration extends RecyclerView.ItemDecoration {

        private final Drawable divider;

        public HorizontalDividerItemDecoration(Drawable drawable) {
            // mutate gives this decoration its own drawable state, so setting bounds here does not
            // affect other users of the same drawable.
            this.divider = drawable.mutate();
        }

        @Override
        public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int left = parent.getPaddingLeft();
            int right = parent.getWidth() - parent.getPaddingRight();

            final int intrinsicHeight = divider.getIntrinsicHeight();

            // The last visible child is left out, so with 4 children on screen dividers are drawn
            // only under the first 3.
            int childCount = parent.getChildCount()-1;
            for (int i = 0; i < childCount; i++) {
                View child = parent.getChildAt(i);

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider starts just below the child's bottom margin and is as tall as the
                // drawable's intrinsic height.
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + intrinsicHeight;

                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
