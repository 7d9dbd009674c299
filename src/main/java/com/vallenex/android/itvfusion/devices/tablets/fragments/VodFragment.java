/*
 * Shows a video-on-demand browsing screen for one category: a title strip and a vertical stack of
 * horizontal galleries. The title strip is either a row of root-category tabs or a breadcrumb of
 * the category path. getContentView builds the first gallery for the category's own items.
 * initViewRoot posts loadData, which subscribes to the category's paging promise; once that
 * delivers, it fetches the items and subcategories, and each subcategory gets its own gallery.
 * Tapping a category item opens a new VodFragment with a longer path. Tapping a root tab swaps the
 * root in place through showCategory and presentView. The tab strip's scroll offset is kept in a
 * static Bundle shared by every instance.
 */
package com.vallenex.android.itvfusion.devices.tablets.fragments;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvCategoryObject;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.tablets.adapters.VodAssetsAdapter;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.async.Pipeline;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class VodFragment extends ItvFragment {
    private static final String TAG = "VodFragment";

    /**
     * Static, so every VodFragment in the process shares it. saveState writes into it,
     * restoreState replaces it, and saveSettings returns it.
     */
    private static Bundle savedContentState;

    /**
     * Horizontal scroll offset of the root tab strip. It is captured before a tab switch and
     * reapplied after the tabs are rebuilt in populateRootCategories.
     */
    private int titleScrollPosition;

    /**
     * Path from the top-level category down to the one shown. The first element drives branding
     * through getRoot, and the last element is the fragment's parent object. showCategory replaces
     * only the last element.
     */
    private List<CommonInfo> categoryPath;
    /**
     * Tab strip, inflated and populated once, then reused by getTitleView while it is non-null.
     * onDestroyView clears it.
     */
    private View mRootTitleView;
    private View mTitleView;
    /**
     * Number of subcategory rows below the main gallery. It is reset to 0 in initViewRoot and set
     * when the subcategory list arrives. onDataPresentedListener adds it to positions reported by
     * the main gallery.
     */
    private int l2CategoriesCount;

    /**
     * -1 means branding gave no colour, so the title keeps its layout colour. The same convention
     * holds for categoryPathTextColor.
     */
    private int subCategoryTextColor = -1;
    private int categoryPathTextColor = -1;

    /**
     * Shared by the adapters of the main gallery and every subcategory gallery. Categories open a
     * deeper fragment. Assets and bundles open a preview with a short activated flash. Any other
     * type does nothing.
     */
    private final android.widget.AdapterView.OnItemClickListener onItemClickListener = new android.widget.AdapterView.OnItemClickListener() {


	    @Override
        public void onItemClick(AdapterView adapterView, final View view, final int position, long id) {
            // Expects the item view to carry its own object as the default tag and its containing
            // category under vod_category.
            CommonInfo commonInfo = (CommonInfo) view.getTag();
            CommonInfo category = (CommonInfo) view.getTag(R.id.vod_category);
            switch (commonInfo.getType()) {
                case CATEGORY:
                    try {
                        // The new fragment's path is built from the current path, the containing
                        // category and the clicked category. A detached fragment only logs a
                        // warning.
                        getMainActivity().presentFragment(VodFragment.newInstance(
                                ListUtils.getPath(categoryPath, category, commonInfo)));
                    } catch (FragmentDetachedException e) {
                        ItvLog.w(TAG, e.toString());
                    }
                    break;
                case ASSET:
                    // The view stays activated as touch feedback. The posted runnable clears it
                    // 200 ms later, after previewDetails has already run.
                    view.setActivated(true);
                    try {
                        previewDetails(commonInfo);
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.getMessage());
                    }
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setActivated(false);
                        }
                    }, 200);
                    break;
                case BUNDLE:
                    view.setActivated(true);
                    try {
                        previewDetails(commonInfo);
                    } catch (FragmentDetachedException e) {
                        ItvLog.e(TAG, e.getMessage());
                    }
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setActivated(false);
                        }
                    }, 200);
                    break;
            }
        }
    };

    private AbsDataManager manager;

    /**
     * Entry point for a top-level category. Its one-element path makes root both getRoot() and the
     * parent object.
     */
    public static VodFragment newInstance(CommonInfo root) {
        List<CommonInfo> path = new ArrayList<CommonInfo>(1);
        path.add(root);
        return newInstance(path);
    }

    /**
     * Precondition: the path is non-empty, because its last element becomes the parent object and
     * an empty list throws IndexOutOfBoundsException. The list is stored by reference, and
     * showCategory later replaces it with a new list.
     */
    static VodFragment newInstance(List<CommonInfo> categoryPath) {
        VodFragment vodFragment = newInstance(VodFragment.class, categoryPath.get(categoryPath.size() - 1));
        vodFragment.categoryPath = categoryPath;
        return vodFragment;
    }



	@Override
    public void onDestroyView() {
        mRootTitleView = null;
        mTitleView = null;
        super.onDestroyView();
    }

    @Override
    protected boolean isSearchSupported() {
        return false;
    }

    @Override
    public View getContentView(ViewGroup baseRoot) throws InstantiationException {
        // The parent object is cast to a category here, whatever its type.
        ItvCategoryObject root = (ItvCategoryObject) getParentObject();
        if (root.getType() == ItvObjectType.RECOMMENDATION && recommendationsDataManager != null) {
            manager = recommendationsDataManager;
        } else if (vodCategoriesManager != null) {
            manager = vodCategoriesManager;
        }
        View galleriesView = LayoutInflater.from(getActivity())
                .inflate(R.layout.vod_content, baseRoot, false);


        try {
            CommonInfo commonInfo = getRoot();
            BrandingDataManager.VodCategoryBranding categoryBranding = brandingDataManager.getBrandingForCategory(commonInfo);
            if (categoryBranding.hasBackgroundColor()) {
                galleriesView.setBackgroundColor(categoryBranding.getBackgroundColor());
            }
            if (categoryBranding.hasTitleTextColor()) {
                subCategoryTextColor = categoryBranding.getTitleTextColor();
                categoryPathTextColor = categoryBranding.getTitleTextColor();
            }
        } catch (Fragment.InstantiationException e) {
            ItvLog.w(TAG, e.toString());
        }
        initViewRoot((LinearLayout) galleriesView.findViewById(R.id.vod_expanded_galleries), root);
        return galleriesView;
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonInfo root = getParentObject();
        if (root.getType() == ItvObjectType.RECOMMENDATION) {
            try {
                ItvPlayableObject assetPlayable = getMainActivity().getCurrentAssetPlayable(getMainActivity());
                if (recommendationsDataManager != null && assetPlayable != null) {
                    recommendationsDataManager.setLastSeenAsset(assetPlayable);
                }
            } catch (FragmentDetachedException e) {
                // detached: nothing to update
            }
        }
    }

    /**
     * Must run after initViewRoot, because child 0 of root is taken as the main gallery row. Every
     * callback here shares one Fragile made from this fragment. For a category, the paging
     * promise's delivery is used only as a trigger: its list is ignored, and items and
     * subcategories are fetched separately. For any other parent, the paging results go straight
     * to playablesCallback.
     */
    private void loadData(ViewGroup root, ItvParentObject object) {
        final View categoryRoot = root.getChildAt(0);

        final Promise.Fragile fragile = Promise.Fragile.from(this);
        ItvLog.d(TAG, "Created fragile: " + fragile);

        final ItvParentObject parentObject = object;
        final Promise.UICallback<List<CommonInfo>> playablesCallback =
                new Promise.UICallback<List<CommonInfo>>(fragile) {
            @Override
            protected void onArrival(List<CommonInfo> assets) {
                // An empty item list hides the whole main row instead of showing an empty gallery.
                if (assets.isEmpty()) {
                    categoryRoot.setVisibility(View.GONE);
                    return;
                }
                RecyclerView rootGallery = (RecyclerView) categoryRoot
                        .findViewById(R.id.vod_expanded_single_gallery_gallery);
                setContent(rootGallery, assets, parentObject);
            }

            @Override
            protected void onError(Exception error) {
                categoryRoot.setVisibility(View.GONE);
                ItvLog.d(TAG, "Error displaying playables for category " +
                        parentObject.getUri(), error);
            }
        };

        Promise.UICallback<List<CommonInfo>> callback;
        if (object instanceof ItvCategoryObject) {

            final ItvCategoryObject category = (ItvCategoryObject) object;
            final Promise.UICallback<List<ItvParentObject>> subCategoriesCallback =
                    new Promise.UICallback<List<ItvParentObject>>(fragile) {
                @Override
                protected void onArrival(List<ItvParentObject> subCategories) {
                    // The root.getChildCount() == 1 guard adds subcategory rows only while the
                    // container holds just the main row. For example, with 4 subcategories the
                    // first arrival adds 4 rows, making 5 children. Later arrivals only update
                    // l2CategoriesCount.
                    l2CategoriesCount = subCategories.size();
                    if (subCategories.size() > 0 && root.getChildCount() == 1) {
                        addSubCategories(root, subCategories);
                    }
                }

                @Override
                protected void onError(Exception error) {

                }
            };
            callback = new Promise.UICallback<List<CommonInfo>>(fragile) {
                @Override
                protected void onArrival(List<CommonInfo> assets) {
                    // load the items first
                    category.getItems().subscribe(playablesCallback);
                    category.getSubcategories().subscribe(subCategoriesCallback);
                }

                @Override
                protected void onError(Exception error) {
                }
            };
        } else {
            callback = playablesCallback;
        }

        // Recommendations are refreshed at CRITICAL priority before subscribing; other parents use
        // whatever their promise already holds.
        if (parentObject.getType() == ItvObjectType.RECOMMENDATION) {
            parentObject.getPagingPromise().refresh(Pipeline.Priority.CRITICAL);
        }
        // Subscribed as recurring, so the callback can run more than once for the same promise.
        parentObject.getPagingPromise().subscribeRecurring(callback);
    }


    /**
     * Adds rows in list order below the main row and logs how many milliseconds they took to
     * build.
     */
    private void addSubCategories(ViewGroup root, List<ItvParentObject> subCategories) {
        long startTime = System.currentTimeMillis();
        for (ItvParentObject subCategory : subCategories) {
            addSubCategory(root, subCategory);
        }
        long timeSpentLoadingCategories = System.currentTimeMillis() - startTime;
        ItvLog.d(TAG, "loading took " + timeSpentLoadingCategories + " ms");
    }

    private void initViewRoot(LinearLayout root, final ItvParentObject object) {
        // drop() is called on the inherited hopes before building. The same object is then handed
        // to every new adapter.
        hopes.drop();

        l2CategoriesCount = 0;
        // Clearing the container and the subcategory count lets this method rebuild for a new root
        // without leftover rows.
        root.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View singleGallery = inflater.inflate(
                R.layout.vod_single_category, root, false);
        // INVISIBLE rather than GONE, so the main gallery keeps the title's space and lines up
        // with the subcategory rows.
        singleGallery.findViewById(R.id.vod_expanded_single_gallery_title).setVisibility(View.INVISIBLE);

        final RecyclerView gallery = (RecyclerView) singleGallery
                .findViewById(R.id.vod_expanded_single_gallery_gallery);
        gallery.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // Tagged under vod_category; subcategory galleries use vod_subcategory instead.
        gallery.setTag(R.id.vod_category, object);
        gallery.setFocusableInTouchMode(true);
        gallery.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));

        final VodAssetsAdapter adapter = new VodAssetsAdapter(getActivity(), R.layout.vod_assets_item,
                new ItvList<CommonInfo>(),
                brandingDataManager, object, hopes);
        adapter.setOnDataPresentedListener(onDataPresentedListener);
        adapter.setRootObject(object);
        adapter.setOnItemClickListener(onItemClickListener);

        gallery.setAdapter(adapter);

        root.addView(singleGallery);

        // Stores the root's paging promise on the container under tag_promise.
        root.setTag(R.id.tag_promise, object.getPagingPromise());

        // load the content once the view has been laid out
        root.post(new Runnable() {
            @Override
            public void run() {
                loadData(root, object);
            }
        });
    }

    private void setContent(RecyclerView gallery, List<CommonInfo> items,
            CommonInfo subCategory) {
        ((View) gallery.getParent()).setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        VodAssetsAdapter adapter = (VodAssetsAdapter) gallery.getAdapter();
        adapter.replaceAll(items);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds one titled row for a subcategory, coloured by branding when a title colour is set.
     * The row subscribes to its own paging promise, tied to this fragment rather than the shared
     * Fragile. Each delivery replaces the row's whole list, and an error adds an error view over
     * the row.
     */
    private void addSubCategory(final ViewGroup base,
            final ItvParentObject category) {
        FragmentActivity context = getActivity();
        ItvLog.d(TAG, "uri " + category.toString() + " title " + category.getTitle());
        LayoutInflater inflater = LayoutInflater.from(context);
        final ViewGroup categoryRoot = (ViewGroup) inflater.inflate(
                R.layout.vod_single_category, base, false);

        final TextView title = (TextView) categoryRoot
                .findViewById(R.id.vod_expanded_single_gallery_title);
        title.setText(category.getTitle());
        if (subCategoryTextColor != -1) {
            title.setTextColor(subCategoryTextColor);
        }
        final RecyclerView gallery = (RecyclerView) categoryRoot
                .findViewById(R.id.vod_expanded_single_gallery_gallery);
        gallery.setTag(R.id.vod_subcategory, category);
        gallery.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));

        final VodAssetsAdapter adapter = new VodAssetsAdapter(context, R.layout.vod_assets_item,
                new ItvList<CommonInfo>(),
                brandingDataManager, category, hopes);
        adapter.setOnDataPresentedListener(onDataPresentedListener);
        adapter.setRootObject(category);
        adapter.setOnItemClickListener(onItemClickListener);

        gallery.setAdapter(adapter);

        base.addView(categoryRoot);

        category.getPagingPromise().subscribeRecurring(
                new Promise.UICallback<List<CommonInfo>>(this) {
            @Override
            protected void onArrival(List<CommonInfo> content) {
                adapter.replaceAll(content);
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onError(Exception error) {
                ItvLog.d(TAG, "Error displaying playables for category " +
                        category.getUri(), error);
                showError(categoryRoot);
            }
        });

    }

    /**
     * Swaps the root in place for a tab click. It saves the tab scroll offset, then builds a copy
     * of the path with its last element replaced. For example, [Movies] becomes [Series] on a
     * Series tab. With a one-element path the cached tab strip is kept as the title; otherwise
     * mTitleView is cleared. The path must be non-empty.
     */
    private void showCategory(CommonInfo commonInfo) throws InstantiationException {
        titleScrollPosition = getTitleScrollPosition();
        setRootObject(commonInfo);
        List<CommonInfo> newTitleInformations = new ArrayList<CommonInfo>(categoryPath.subList(0, categoryPath.size() - 1));
        newTitleInformations.add(commonInfo);
        mTitleView = newTitleInformations.size() == 1 ? mRootTitleView : null;
        categoryPath = newTitleInformations;
    }

    private void setSelectedCategory(LinearLayout galleryRoot) {
        CommonInfo root = getParentObject();
        for (int i = 0; i < galleryRoot.getChildCount(); i++) {
            View name = galleryRoot.getChildAt(i);
            // Matching uses equals against the tag. The current tab is disabled, so clicking it
            // again does nothing, and it is selected so its selected-state background and text
            // colour show.
            boolean selected = root != null && root.equals(name.getTag());
            if (selected) {
                name.setEnabled(false);
                name.setSelected(true);
            } else {
                name.setEnabled(true);
                name.setSelected(false);
            }
        }
    }

    /**
     * Vertical gradient that holds the brand colour to the 0.8 centre, then blends into a fixed
     * end colour. When an overlay is given, it is drawn above the gradient in a LayerDrawable.
     */
    private Drawable makeGradient(int color, Drawable overlay) {
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ color, color, 0xe1191919});
        gradient.setGradientCenter(0, 0.8f);
        return overlay != null ?
                new LayerDrawable(new Drawable[]{gradient, overlay})
                :
                gradient;
    }

    /**
     * -1 means a colour is unset. With both colours set, a StateListDrawable is returned with the
     * selected state added first, because the first matching state wins and the empty set matches
     * every state. With one colour it is used in all states. With none, null is returned and the
     * caller keeps the layout background.
     */
    private Drawable makeSelector(int selected, int nonSelected) {
        Drawable selectedDrawable = selected != -1 ?
                new ColorDrawable(selected)
                : null;
        Drawable non = nonSelected != -1 ?
                new ColorDrawable(nonSelected)
                : null;
        if (non != null && selectedDrawable != null) {
            int focused[] = { android.R.attr.state_selected };
            int standard[] = { };

            StateListDrawable list = new StateListDrawable();
            list.addState(focused, selectedDrawable);
            list.addState(standard, non);
            return list;
        } else if (selectedDrawable != null) {
            return selectedDrawable;
        } else {
            return non;
        }
    }

    /**
     * Builds one tab per root: the recommendations root first when that manager exists, then every
     * root category. Each tab is day_width wide, branded, tagged with its root and wired to
     * categoryClickListener.
     */
    @SuppressLint("NewApi")
    private void populateRootCategories(LinearLayout galleryRoot) {
        View name;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                (int) getResources().getDimension(R.dimen.day_width),
                ViewGroup.LayoutParams.MATCH_PARENT);
        galleryRoot.removeAllViews();
        ItvList<CommonInfo> roots = new ItvList<CommonInfo>();
        if (recommendationsDataManager != null) {
            roots.add(recommendationsDataManager.getVodRecommendationsRoot());
        }
        roots.addAll(new ItvList<CommonInfo>(vodCategoriesManager.getAllRootCategories()));
        BrandingDataManager brandingDataManager = this.brandingDataManager;
        for (CommonInfo root : roots) {
            name = LayoutInflater.from(getActivity())
                    .inflate(R.layout.vod_category, galleryRoot, false);
            TextView text = (TextView) name.findViewById(R.id.vod_category_title);
            name.setLayoutParams(params);
            ImageView icon = (ImageView) name.findViewById(R.id.vod_category_icon);
            text.setText(root.getTitle());

            int focused[] = { android.R.attr.state_selected };
            int standard[] = { };

            Drawable drawable = null;
            BrandingDataManager.VodCategoryBranding branding = brandingDataManager.getBrandingForCategory(root);
            // A gradient needs both the gradient flag and a background colour; otherwise the tab
            // falls back to a plain selector.
            if (branding.wantsGradientBackground() && branding.hasBackgroundColor()) {
                drawable = makeGradient(branding.getBackgroundColor(), name.getBackground());
            } else {
                drawable = makeSelector(branding.getSelectedTabBackground(), branding.getNonSelectedTabBackground());
            }
            if (drawable != null) {
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable; the SuppressLint annotation covers this.
                if (Build.VERSION.SDK_INT < 16) {
                    name.setBackgroundDrawable(drawable);
                } else {
                    name.setBackground(drawable);
                }
            }
            if (branding.hasIcon()) {
                icon.setImageBitmap(branding.getIcon());
            }

            // Starts from the layout's own colours, with the selected colour falling back to the
            // default one. Branding then overrides either colour when it is not -1.
            ColorStateList colorList = text.getTextColors();
            int standardColor = colorList.getDefaultColor();
            int focusedColor = colorList.getColorForState(focused, standardColor);

            int selectedColor = branding.getSelectedTabTextColor();
            int nonSelectedColor = branding.getNonSelectedTabTextColor();
            if (selectedColor != -1) {
                focusedColor = selectedColor;
            }
            if (nonSelectedColor != -1) {
                standardColor = nonSelectedColor;
            }

            // The selected state comes first for the same first-match reason as in makeSelector.
            text.setTextColor(new ColorStateList(new int[][]{focused, standard},
                    new int[] { focusedColor, standardColor }));

            name.setTag(root);
            name.setOnClickListener(categoryClickListener);
            galleryRoot.addView(name);
        }
        galleryRoot.post(new Runnable() {
            @Override
            public void run() {
                // Runs after the tabs are laid out, so the restored offset can reach past the
                // strip's first screen. The tab holder's parent is assumed to be a
                // HorizontalScrollView.
                HorizontalScrollView scrollView = (HorizontalScrollView) galleryRoot.getParent();
                scrollView.scrollTo(titleScrollPosition, 0);
            }
        });
    }

    private final View.OnClickListener categoryClickListener = new View.OnClickListener() {
        // Acts only while the fragment has a view. It changes this fragment's root in place
        // instead of pushing a new fragment.
        public void onClick(View view) {
            CommonInfo category = (CommonInfo) view.getTag();
            if (category != null) {
                try {
                    final View mainView = getView();
                    if (mainView != null) {
                        showCategory(category);
                        presentView(mainView);
                    }
                } catch (InstantiationException e) {
                    ItvLog.w(TAG, e.toString());
                }
            }
        }
    };

    private final RecyclerAdapter.OnDataPresentedListener onDataPresentedListener = new RecyclerAdapter.OnDataPresentedListener() {
        @Override
        public void onDataPresented(
                ItvParentObject parent, int relativePos, int absolutePos) {
            // Reference comparison: the main gallery's adapter reports its own parent object, and
            // its positions are shifted by the subcategory count. For example, with 3
            // subcategories, position 5 becomes hit index 8. Positions from subcategory galleries
            // pass through unchanged.
            int idx = parent == getParentObject() ? relativePos + l2CategoriesCount : relativePos;
            parent.getPagingPromise().itemHit(idx);
        }
    };

    /**
     * Shows the path as one line, such as "Movies > Action > Classics". Ellipsizing at the start
     * keeps the deepest category visible when the text is too long.
     */
    private void showCategoryPath(ViewGroup titleRoot) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        StringBuilder builder = new StringBuilder();
        for (int ii = 0; ii < categoryPath.size(); ii++) {
            builder.append(categoryPath.get(ii).getTitle());
            if (categoryPath.size() > ii + 1) {
                builder.append(" > ");
            }
        }
        String title = builder.toString();
        ItvLog.d(TAG, title);
        TextView name = (TextView) LayoutInflater.from(getActivity())
                .inflate(R.layout.epg_day, titleRoot, false);
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.START);
        name.setText(title);
        name.setFocusable(false);
        name.setBackgroundResource(R.drawable.category_path_bg);
        name.setGravity(Gravity.CENTER);

        if (categoryPathTextColor != -1) {
            name.setTextColor(categoryPathTextColor);
        }
        titleRoot.addView(name, params);

    }

    private final View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };


	@Override
    public View getTitleView(ViewGroup root) {
        CommonInfo infoObject = getParentObject();
        if (!(infoObject instanceof ItvParentObject)) {
            ItvLog.e(TAG, "null vod root");
        }
        if (infoObject instanceof ItvCategoryObject && manager.isRootCategory(infoObject)) {
            boolean needsInitialization = mRootTitleView == null;
            if (needsInitialization) {
                mRootTitleView = LayoutInflater.from(getActivity()).inflate(R.layout.vod_title, root, false);
            }
            LinearLayout categoryRoot = (LinearLayout) mRootTitleView.findViewById(R.id.vod_categories_holder);
            if (needsInitialization) {
                populateRootCategories(categoryRoot);
            }
            setSelectedCategory(categoryRoot);
            mTitleView = mRootTitleView;
        } else {
			mTitleView = new FrameLayout(root.getContext());
            mTitleView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            showCategoryPath((ViewGroup) mTitleView);
        }
        return mTitleView;
	}

    private int getTitleScrollPosition() {
        // Reads the live offset only when a root category is showing and the selector exists.
        // Otherwise it returns the last stored value. Either way the result is also stored in
        // titleScrollPosition.
        boolean isRootCategory = vodCategoriesManager.isRootCategory(getParentObject());
        View root = getView();
        if (root != null && isRootCategory) {
            HorizontalScrollView scrollView = (HorizontalScrollView) root
                    .findViewById(R.id.vod_categories_selector);
            if (scrollView != null) {
                titleScrollPosition = scrollView.getScrollX();
            }
        }
        ItvLog.d(TAG, "getTitleScrollPosition() " + titleScrollPosition, new RuntimeException());
        return titleScrollPosition;
    }

    @Override
    public Bundle saveState() {
        if (savedContentState == null) {
            savedContentState = new Bundle();
        }
        savedContentState.putInt("title_scroll", getTitleScrollPosition());
        return savedContentState;
    }

    @Override
    public void refresh() {
        View root = getView();
        if (root != null) {
            final LinearLayout layout = (LinearLayout) root.findViewById(R.id.vod_expanded_galleries);
            int count = layout.getChildCount();
            for (int ii = 0; ii < count; ii++) {
                View child = layout.getChildAt(ii);
                final RecyclerView gallery = (RecyclerView) child.findViewById(R.id.vod_expanded_single_gallery_gallery);
                if (gallery != null) {
                    gallery.getAdapter().notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentLayout view = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
        view.setBackgroundColor(brandingDataManager.getBackground());
        view.findViewById(R.id.vod_size_controller).setOnClickListener(sizeChangeClickListener);
        try {
            if (isFullscreen()) {
                ((ImageView) view.findViewById(R.id.vod_size_controller)).setImageResource(R.drawable.btn_fullscreen_dn);
            } else {
                ((ImageView) view.findViewById(R.id.vod_size_controller)).setImageResource(R.drawable.btn_fullscreen_up);
            }
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
        presentView(view);
        return view;
    }




    @Override
    public Bundle saveSettings() {
        return savedContentState;
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        savedContentState = savedInstanceState;
        titleScrollPosition = savedInstanceState.getInt("title_scroll");
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD;
    }

    /**
     * Makes the row visible and centres an error view over it. The row is assumed to lay out its
     * children with RelativeLayout parameters.
     */
    private void showError(ViewGroup galleryRoot) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View error =
            inflater.inflate(R.layout.comm_error, galleryRoot, false);
        galleryRoot.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        galleryRoot.addView(error, params);
    }

    /**
     * The top-level category of the path, used for branding lookups.
     */
    private CommonInfo getRoot() {
        return categoryPath.get(0);
    }
}
