/*
 * Builds the ordered list of home-screen recommendation stripes and fetches their content. The
 * constructor reads an index order from a resource array, keeps only the stripe templates whose
 * feature the session offers, and turns each into a category, resolving its path from the
 * backoffice config. promiseRecommendations then starts one paging request per category and joins
 * them into a list of lists in category order. The static application context set by the
 * constructor is also what RecommendationCategory titles are read from, so a manager must be built
 * before any title is asked for.
 */
package com.vallenex.android.backoffice.recommendations;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvParentObject;
import com.vallenex.android.ItvPresetObject;
import com.vallenex.android.ItvSession;
import com.vallenex.android.R;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.backoffice.session.ServicePackage.Feature;
import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.backoffice.tv.EpgDataManager;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;
import com.vallenex.android.utils.Functions;
import com.vallenex.android.utils.async.Present;
import com.vallenex.android.utils.async.Promise;
import com.vallenex.android.utils.async.PromiseGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class MXRecommendationManager extends AbsDataManager {
    private static final String TAG = MXRecommendationManager.class.getSimpleName();
    /**
     * Refresh interval given to ROOT and to the continue-watch and app-library templates, in place
     * of a period in milliseconds.
     */
    public static final long NO_REFRESH = -1;

    /**
     * Written by every constructor call and read by RecommendationCategory.getTitle, so it holds
     * the most recently passed application context.
     */
    private static Context applicationContext;
    @Nullable
    private final EpgDataManager epgDataManager;

    /**
     * 5 minutes is 300000 ms, used by both live TV stripes; 1 hour is 3600000 ms, used by the VOD
     * recommendation and trending stripes.
     */
    private static final long MIN_REFRESH_PERIOD = TimeUnit.MINUTES.toMillis(5);
    private static final long MAX_REFRESH_PERIOD = TimeUnit.HOURS.toMillis(1);
    /**
     * Template feature is RECOMMENDATIONS, which the constructor never enables, so ROOT is never
     * placed in categories.
     */
    public static final RecommendationCategory ROOT = new RecommendationCategory(new CategoryTemplate(TAG, 0, Feature.RECOMMENDATIONS, NO_REFRESH), TAG, null);

    private final ItvList<ItvParentObject> categories = new ItvList<>();
    private final ItvList<CommonInfo> scheduledForLoading = new ItvList<>();

    @SuppressWarnings("unchecked")
    protected MXRecommendationManager(Context applicationContext, JSONObject backofficeCfg, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager, @Nullable EpgDataManager epgDataManager) {
        super(edgeManager);
        this.epgDataManager = epgDataManager;

        // Storing getApplicationContext rather than the passed context keeps the static field from
        // holding a shorter-lived context such as an activity.
        MXRecommendationManager.applicationContext = applicationContext.getApplicationContext();
        // Only EPG, VOD and APP_LIBRARY can be enabled here, so a template with any other feature
        // is never added.
        final List<Feature> enabledFeatures = new ArrayList<>();
        if (sessionDataManager.hasLiveTv()) {
            enabledFeatures.add(Feature.EPG);
        }
        if (sessionDataManager.hasVod()) {
            enabledFeatures.add(Feature.VOD);
        }
        if (sessionDataManager.hasAppLibrary()) {
            enabledFeatures.add(Feature.APP_LIBRARY);
        }

        {
            // Each entry is an index into STRIPES; an entry that is not an integer reads as -1
            // through getInt's default.
            TypedArray ta = MXRecommendationManager.applicationContext.getResources().obtainTypedArray(R.array.stripes_ordering);
            final int[] stripesOrder = new int[ta.length()];
            for (int i = 0, len = ta.length(); i < len; i++) {
                stripesOrder[i] = ta.getInt(i, -1);
            }
            // The TypedArray must be recycled and is not touched after this; the indices were
            // already copied into stripesOrder.
            ta.recycle();

            for (int i : stripesOrder) {
                // Example: an order of {4, 2, 9} adds continue-watch then VOD recommendations and
                // skips 9, since STRIPES has 6 entries. An index listed twice adds its stripe
                // twice.
                if (i != -1 && i < STRIPES.length) {
                    CategoryTemplate stripe = STRIPES[i];
                    if (enabledFeatures.contains(stripe.feature)) {
                        addCategory(stripe, backofficeCfg, epgDataManager);
                    }
                }
            }
        }
    }

    @Override
    public void cleanup() {

    }

    @Nullable
    public static MXRecommendationManager instantiate(Context applicationContext, JSONObject backofficeCfg, SessionDataManager sessionDataManager, ItvEdgeManager edgeManager, EpgDataManager epgDataManager) {
        // Null means no stripe survived, e.g. the session has none of the three features or the
        // config lacks every path key.
        MXRecommendationManager db = new MXRecommendationManager(applicationContext, backofficeCfg, sessionDataManager, edgeManager, epgDataManager);
        return (db.categories.size() > 0) ? db : null;
    }

    @SuppressWarnings("WeakerAccess")
    private void addCategory(CategoryTemplate template, JSONObject backofficeCfg, EpgDataManager epgDataManager) {
        ItvParentObject category = null;
        final String path;
        // The app-library stripe uses the shared AppLibraryItem root; path stays null so the
        // RecommendationCategory branch below is skipped.
        if (template.titleResourceId == R.string.app_library) {
            category = AppLibraryItem.getRoot(applicationContext);
            path = null;
        } else {
            // Continue-watch already carries a real API path; every other template path is a key
            // into backofficeCfg.
            if (template.titleResourceId == R.string.stripe_vod_continue_watch) {
                path = template.getPath();
            } else {
                // optString yields an empty string for a missing key, so a config without
                // "vodTrendingPath" makes isEmpty true and that stripe is dropped.
                path = backofficeCfg.optString(template.getPath());
            }
        }

        if (category == null && !TextUtils.isEmpty(path)) {
            category = new RecommendationCategory(template, path, epgDataManager);
        }
        // Also drops the app-library stripe when getRoot returns null.
        if (category != null) {
            categories.add(category);
        }
    }

    /**
     * Immutable stripe description. It is parcelled as path, title id, feature ordinal and refresh
     * interval, and the Parcel constructor reads the same four in the same order.
     */
    private static class CategoryTemplate implements Parcelable {
        @NonNull
        final String path;
        final int titleResourceId;
        @NonNull
        final Feature feature;
        final long refreshIntervalMillis;

        private CategoryTemplate(@NonNull String path, int titleResourceId, @NonNull Feature feature, long refreshIntervalMillis) {
            this.path = path;
            this.titleResourceId = titleResourceId;
            this.feature = feature;
            this.refreshIntervalMillis = refreshIntervalMillis;
        }

        public String getPath() {
            return path;
        }

        public int getTitleResourceId() {
            return titleResourceId;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.path);
            dest.writeInt(this.titleResourceId);
            dest.writeInt(this.feature.ordinal());
            dest.writeLong(this.refreshIntervalMillis);
        }

        public CategoryTemplate(Parcel in) {
            this.path = in.readString();
            this.titleResourceId = in.readInt();
            // Feature is restored by ordinal, so the Feature enum must have the same order on the
            // writing and reading side.
            this.feature = Feature.values()[in.readInt()];
            this.refreshIntervalMillis = in.readLong();
        }

        public static final Creator<CategoryTemplate> CREATOR = new Creator<CategoryTemplate>() {
            @Override
            public CategoryTemplate createFromParcel(Parcel source) {
                return new CategoryTemplate(source);
            }

            @Override
            public CategoryTemplate[] newArray(int size) {
                return new CategoryTemplate[size];
            }
        };
    }

    @SuppressWarnings("WeakerAccess")
    public static class RecommendationCategory extends ItvPresetObject implements Parcelable {
        private final EpgDataManager epgDataManager;
        private long lastUpdated;
        private final CategoryTemplate template;

        private RecommendationCategory(CategoryTemplate template, String path, EpgDataManager epgDataManager) {
            super(path, template.titleResourceId);
            this.template = template;
            this.epgDataManager = epgDataManager;
        }

        @Override
        public long getRefreshIntervalMillis() {
            // 300000 for live TV stripes, 3600000 for VOD recommendations and trending, -1 for the
            // rest.
            return template.refreshIntervalMillis;
        }

        @NonNull
        public Feature getFeature() {
            return template.feature;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public String getTitle() {
            // Relies on the static context set by the manager constructor; title ids come from the
            // template, not from the superclass.
            return applicationContext.getString(template.titleResourceId);
        }

        @Override
        public String getContentId() {
            return template.path;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order is superclass data, lastUpdated, then template; the Parcel constructor reads
            // them back in exactly this order.
            super.writeToParcel(dest, flags);
            dest.writeLong(this.lastUpdated);
            dest.writeParcelable(template, flags);
        }

        RecommendationCategory(Parcel in) {
            super(in);
            this.lastUpdated = in.readLong();
            this.template = in.readParcelable(CategoryTemplate.class.getClassLoader());
            // The EPG manager is not parcelled; a recreated category takes the current session's
            // EPG instead of the one given at construction.
            this.epgDataManager = ItvSession.getInstance().getEpg();
        }

        public static final Creator<RecommendationCategory> CREATOR = new Creator<RecommendationCategory>() {
            @Override
            public RecommendationCategory createFromParcel(Parcel source) {
                return new RecommendationCategory(source);
            }

            @Override
            public RecommendationCategory[] newArray(int size) {
                return new RecommendationCategory[size];
            }
        };

    }

    public static final String CONTINUE_WATCH_ROOT = "/api/user/bookmark/list?type=vod";

    /**
     * Array position is the index used by the stripes_ordering resource: 0 and 1 live TV, 2 and 3
     * VOD, 4 continue-watch, 5 app library.
     */
    private static final CategoryTemplate[] STRIPES = {
            new CategoryTemplate("livetvRecommendationsPath", R.string.stripe_livetv_recommendations, Feature.EPG, MIN_REFRESH_PERIOD),
            new CategoryTemplate("livetvTrendingPath", R.string.stripe_livetv_trending, Feature.EPG, MIN_REFRESH_PERIOD),
            new CategoryTemplate("vodRecommendationsPath", R.string.stripe_vod_recommendations, Feature.VOD, MAX_REFRESH_PERIOD),
            new CategoryTemplate("vodTrendingPath", R.string.stripe_vod_trending, Feature.VOD, MAX_REFRESH_PERIOD),
            new CategoryTemplate(CONTINUE_WATCH_ROOT, R.string.stripe_vod_continue_watch, Feature.VOD, NO_REFRESH),
            new CategoryTemplate(AppLibraryItem.class.getSimpleName(), R.string.app_library, Feature.APP_LIBRARY, NO_REFRESH),
    };

    @SuppressWarnings("RedundantThrows")
    @Override
    public <T extends CommonInfo> T get(CommonInfo searchBy) throws EdgeCommException, InstantiationException {
        // Returns null for every argument.
        return null;
    }

    @SuppressWarnings({"RedundantThrows", "unchecked"})
    @Override
    public <T extends CommonInfo> T parse(JSONObject jsonData) throws EdgeCommException, InstantiationException {
        // Returns null for every input.
        return null;
    }

    /**
     * Returns promised list of recommendations. The list will contain an entry for each category,
     * and these entries will follow the same order in which Recommendation Manager fetched each.
     * Empty lists indicate a category for which data could not be fetched.
     *
     * @return a promise for List of recommended content.
     */
    public PromiseGroup<List<List<CommonInfo>>, List<CommonInfo>> promiseRecommendations() {
        // One request per category, added in the same order as categories, which fixes the order
        // of the combined result.
        ArrayList<Promise<List<CommonInfo>>> asyncRequests = new ArrayList<>();

        for (ItvParentObject cat : categories) {
            asyncRequests.add(promiseSubCategory(cat));
        }

        return new PromiseGroup<>(new Functions.FN<Future<List<List<CommonInfo>>>, Future<List<CommonInfo>>>() {
            @Override
            public Future<List<List<CommonInfo>>> apply(Future<List<CommonInfo>>[] in) {
                List<List<CommonInfo>> recommendations = new ArrayList<>();
                // The futures arrive in request order; any exception from get becomes an empty
                // list in that slot. Example: with three categories where the second fails, the
                // result is [first, [], third], one entry per category.
                for (Future<List<CommonInfo>> recommendation : in) {
                    try {
                        recommendations.add(recommendation.get());
                    } catch (Exception ignored) {
                        recommendations.add(new ArrayList<CommonInfo>());
                    }
                }
                // Wraps the already assembled list as a Future so the group yields it directly.
                return new Present<>(recommendations);
            }
        }, asyncRequests);
    }

    /**
     * Returns a promise to provide list of items associated with the specified category.
     *
     * @param category to fetch items for.
     * @return a promise to evaluate to category content.
     */
    public Promise<List<CommonInfo>> promiseSubCategory(final ItvParentObject category) {
        // The content comes from the category's own paging promise, chained through the session's
        // home manager; nothing is cached here.
        return ItvSession.getInstance().home().also(category.getPagingPromise(), null);
    }

    /**
     * Returns the recommendation categories enabled for the user's features.
     *
     * @return list of recommendation categories.
     */
    public List<ItvParentObject> getAllSubCategories() {
        // Returns the internal list itself, so changes made by a caller also affect
        // promiseRecommendations and isRootCategory.
        return categories;
    }

    @Override
    public boolean isRootCategory(CommonInfo askBy) {
        // Membership uses indexOf, so it follows the equals of the stored categories rather than
        // identity.
        return categories.indexOf(askBy) != -1;
    }
}
