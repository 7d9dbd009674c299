/*
 * Supplies a recycler list of VOD entries from a fixed list, with every row using one layout and
 * one view holder. Each holder tags its root view with the root category, tints entries that
 * cannot be played, and asks the base class for a poster image. When the image result arrives,
 * onImage decides whether a text title is shown over the poster.
 */
package com.vallenex.android.itvfusion.devices.tablets.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.List;
import java.util.Locale;

public class VodAssetsAdapter extends RecyclerAdapter<CommonInfo> {
    private static final String TAG = "VodAssetsAdapter";
    private final List<CommonInfo> mDataset;
    private final int resId;
    private final CommonInfo rootCategory;
    /**
     * Starts as white and is overwritten from branding in the constructor, before any holder
     * applies it.
     */
    private int unplayableTintColor = Color.WHITE;

    public VodAssetsAdapter(@NonNull final Context context,
                            @LayoutRes final int layoutId,
                            @NonNull final List<CommonInfo> dataset,
                            @NonNull final BrandingDataManager brandingDataManager,
                            @NonNull CommonInfo rootCategory, Promise.Holder promiseHolder) {
        super(context, promiseHolder);
        resId = layoutId;
        mDataset = dataset;
        unplayableTintColor = brandingDataManager.getUnplayableTintColor();
        this.rootCategory = rootCategory;
    }

    @Override
    protected CommonInfo getItem(final int position) {
        return mDataset.get(position);
    }

    @Override
    protected List<CommonInfo> getData() {
        return mDataset;
    }

    @Override
    public int getItemViewType(final int position) {
        // The layout resource id serves as the view type and is the same for every position, so
        // all rows share one type.
        return resId;
    }

    @Override
    public RecyclerAdapter.RecyclerVH createViewHolder(final View root, final int viewType) {
        return new VodItemsVH(root);
    }

    private class VodItemsVH extends RecyclerVH<CommonInfo> {
        private final TextView title;
        private final TextView titleBelowPoster;
        private final View tint;

        public VodItemsVH(@NonNull final View view) {
            super(view, R.id.assets_item_poster);
            // Every row carries the same root category under the vod_category key.
            view.setTag(R.id.vod_category, rootCategory);
            title = (TextView) view.findViewById(R.id.assets_subcat_title);
            tint = view.findViewById(R.id.assets_item_tint);
            titleBelowPoster = (TextView) view.findViewById(R.id.assets_title_below_poster);
            tint.setBackgroundColor(unplayableTintColor);
        }

        @Override
        public void presentItem(final CommonInfo info) throws InstantiationException {
            // The poster starts hidden on each bind, and the image is requested with the DETAILS
            // usage.
            poster.setVisibility(View.INVISIBLE);
            // The tint shows only for items that are not technically playable and not restricted;
            // restricted items get no tint.
            int visibility = (!info.isTechnicallyPlayable() && !info.isRestricted()) ? View.VISIBLE : View.INVISIBLE;
            tint.setVisibility(visibility);
            presentImage(info, ImageUsage.DETAILS);


            // Only assets and bundles get a title under the poster, with the restricted text in
            // place of a restricted item's title; all other types hide it.
            if (info.getType() == ItvObjectType.ASSET || info.getType() == ItvObjectType.BUNDLE) {
                titleBelowPoster.setVisibility(View.VISIBLE);
                if (info.isRestricted()) {
                    titleBelowPoster.setText(R.string.restricted);
                } else {
                    titleBelowPoster.setText(info.getTitle());
                }
            } else {
                titleBelowPoster.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onImage(final ImagePromise.Result imageResult) {
            ItvLog.d(TAG, String.format(Locale.ROOT, "VodItemsVH onImage() (isDefault: %s) (item: %s) (drawable: %s)",
                    imageResult != null && imageResult.isDefault, item, imageResult));
            // Restricted items always show the restricted text; otherwise the overlay title
            // appears only when there is no image result or just the default image, and a real
            // poster hides it.
            if (item.isRestricted()) {
                title.setText(R.string.restricted);
                title.setVisibility(View.VISIBLE);
            } else if (imageResult == null || imageResult.isDefault) {
                String titleText = item.getTitle();
                title.setText(titleText);
                title.setVisibility(View.VISIBLE);
            } else {
                title.setVisibility(View.INVISIBLE);
            }
        }
    }
}
