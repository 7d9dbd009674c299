/*
 * Shows one level of the video-on-demand catalogue as a phone list: when the parent object is of
 * type VOD it lists the root categories, with the recommendations root first when a
 * recommendations manager exists. Otherwise it lists the contents of a category or recommendation,
 * fed by the parent's paging promise. listResults stores that promise, onViewCreated subscribes
 * the callback to it, and the callback replaces the adapter contents on each arrival. Tapping a
 * category opens a new instance with a longer path, and tapping an asset or bundle opens a details
 * screen carrying the branding of the path's first category.
 */
package com.vallenex.android.itvfusion.devices.phones.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.backoffice.BrandingDataManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.adapters.VodListAdapter;
import com.vallenex.android.itvfusion.devices.phones.views.FragmentLayout;
import com.vallenex.android.itvfusion.devices.shared.adapters.RecyclerAdapter;
import com.vallenex.android.itvfusion.devices.shared.constants.ItvFragmentType;
import com.vallenex.android.itvfusion.devices.shared.throwables.FragmentDetachedException;
import com.vallenex.android.itvfusion.devices.shared.utils.AppUtils;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.ListUtils;
import com.vallenex.android.utils.async.Promise;

import java.util.ArrayList;
import java.util.List;

public class VodPhoneFragment extends ItvFragment<CommonInfo> {

    private static final String TAG = VodPhoneFragment.class.getSimpleName();

    private VodListAdapter mAdapter;

    /**
     * Set only by listResults, and only when the parent is an ItvParentObject; it stays null for
     * the root list, so paging, refresh and subscription all skip it there.
     */
    private PagerPromise<List<CommonInfo>> mPagingPromise;

    /**
     * Categories from the first one opened down to this fragment's own category; the last element
     * is this fragment's object and the first supplies the branding.
     */
    private List<CommonInfo> categoryPath;

    /**
     * Looked up in getContentView and handed on to any details fragment opened from this list.
     */
    private BrandingDataManager.VodCategoryBranding categoryBranding = null;

