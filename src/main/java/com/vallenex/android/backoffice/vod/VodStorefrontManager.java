/*
 * Builds the ordered list of stripes for the VOD storefront. The constructor reads the stripe
 * layout from a bundled JSON asset into baseList, then asks the edge manager for the available
 * filters asynchronously. When they arrive it publishes into categories only the configured
 * category stripes, the all-titles stripe, and the filter stripes whose id the server still
 * offers, each renamed to the server's filter name. On failure it publishes the category stripes
 * plus an all-titles stripe. Until that promise settles, categories is empty, so getCategoriesList
 * and getCategoryByUri can find nothing right after construction.
 */
package com.vallenex.android.backoffice.vod;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvPresetObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.PagerPromise;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.ItvLog;
import com.vallenex.android.utils.async.Promise;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodStorefrontManager extends AbsDataManager {

    private final static String TAG = "VodStorefrontManager";

    /**
     * Published stripes, filled once by the filter promise's callback and emptied by cleanup.
     */
    private final ItvList<VodStorefrontParentCategory> categories = new ItvList<>();
    /**
     * Configured stripes in asset order, before they are matched against the server's filters;
     * cleanup leaves this list as it is.
     */
    private List<VodStorefrontParentCategory> baseList = new ArrayList<>();

    public static VodStorefrontManager instantiate(Context ctx, ItvEdgeManager edgeManager, SessionDataManager sessionDataManager) {
        return new VodStorefrontManager(ctx, edgeManager, sessionDataManager);
    }

    private VodStorefrontManager(Context ctx, final ItvEdgeManager edgeManager, SessionDataManager sessionDataManager) {
        super(edgeManager);
        baseList.addAll(getStripesList(ctx, sessionDataManager));
        edgeManager.getAvailableFiltersPromise(false, null)
                .then(edgeManager.getNetwork(), new Functions.F1<List<VodStorefrontParentCategory>, VodFilterResult>() {
                    @Override
                    public List<VodStorefrontParentCategory> apply(VodFilterResult result) {
                        // Flattens every group into one list so that each configured filter stripe
                        // is matched by id whichever group holds it.
                        List<VodFilterItem> filters = new ArrayList<>();
                        for (VodFilterGroup vodFilterGroup : result.getVodAvailableFilters()) {
                            filters.addAll(vodFilterGroup.getFilters());
                        }
                        List<VodStorefrontParentCategory> items = new ArrayList<>();
                        // Keeps the configured order. A filter stripe matches when its children
                        // string equals the filter id as decimal text; for example, "12" matches
                        // id 12. The first match wins, and a configured filter the server no
                        // longer offers is dropped. The replacement keeps the configured title
                        // resource but carries the server's name, which getTitle prefers.
                        for (VodStorefrontParentCategory parentCategory : baseList) {
                            if (parentCategory instanceof VodStorefrontCategoryStripe) {
                                items.add(parentCategory);
                            } else if (parentCategory.getStripeType().equals(StripeType.ALL_FILTERS)) {
                                items.add(parentCategory);
                            } else {
                                for (VodFilterItem filterItem : filters) {
                                    if (parentCategory.getChildren().equals(String.valueOf(filterItem.getId()))) {
                                        VodStorefrontFilterStripe vodStorefrontFilterStripe =
                                                new VodStorefrontFilterStripe(
                                                        String.valueOf(filterItem.getId()),
                                                        parentCategory.getTitleResId(),
                                                        filterItem.getName(),
                                                        StripeType.FILTER
                                                );
                                        items.add(vodStorefrontFilterStripe);
                                        break;
                                    }
                                }
                            }
                        }
                        return items;
                    }
                }).subscribe(new Promise.AbstractCallback<List<VodStorefrontParentCategory>>() {
                    @Override
                    protected void onArrival(List<VodStorefrontParentCategory> vodStorefrontParentCategories) {
                        categories.addAll(vodStorefrontParentCategories);
                    }

                    @Override
                    protected void onError(Exception error) {
                        ItvLog.e(TAG, error.toString());
                        // In this fallback, only RECOMMENDATIONS and BOOKMARK entries are category
                        // stripes, so configured filter stripes are left out. The all-titles
                        // stripe is appended last, wherever the config placed it.
                        for (VodStorefrontParentCategory parentCategory : baseList) {
                            if (parentCategory instanceof VodStorefrontCategoryStripe) {
                                categories.add(parentCategory);
                            }
                        }
                        categories.add(getAllTitlesStripe());
                    }
                });
    }

    /**
     * Each entry's "stripe_type" must name a StripeType constant. A missing or unknown value makes
     * valueOf throw IllegalArgumentException, which this catch does not handle, so it escapes the
     * constructor. I/O and JSON errors are logged and return the stripes parsed before the error,
     * possibly none.
     */
    private List<VodStorefrontParentCategory> getStripesList(Context ctx, SessionDataManager sessionDataManager) {
        AssetManager am = ctx.getAssets();
        List<VodStorefrontParentCategory> items = new ArrayList<>();
        try (InputStream inputStream = am.open("vod-storefront-config.json")) {
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            String json = new String(buffer, "UTF-8");
            JSONArray categoriesArray = new JSONArray(json);
            for (int i = 0; i < categoriesArray.length(); i++) {
                JSONObject stripeJson = categoriesArray.getJSONObject(i);
                String type = stripeJson.optString("stripe_type", "");
                StripeType stripeType = StripeType.valueOf(type);

                switch (stripeType) {
                    case RECOMMENDATIONS:
                        // Adds a recommendations stripe only when the session holds a non-empty
                        // "vodRecommendationsPath", which becomes the stripe's URI.
                        JSONObject recommendationsData = sessionDataManager.getRecommendationsData();
                        if (recommendationsData != null) {
                            String recommendationsPath = recommendationsData.optString("vodRecommendationsPath");
                            if (!TextUtils.isEmpty(recommendationsPath)) {
                                items.add(new VodStorefrontCategoryStripe(recommendationsPath, R.string.just_for_you, StripeType.RECOMMENDATIONS));
                            }
                        }
                        break;
                    case BOOKMARK:
                        String uri;
                        uri = "/api/user/bookmark/list?type=vod";
                        items.add(new VodStorefrontCategoryStripe(uri, R.string.stripe_vod_continue_watch, StripeType.BOOKMARK));
                        break;
                    case ALL_FILTERS:
                        items.add(getAllTitlesStripe());
                        break;
                    case FILTER:
                        // An entry without "filter_id" is skipped. The stripe starts with an empty
                        // name and a placeholder title; its name is filled in only once the
                        // server's filters arrive.
                        String filterId = stripeJson.optString("filter_id", "");
                        if (!TextUtils.isEmpty(filterId)) {
                            items.add(new VodStorefrontFilterStripe(filterId, R.string.empty_filter_name, "", stripeType));
                        }
                        break;
                }
            }
        } catch (IOException | JSONException e) {
            ItvLog.w(TAG, e.getMessage());
        }
        return items;
    }

    /**
     * Built with an empty URI; its ALL_FILTERS type is what the constructor keeps without matching
     * it.
     */
    private VodStorefrontParentCategory getAllTitlesStripe() {
        return new VodStorefrontFilterStripe("", R.string.filters_all_titles, "", StripeType.ALL_FILTERS);
    }

    @Override
    public void cleanup() {
        categories.clear();
    }

    /**
     * Always returns null for this manager; the same holds for parse.
     */
    @Override
    public <T extends CommonInfo> T get(CommonInfo commonInfo) throws EdgeCommException, IOException, InstantiationException {
        return null;
    }

    @Override
    public <T extends CommonInfo> T parse(JSONObject jObject) throws EdgeCommException, InstantiationException {
        return null;
    }

    public List<ItvParentObject> getCategoriesList() {
        // Hands out the live list, not a copy, viewed as parent objects through a raw-type cast.
        return (List<ItvParentObject>) (List) categories;
    }

    /**
     * Linear scan that returns the first category with an equal URI, or null.
     */
    public CommonInfo getCategoryByUri(String uri) {
        for (CommonInfo category : categories) {
            if (category.getUri().equals(uri)) {
                return category;
            }
        }
        return null;
    }

    public static boolean isShowProgressBar(CommonInfo category) {
        return category.getChildren().equals("/api/user/bookmark/list?type=vod") || category.getChildren().equals("CHANNELS_ROOT");
    }

    /**
     * Base storefront stripe: a preset object plus its StripeType. The type is written as its
     * ordinal after the base fields, so writer and reader must share the same constant order.
     */
    public static class VodStorefrontParentCategory extends ItvPresetObject implements Parcelable {

        private StripeType stripeType;

        VodStorefrontParentCategory(String uri, int title, StripeType stripeType) {
            super(uri, title);
            this.stripeType = stripeType;
        }

        VodStorefrontParentCategory(Parcel in) {
            super(in);
            this.stripeType = StripeType.values()[in.readInt()];
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(stripeType.ordinal());
        }

        public static final Parcelable.Creator<VodStorefrontParentCategory> CREATOR = new Parcelable.Creator<VodStorefrontParentCategory>() {
            public VodStorefrontParentCategory createFromParcel(Parcel in) {
                return new VodStorefrontParentCategory(in);
            }

            public VodStorefrontParentCategory[] newArray(int size) {
                return new VodStorefrontParentCategory[size];
            }
        };

        public StripeType getStripeType() {
            return stripeType;
        }
    }

    public static class VodStorefrontCategoryStripe extends VodStorefrontParentCategory implements Parcelable {

        VodStorefrontCategoryStripe(String uri, int title, StripeType stripeType) {
            super(uri, title, stripeType);
        }

        VodStorefrontCategoryStripe(Parcel in) {
            super(in);
        }

        public static final Parcelable.Creator<VodStorefrontCategoryStripe> CREATOR = new Parcelable.Creator<VodStorefrontCategoryStripe>() {
            public VodStorefrontCategoryStripe createFromParcel(Parcel in) {
                return new VodStorefrontCategoryStripe(in);
            }

            public VodStorefrontCategoryStripe[] newArray(int size) {
                return new VodStorefrontCategoryStripe[size];
            }
        };
    }

    /**
     * Filter stripe whose server-supplied filter name, once known, replaces the resource-based
     * title.
     */
    public static class VodStorefrontFilterStripe extends VodStorefrontParentCategory implements Parcelable {

        private final String filterName;

        VodStorefrontFilterStripe(String uri, int id, String filterName, StripeType stripeType) {
            super(uri, id, stripeType);
            this.filterName = filterName;
        }

        VodStorefrontFilterStripe(Parcel in) {
            super(in);
            this.filterName = in.readString();
        }

        public static final Parcelable.Creator<VodStorefrontFilterStripe> CREATOR = new Parcelable.Creator<VodStorefrontFilterStripe>() {
            public VodStorefrontFilterStripe createFromParcel(Parcel in) {
                return new VodStorefrontFilterStripe(in);
            }

            public VodStorefrontFilterStripe[] newArray(int size) {
                return new VodStorefrontFilterStripe[size];
            }
        };

        public String getFilterName() {
            return filterName;
        }

        /**
         * While the name is empty, for example for a freshly configured filter stripe, the
         * resource title is shown instead.
         */
        @Override
        public String getTitle() {
            String filterName = getFilterName();
            return TextUtils.isEmpty(filterName) ? super.getTitle() : filterName;
        }

        /**
         * The name is written after the parent's fields, matching the Parcel constructor's read
         * order.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(filterName);
        }

        /**
         * The children string is parsed as the filter id and paired with the title resource text
         * and a count of 0. For the all-titles stripe, Long.valueOf("") throws
         * NumberFormatException, which is ignored, so the pager gets an empty filter list.
         */
        @Override
        protected PagerPromise.PageFactory<List<CommonInfo>> makePagerFactory() {
            ItvSession itvSession = ItvSession.getInstance();
            List<VodFilterItem> filterItems = new ArrayList<>(1);
            try {
                VodFilterItem filterItem = new VodFilterItem(Long.valueOf(getChildren()), itvSession.getContext().getString(getTitleResId()), 0);
                filterItems.add(filterItem);
            } catch (NumberFormatException ignored) {
            }
            return new PagerPromise.VodFilterStripePageFactory(itvSession, this, filterItems);
        }
    }

    /**
     * Declaration order matters because parent categories parcel their type by ordinal.
     */
    public enum StripeType {
        RECOMMENDATIONS,
        BOOKMARK,
        ALL_FILTERS,
        FILTER;
    }
}
