/*
 * Maps VOD catalog items (assets, bundles, categories and series) to poster tiles in a
 * RecyclerView. It uses a layout with a watch-progress bar when showProgressBar is set, and a
 * plain layout otherwise. getItemViewType returns the layout id, which also serves as the view
 * type, and createViewHolder builds an AssetVH for either id. AssetVH fills in the title, the text
 * under the poster and the progress bar, then requests the poster image. When an image result
 * reaches onImage, the title text is shown only if no real poster came back.
 */
package com.vallenex.android.itvfusion.devices.shared.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.vallenex.android.backoffice.vod.ItvVodAssetObject;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.VideoDetails;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VodFilteredListAdapter extends RecyclerAdapter<CommonInfo> {

    private static final String TAG = VodFilteredListAdapter.class.getSimpleName();
    /**
     * Backing list for getItem; getData hands out this same instance, so changes made through it
     * are what getItem reads.
     */
    private final List<CommonInfo> list = new ArrayList<>();
    /**
     * Fixed per adapter: it picks the continue-watching layout for every item and turns on
     * progress-bar handling in each holder.
     */
    private final boolean showProgressBar;

    public VodFilteredListAdapter(@NonNull Context context, Promise.Holder promiseHolder, boolean showProgressBar) {
        super(context, promiseHolder);
        this.showProgressBar = showProgressBar;
    }

    @Override
    public RecyclerVH createViewHolder(View itemView, int viewType) {
        // Both layout ids share one holder, which binds them through the same view ids.
        switch(viewType) {
            case R.layout.vod_filtered_asset_item:
            case R.layout.vod_filtered_asset_continue_watching_item:
                return new AssetVH(itemView);
        }
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        CommonInfo item = getItem(position);
        switch(item.getType()) {
            case VOD_SERIES:
            case CATEGORY:
            case BUNDLE:
            case ASSET:
                // Example: an ASSET with showProgressBar true gets
                // vod_filtered_asset_continue_watching_item. Any type outside these four throws,
                // so such items must not reach the list.
                if (showProgressBar) {
                    return R.layout.vod_filtered_asset_continue_watching_item;
                }
                return R.layout.vod_filtered_asset_item;
            default:
                throw new IllegalArgumentException("Can't display item of type " + item.getType());
        }
    }

    @Override
    protected CommonInfo getItem(int position) {
        return list.get(position);
    }

    @Override
    protected List<CommonInfo> getData() {
        return list;
    }

    private class AssetVH extends RecyclerVH<CommonInfo> {

        private final TextView title;
        private final TextView textBelowPoster;
        private final ProgressBar progressBar;
        private final View tint;

        private AssetVH(View itemView) {
            super(itemView, R.id.assets_item_poster);
            title = itemView.findViewById(R.id.assets_subcat_title);
            tint = itemView.findViewById(R.id.assets_item_tint);
            tint.setVisibility(View.GONE);
            textBelowPoster = itemView.findViewById(R.id.assets_title_below_poster);
            progressBar = itemView.findViewById(R.id.assets_progress_bar);

        }

        @Override
        public void presentItem(CommonInfo object) throws InstantiationException {
            super.recycle();
            String titleText = object.getTitle();
            if (object.isRestricted()) {
                // A restricted item shows the mRestricted text instead of its own title, both in
                // the title and, for categories and series, below the poster.
                titleText = mRestricted;
            }

            // The title starts hidden and onImage makes it visible only when no real poster
            // arrived, so text does not flash over a loaded image.
            title.setVisibility(View.INVISIBLE);
            title.setText(titleText);
            if (showProgressBar) {
                // Hidden up front because holders are reused; without this, a category or series
                // tile would keep the bar of an asset bound earlier.
                progressBar.setVisibility(View.GONE);
            }
            switch (object.getType()) {
                case ASSET:
                case BUNDLE:
                    String year = "";
                    // Items that are not VideoDetails get an empty string, which clears any year
                    // left from an earlier binding.
                    if (object instanceof VideoDetails) {
                        year = ((VideoDetails) object).getYear();
                    }
                    textBelowPoster.setText(year);

                    if (showProgressBar) {
                        // The bar takes the asset's duration as max and its position as progress,
                        // so duration 5400 and position 2700 fill half of it. Other ASSET or
                        // BUNDLE objects keep the bar hidden.
                        if (object instanceof ItvVodAssetObject) {
                            progressBar.setMax(((ItvVodAssetObject) object).getDuration());
                            progressBar.setProgress(((ItvVodAssetObject) object).getPosition());
                            progressBar.setVisibility(View.VISIBLE);
                        } else {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                    break;
                case CATEGORY:
                    textBelowPoster.setText(titleText);
                    break;
                case VOD_SERIES:
                    textBelowPoster.setText(titleText);
                    break;
                default:
                    ItvLog.e(VodFilteredListAdapter.TAG, getClass().getName() + " cannot present " + object.getType().name());
            }
            presentImage(object, ImageUsage.DETAILS);
        }

        @Override
        protected void onImage(ImagePromise.Result result) {
            // A poster counts as real only when a result exists, is not the default image and the
            // bound item is not restricted, so restricted items always show their title text.
            boolean hasImage = result != null && !result.isDefault && !item.isRestricted();
            ItvLog.d(TAG, String.format(Locale.ROOT, "AssetVH onImage() (isDefault: %s) (item: %s) (hasImage: %s)", (result != null) ? result.isDefault : false, item, result));
            // the title text is shown only when no real poster image is available
            title.setVisibility(hasImage ? View.INVISIBLE : View.VISIBLE);
        }
    }
}