    private final View.OnClickListener sizeChangeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            try {
                switchSize();
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.getMessage());
            }
        }
    };


    private final AdapterView.OnItemClickListener clickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The adapter stores each row's CommonInfo as the view tag; types other than the four
            // below fall through and do nothing.
            final CommonInfo info = (CommonInfo) view.getTag();
            try {
                switch (info.getType()) {
                    case RECOMMENDATION:
                    case CATEGORY:
                        // The child's path is built from this fragment's path and the tapped item,
                        // so branding still comes from the same first category.
                        getMainActivity().presentNewFragment(newInstance(ListUtils.getPath(categoryPath, info)));
                        break;
                    case ASSET:
                    case BUNDLE:
                        DetailsFragment fragment = (DetailsFragment) AppUtils.getDetailsInfoFragment(getContext(), info);
                        fragment.setActionBarTitle(getString(R.string.details));
                        fragment.setVodCategoryBranding(categoryBranding);
                        getMainActivity().presentNewFragment(fragment);
                        break;
                }
            } catch (FragmentDetachedException e) {
                ItvLog.w(TAG, e.toString());
            }
        }
    };

    /**
     * Set only on result lists, so the root category list never reports presented rows.
     */
    private final RecyclerAdapter.OnDataPresentedListener scrollListener = new RecyclerAdapter.OnDataPresentedListener() {

        @Override
        public void onDataPresented(ItvParentObject itvParentObject, int i, int count) {
            if(mPagingPromise != null) {
                mPagingPromise.itemHit(i);
            }
        }
    };

    /**
     * Subscribed as recurring, so it runs again for every later page or refresh the promise
     * delivers.
     */
    private Promise.Callback<List<CommonInfo>> callback = new Promise.UICallback<List<CommonInfo>>(this) {

        @Override
        protected void onArrival(List<CommonInfo> arrived) {
            CommonInfo rootObject = getParentObject();
            // A recommendation parent that is not the recommendations root is swapped for its
            // first sub-category before the data is shown, and the title is redrawn if the view
            // still exists.
            if (rootObject.getType() == ItvObjectType.RECOMMENDATION) {
                if (recommendationsDataManager != null && !recommendationsDataManager.isRootCategory(rootObject)) {
                    ItvList<CommonInfo> categories = recommendationsDataManager.getAllSubCategories();
                    if (categories != null && !categories.isEmpty()) {
                        // Use the first sub-category as the new root.
                        CommonInfo recommendationInfo = categories.get(0);
                        setRootObject(recommendationInfo);
                        CommonInfo newParentObject = getParentObject();
                        View view = getView();
                        if (view != null) {
                            updateTitle(newParentObject, view);
                        }
                    }
                }
            }

            mAdapter.replaceAll(arrived);
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onError(Exception e) {
            // A detached fragment has nowhere to show the error, so the exception is dropped.
            try {
                onCommError();
            } catch (FragmentDetachedException ignored) { }
        }
    };

    /**
     * Entry point for a top-level category; the path then holds just that one item.
     */
    public static VodPhoneFragment newInstance(CommonInfo categoryInfo) {
        ArrayList<CommonInfo> categoryPath = new ArrayList<>(1);
        categoryPath.add(categoryInfo);
        return newInstance(categoryPath);
    }

    static VodPhoneFragment newInstance(List<CommonInfo> categoryPath) {
        // The last path element becomes the fragment's object; an empty list throws
        // IndexOutOfBoundsException here.
        CommonInfo categoryInfo = categoryPath.get(categoryPath.size() - 1);
        VodPhoneFragment fragment = newInstance(VodPhoneFragment.class, categoryInfo);
        // Kept only as a field, not in the arguments bundle, so it lives only as long as this
        // instance.
        fragment.categoryPath = categoryPath;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        FragmentLayout root = (FragmentLayout) inflater.inflate(R.layout.vod, container, false);
        root.setBackgroundColor(brandingDataManager.getBackground());

        View sizeController = root.findViewById(R.id.vod_size_controller);
        sizeController.setOnClickListener(sizeChangeClickListener);

        presentView(root);

        return root;

    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (FragmentDetachedException e) {
            ItvLog.e(TAG, e.getMessage());
        }
    }

    @Override
    public ItvFragmentType getType() {
        return ItvFragmentType.VOD;
    }

    @Override
    public View getContentView(ViewGroup root) throws java.lang.InstantiationException {

        View content = LayoutInflater.from(getActivity()).inflate(R.layout.vod_content_phone, root, false);

        CommonInfo parentObject = getParentObject();
        ItvObjectType parentObjectType = parentObject.getType();

        updateTitle(parentObject, content);

        RecyclerView contentList = (RecyclerView) content.findViewById(R.id.vod_content_phone_list);
        Drawable dividerGray = ResourcesCompat.getDrawable(getResources(), R.drawable.list_divider, null);
        RecyclerAdapter.HorizontalDividerItemDecoration dividerItemDecoration = new RecyclerAdapter.HorizontalDividerItemDecoration(dividerGray);
        contentList.addItemDecoration(dividerItemDecoration);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        contentList.setLayoutManager(layoutManager);

        // Branding follows the first category in the path, so every nested level shares its
        // background colour.
        CommonInfo rootObject = categoryPath.get(0);
        categoryBranding = brandingDataManager.getBrandingForCategory(rootObject);
        if (categoryBranding.hasBackgroundColor()) {
            content.setBackgroundColor(categoryBranding.getBackgroundColor());
        }

        // Opening recommendations records the asset that is currently playing as the last seen
        // one, when both it and the manager exist.
        if (parentObjectType == ItvObjectType.RECOMMENDATION) {
            try {
                ItvPlayableObject xcp = getMainActivity().getCurrentAssetPlayable(getMainActivity());
                if (recommendationsDataManager != null && xcp != null) {
                    recommendationsDataManager.setLastSeenAsset(xcp);
                }
            } catch (FragmentDetachedException e) {
                ItvLog.e(TAG, e.toString());
            }
        }

        if (parentObjectType == ItvObjectType.VOD) {
            listRootCategories(contentList);
        } else {
            listResults(contentList);
        }

        return content;
    }

    /**
     * The saved state is empty and restoreState reads nothing, so no list position or data
     * survives a state save.
     */
    @Override
    public Bundle saveState() {
        return new Bundle();
    }

    @Override
    public void restoreState(Bundle bundle) { }

    @Override
    public Bundle saveSettings() {
        return null;
    }

    @Override
    public View getTitleView(ViewGroup viewGroup) {
        return null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if(mPagingPromise != null) {
            // Subscribes only if listResults has already stored a promise; with no promise,
            // nothing loads.
            hope(mPagingPromise).subscribeRecurring(callback);
        }
    }

    private void updateTitle(CommonInfo rootObject, View content) {
        ItvObjectType rootObjectType = rootObject.getType();
        // Only categories and recommendations have a title; any other type, such as the VOD root,
        // hides both the title and its delimiter.
        if (rootObjectType == ItvObjectType.CATEGORY || rootObjectType == ItvObjectType.RECOMMENDATION) {
            TextView title = (TextView) content.findViewById(R.id.vod_content_title);
            title.setText(rootObject.getTitle());
        } else {
            content.findViewById(R.id.vod_content_title).setVisibility(View.GONE);
            content.findViewById(R.id.vod_content_delimiter).setVisibility(View.GONE);
        }

    }

    private void listRootCategories(RecyclerView content) {

        ItvList<CommonInfo> categories = new ItvList<>();
        // The recommendations root goes in ahead of the catalogue's root categories.
        if (recommendationsDataManager != null) {
            categories.add(recommendationsDataManager.getVodRecommendationsRoot());
        }
        categories.addAll(new ItvList<>(vodCategoriesManager.getAllRootCategories()));

        // The root list is filled up front and gets no paging promise or scroll listener.
        mAdapter = new VodListAdapter(getActivity(), categoryPath, categories, vodCategoriesManager, brandingDataManager, hopes);
        mAdapter.setOnItemClickListener(clickListener);

        content.setAdapter(mAdapter);
    }

    private void listResults(RecyclerView contentList) {
        FragmentActivity activity = getActivity();

        // With no activity, no adapter or promise is set, so onViewCreated later subscribes
        // nothing.
        if (activity != null) {
            CommonInfo parentObject = getParentObject();

            // Starts empty; rows appear only when the callback delivers data.
            mAdapter = new VodListAdapter(activity, ListUtils.getPath(categoryPath), new ArrayList<CommonInfo>(), vodCategoriesManager, brandingDataManager, hopes);
            if (parentObject instanceof ItvParentObject) {
                mPagingPromise = ((ItvParentObject) parentObject).getPagingPromise();
            }
            mAdapter.setOnItemClickListener(clickListener);
            mAdapter.setOnDataPresentedListener(scrollListener);

            contentList.setAdapter(mAdapter);
        }
    }

    @Override
    public void refresh() {
        // Does nothing at the root level, where there is no promise.
        if(mPagingPromise != null) {
            mPagingPromise.checkRefresh();
        }
    }

}
