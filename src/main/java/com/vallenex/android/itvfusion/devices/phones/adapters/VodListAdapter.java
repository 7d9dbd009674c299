/*
 * Binds a list of catalogue entries to phone list rows and picks one of three row layouts for each
 * entry. Assets and bundles get a poster row, categories get a root or sub-category row depending
 * on the data manager, and recommendations reuse the root-category row. Branding colours, the
 * shared category icon and the unplayable tint are resolved once in the constructor and then
 * applied as each view holder is built. Per-item work happens in presentItem or, for assets, in
 * onImage. initBranding must run before any holder is created, because the holders' constructors
 * read those fields.
 */
package com.vallenex.android.itvfusion.devices.phones.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ImageUsage;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.async.ImagePromise;
import com.vallenex.android.utils.async.Promise;

import java.util.List;

public class VodListAdapter extends RecyclerAdapter<CommonInfo> {

	private final Context mContext;
	/**
	 * Rows shown by the adapter. This holds the constructor's items argument, while its list
	 * argument is only read for branding.
	 */
	private final List<CommonInfo> list;
	private final AbsDataManager vodDataManager;
	private final BrandingDataManager branding;

	/**
	 * Pixel height of an unrestricted asset row. Restricted rows shrink to posterHeight instead,
	 * in onImage.
	 */
	private int rowHeight;
	/**
	 * initBranding replaces these in the constructor before any view holder reads them.
	 */
	private int titleColor = -1, contentColor = -1;
	private ColorStateList categoryTitleColor = null;

	private int unplayableTintColor = -1;

	/**
	 * One icon shared by every sub-category row, chosen at construction. Root rows pick their own
	 * icon for each item instead.
	 */
	private Bitmap categoryIcon;

	/**
	 * The list argument's first entry picks the category branding and its last entry picks the
	 * icon, while items becomes the adapter's data. posterWidth and posterHeight are not declared
	 * here, so they are inherited fields that the holders use when binding.
	 */
	public VodListAdapter(Context context, List<CommonInfo> list, List<CommonInfo> items, AbsDataManager vodDataManager, BrandingDataManager branding, Promise.Holder holder) {
		super(context, holder);
		this.mContext = context;
		this.list = items;
		this.vodDataManager = vodDataManager;
		this.branding = branding;
		createPosterLayoutParams(context);
		initBranding(list);
	}

	/**
	 * getDimension returns a float in pixels for the current density, and the int cast truncates
	 * it, so 120.75 becomes 120.
	 */
	private void createPosterLayoutParams(Context context) {
		Resources resources = context.getResources();
		this.posterWidth = (int) resources.getDimension(R.dimen.poster_list_width);
		this.posterHeight = (int) resources.getDimension(R.dimen.poster_list_height);
		this.rowHeight = (int) resources.getDimension(R.dimen.vod_list_row_height);
	}

	/**
	 * Uses the branding's own icon when there is one. Otherwise it uses the recommended icon for a
	 * category whose content id is "-1", else the generic category icon. Each fallback call
	 * decodes a fresh bitmap.
	 */
	private Bitmap getIconForCategory(CommonInfo category, BrandingDataManager.VodCategoryBranding branding) {
		if (branding != null && branding.hasIcon()) return branding.getIcon();
		return category != null && "-1".equals(category.getContentId()) ?
				BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vod_category_recommended_icon) :
				BitmapFactory.decodeResource(mContext.getResources(), R.drawable.vod_category_icon);
	}

	/**
	 * get(0) runs unconditionally, so an empty list throws here. With a single entry, the default
	 * and actual category are the same item. Fallback order: title colour uses the category, then
	 * the global branding; cell text uses the category, then that title colour; content colour
	 * uses the category, then the global branding. For example, a category with only a red title
	 * colour gets red titles and red cell text.
	 */
	private void initBranding(List<CommonInfo> list) {
		CommonInfo defaultCategory = list.get(0);
		CommonInfo actualCategory = list.get(list.size() - 1);
		BrandingDataManager.VodCategoryBranding categoryBranding = branding.getBrandingForCategory(defaultCategory);
		titleColor = categoryBranding.hasTitleTextColor() ? categoryBranding.getTitleTextColor() : branding.getTitleTextColor();
		int categoryColor = categoryBranding.hasCellTextColor() ? categoryBranding.getCellTextColor() : titleColor;
		// The selected-state colour always comes from the category branding, even when the normal
		// colour fell back.
		categoryTitleColor = AppUtils.makeColorSelector(mContext, categoryColor, categoryBranding.getCellTextSelectedColor());
		contentColor = categoryBranding.hasContentTextColor() ? categoryBranding.getContentTextColor() : branding.getContentTextColor();
		categoryIcon = getIconForCategory(actualCategory, categoryBranding);
		unplayableTintColor = branding.getUnplayableTintColor();
	}

	@Override
	public int getItemViewType(int position) {
		CommonInfo item = getItem(position);
		switch (item.getType()) {
			case ASSET:
			case BUNDLE:
				return R.layout.vod_phone_asset;
			case CATEGORY:
				return vodDataManager.isRootCategory(item) ? R.layout.vod_phone_root_category : R.layout.vod_phone_sub_category;
			case RECOMMENDATION:
				return R.layout.vod_phone_root_category;
		}
		throw new IllegalArgumentException("Can't display item of type " + item.getType());
	}

	@Override
	protected CommonInfo getItem(int position) {
		return list.get(position);
	}

	@Override
	protected List<CommonInfo> getData() {
		return list;
	}

	@Override
	public RecyclerVH createViewHolder(View view, int viewType) {
		switch (viewType) {
			case R.layout.vod_phone_root_category:
				return new RootCategoryVH(view);
			case R.layout.vod_phone_sub_category:
				return new SubCategoryVH(view);
			case R.layout.vod_phone_asset:
				return new VodAssetVH(view);
		}
		return null;
	}

	private Drawable getBackground(BrandingDataManager.VodCategoryBranding branding) {
		return AppUtils.makeSelector(mContext, branding.getCellBackgroundColor(), branding.getCellBackgroundSelectedColor());
	}

	/**
	 * The icon and title colour are fixed once in the constructor from adapter state. Binding only
	 * requests a thumbnail into the same poster view and sets the title.
	 */
	private class SubCategoryVH extends RecyclerVH<CommonInfo> {

		final TextView title;

		public SubCategoryVH(View view) {
			super(view, R.id.vod_phone_sub_category_poster);
			title = (TextView) view.findViewById(R.id.vod_phone_sub_category_title);
			poster.setImageBitmap(categoryIcon);
			title.setTextColor(categoryTitleColor);
		}

		@Override
		public void presentItem(CommonInfo item) throws InstantiationException {
			vodDataManager.putThumbnail(item, posterWidth, posterHeight, poster);
			title.setText(item.getTitle());
		}

	}

	private class RootCategoryVH extends RecyclerVH<CommonInfo> {

		final TextView title;
		final Drawable defaultBackground;

		public RootCategoryVH(View itemView) {
			super(itemView, R.id.vod_phone_root_category_icon);
			title = (TextView) itemView.findViewById(R.id.vod_phone_root_category_title);
			// Captured from the inflated layout, so a recycled row goes back to it when its new
			// category has no background colour.
			defaultBackground = itemView.getBackground();
		}

		@Override
		public void presentItem(CommonInfo item) throws InstantiationException {
			// Background, icon, visibility and title colour are all reset on each bind, so a
			// reused view never keeps the previous category's look.
			BrandingDataManager.VodCategoryBranding catBranding = branding.getBrandingForCategory(item);
			ColorStateList titleColor = categoryTitleColor;
			Drawable background = defaultBackground;
			if (catBranding.hasCellBackgroundColor()) {
				background = getBackground(catBranding);
			}
			ViewCompat.setBackground(itemView, background);
			poster.setImageBitmap(getIconForCategory(item, catBranding));
			poster.setVisibility(View.VISIBLE);
			if (catBranding.hasCellTextColor()) {
				titleColor = AppUtils.makeColorSelector(mContext, catBranding.getCellTextColor(), catBranding.getCellTextSelectedColor());
			}
			title.setText(item.getTitle());
			title.setTextColor(titleColor);
		}

	}

	private class VodAssetVH extends RecyclerVH<CommonInfo> {

		private final TextView title;
		private final TextView description;
		private final View tint;

		public VodAssetVH(View view) {
			super(view, R.id.vod_phone_asset_poster);
			title = (TextView) view.findViewById(R.id.vod_phone_asset_title);
			description = (TextView) view.findViewById(R.id.vod_phone_asset_description);
			tint = view.findViewById(R.id.vod_phone_asset_tint);
			// Colours and tint are set once per holder here. Text and visibility change in
			// onImage.
			title.setTextColor(titleColor);
			description.setTextColor(contentColor);
			tint.setBackgroundColor(unplayableTintColor);
		}

		@Override
		public void presentItem(CommonInfo item) throws InstantiationException {
			// Leaves text, tint and height to onImage.
			presentImage(item, ImageUsage.DETAILS);
		}

		@Override
		protected void onImage(ImagePromise.Result result) {
			ViewGroup.LayoutParams params = itemView.getLayoutParams();
			int tintVisibility;
			if (item.isRestricted()) {
				title.setText(mRestricted);
				description.setText("");
				description.setVisibility(View.GONE);
				tintVisibility = View.GONE;
				params.height = posterHeight;
			} else {
				title.setText(item.getTitle());
				description.setText(item.getDescription());
				description.setVisibility(View.VISIBLE);
				tintVisibility = item.isTechnicallyPlayable() ? View.GONE : View.VISIBLE;
				params.height = rowHeight;
			}
			tint.setVisibility(tintVisibility);
			// The params object was changed in place. Setting it again makes the view request a
			// new layout at the new height.
			itemView.setLayoutParams(params);
		}
	}
}
