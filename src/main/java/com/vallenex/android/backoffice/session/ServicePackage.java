/*
 * Parses a back-office JSON response into named packages of known features and keeps the active
 * package's feature set in a static singleton that session code queries. The private constructor
 * walks packages, then features. A `package` or `feature` entry may be an array or a single
 * object; both are read the same way. Each feature is mapped through `Feature.getByKey` and added
 * through `FeatureList.add`, which also stores any required parameter in shared preferences.
 * `instantiate` must run before `getInstance`, and every change to the current set goes through
 * `filterDependencies`, which drops SOFT_REMOTE whenever MSE is absent.
 */
package com.vallenex.android.backoffice.session;

import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallenex.android.ItvFusionApp;
import com.vallenex.android.utils.ItvLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServicePackage {

    static private final String TAG = ServicePackage.class.getSimpleName();

    /**
     * Each constant pairs with the display key used as the feature `name` in the JSON response;
     * the enum constant name is not matched against the response.
     */
    public enum Feature {
        EPG("EPG"), VOD("VOD Catalog"), REMOTE_SCHEDULER("Remote Scheduling Mobile"), PLAYBACK("Video playback"),
        MSE("Multiscreen Experience"), SOFT_REMOTE("Soft Remote Control"), RECOMMENDATIONS("Recommendations"),
        CATCHUP_TV("Mobile CatchUp TV"), RESTART_TV("Mobile Restart TV"), REVERSE_EPG("Mobile Reverse EPG"),
    CAST("OTT Chromecast"), MXRECOMMENDATIONS("MXRecommendations"), BRANDING("Runtime Branding"), PROMO("Rotating Static Banner"), APP_LIBRARY("App Library");

        private final String mKey;
        /**
         * Mutable state on a shared enum constant, written by `FeatureList.add`. Every list
         * holding the feature sees the last value written, and a feature added through
         * `ServicePackage.add` keeps whatever parameter was set before.
         */
        private String mParameter;

        Feature(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        public String getParameter() {
            return mParameter;
        }

        /**
         * Linear, case-sensitive match on the display key rather than the constant name: "VOD
         * Catalog" gives VOD, while "VOD" gives null, which callers treat as an unknown feature.
         */
        public static Feature getByKey(String key) {
            for (Feature item : Feature.values()) {
                if (item.getKey().equals(key)) {
                    return item;
                }
            }

            return null;
        }
    }

    /**
     * Features that are only accepted with a non-empty parameter; the static block registers CAST
     * alone.
     */
    private static final FeatureList FEATURES_WITH_PARAMETERS  = new FeatureList();
    static {
        FEATURES_WITH_PARAMETERS.add(Feature.CAST);
    }

    public static class FeatureList extends ArrayList<Feature> {
        private static final long serialVersionUID = 1L;

        public FeatureList() {
            super();
        }

        public FeatureList(int capacity) {
            super(capacity);
        }

        public FeatureList(FeatureList source) {
            super(source);
        }

        /**
         * Equality is decided by the summed enum hash codes, so order is ignored: [EPG, VOD]
         * equals [VOD, EPG].
         */
        @Override
        public boolean equals(Object o) {
            return o != null && o instanceof FeatureList
                    && hashCode() == o.hashCode();
        }

        @Override
        public int hashCode() {
            // Order-independent sum of element hash codes, kept consistent with `equals` above.
            int result = 0;
            for (Feature item : this) {
                result += item.hashCode();
            }

            return result;
        }

        /**
         * For CAST an empty or null parameter logs an error and the feature is not added at all. A
         * non-empty one is first persisted to preferences and then written onto the constant.
         * Other features are added with whatever parameter is given, including empty.
         */
        public void add(Feature feature, String parameter) {
            if (FEATURES_WITH_PARAMETERS.contains(feature)) {
                if (TextUtils.isEmpty(parameter)) {
                    ItvLog.e(TAG, "Feature " + feature + " is missing required parameter");
                    return;
                } else {
                    saveFeatureParamToSharedPrefs(feature, parameter);
                }
            }

            feature.mParameter = parameter;
            super.add(feature);
        }
    }

    private static ServicePackage mInstance = null;

    private FeatureList mCurrentFeatureSet;
    private static final String HADRCODED_FEATURE_SET = "_hardcoded_feature_set";

    /**
     * Uses the application instance as context; `apply()` writes asynchronously, so a read made
     * immediately afterwards may come from the in-memory copy.
     */
    private static void saveFeatureParamToSharedPrefs(@NonNull Feature feature, String parameterValue) {
        PreferenceManager.getDefaultSharedPreferences(ItvFusionApp.getInstance())
                .edit().putString(getFeatureSharedPrefsKey(feature), parameterValue).apply();
    }

    /**
     * Returns null when no parameter was ever saved for the feature. Because the value lives in
     * default shared preferences, it can outlast the current `ServicePackage` instance.
     */
    @Nullable
    public static String getFeatureParamFromSharedPrefs(@NonNull Feature feature) {
        return PreferenceManager.getDefaultSharedPreferences(ItvFusionApp.getInstance())
                .getString(getFeatureSharedPrefsKey(feature), null);
    }

    @NonNull
    private static String getFeatureSharedPrefsKey(@NonNull Feature feature) {
        // Built from the enum constant name rather than the display key, e.g. CAST gives
        // "ServicePackage_CAST".
        return ServicePackage.class.getSimpleName() + "_" + feature.name();
    }

    /**
     * Collects every named package into a map and then keeps only the one named by
     * `activePackage`. Entries that are not objects, and packages without a name, are skipped.
     */
    private ServicePackage(JSONObject response) {
        Map<String, FeatureList> features = new HashMap<>();

        JSONObject tmp = response.optJSONObject("packages");

        if (tmp != null) {
            JSONArray packages = tmp.optJSONArray("package");
            // Normalises a lone package object into a one-element array so the loop below handles
            // both shapes.
            if (packages == null) {
                JSONObject uniquePackage = tmp.optJSONObject("package");
                if (uniquePackage != null) {
                    packages = new JSONArray();
                    packages.put(uniquePackage);
                }
            }

            if (packages != null) {
                JSONObject packageInfo;
                FeatureList feats;
                JSONArray featureList;
                JSONObject featuresSet;
                JSONObject featureData;
                String tmpStr;
                String paramStr;
                Feature tmpFeature;

                int len = packages.length();
                for (int i = 0; i < len; i++) {
                    packageInfo = packages.optJSONObject(i);

                    if (packageInfo == null) {
                        continue;
                    }

                    String packageName = packageInfo.optString("name", null);
                    if (packageName == null) {
                        continue;
                    }

                    feats = new FeatureList();
                    featuresSet = packageInfo.optJSONObject("features");

                    if (featuresSet != null) {
                        featureList = featuresSet.optJSONArray("feature");

                        // Same normalisation for features; when `feature` is missing entirely, an
                        // empty array is used and the package ends up with no features.
                        if (featureList == null) {
                            JSONObject uniqueFeature = featuresSet.optJSONObject("feature");
                            featureList = new JSONArray();
                            if (uniqueFeature != null) {
                                featureList.put(uniqueFeature);
                            }
                        }

                        for (int j = 0, jlen = featureList.length(); j < jlen; j++) {
                            featureData = featureList.optJSONObject(j);

                            if (featureData == null) {
                                continue;
                            }

                            tmpStr = featureData.optString("name");
                            if (tmpStr == null) {
                                continue;
                            }

                            tmpFeature = Feature.getByKey(tmpStr);

                            if (tmpFeature != null) {
                                // Missing parameters become "" and are trimmed, so a CAST entry
                                // with a blank parameter is rejected by `FeatureList.add`.
                                paramStr = featureData.optString("parameter", "").trim();

                                feats.add(tmpFeature, paramStr);
                            } else {
                                ItvLog.d(TAG, "Unknown feature " + tmpStr);
                            }
                        }
                    }

                    // If two packages share a name, the later one replaces the earlier.
                    features.put(packageName, feats);
                }
            }
        }

        // A missing or unknown `activePackage` makes the lookup return null, which `setFeatures`
        // turns into an empty set rather than failing. `mCurrentFeatureSet` is therefore non-null
        // before it is logged.
        setFeatures(features.get(response.optString("activePackage", null)));
        ItvLog.d(TAG,mCurrentFeatureSet.toString());
    }

    /**
     * Replaces any previous instance. A call with no feature arguments passes an empty array, not
     * null, so the parsed set is replaced by an empty one; only an explicit null array keeps the
     * parsed set.
     */
    public static void instantiate(JSONObject json, Feature ... features) {
        mInstance = new ServicePackage(json);
        
        if (features != null) {
            mInstance.setFeatures(features);
        }
    }

    public static boolean isInstantiated() {
        // Requires both the instance and its current set, so callers can test this before calling
        // `getInstance`.
        return mInstance != null && mInstance.mCurrentFeatureSet != null;
    }

    /**
     * Throws a checked exception rather than returning null, which forces every caller to handle
     * the not-yet-instantiated case.
     */
    static ServicePackage getInstance() throws InstantiationException {
        if (mInstance == null) {
            throw new InstantiationException(ServicePackage.class.getSimpleName() + " is not instantiated");
        }
        return mInstance;
    }

    /**
     * Enforces the rule that soft remote depends on multiscreen. It runs after every change, so
     * SOFT_REMOTE can never stay in the set without MSE.
     */
    private void filterDependencies(){
        if(!has(Feature.MSE))
            remove(Feature.SOFT_REMOTE);
    }

    boolean has(Feature feature) {
       return mCurrentFeatureSet.contains(feature);
    }

    /**
     * Only a successful removal re-runs the dependency filter. For example, removing MSE also
     * drops SOFT_REMOTE. The nested `remove(SOFT_REMOTE)` then finds MSE still absent, tries
     * again, gets false and stops.
     */
    boolean remove(Feature feature) {
        if(mCurrentFeatureSet.remove(feature)){
            filterDependencies();
            return true;
        }
        return false;
    }

    /**
     * Uses the plain list add, so no parameter is checked or stored. Returns true even when the
     * filter drops the feature straight away, e.g. adding SOFT_REMOTE while MSE is absent.
     */
    boolean add(Feature feature) {
        if(!has(feature)){
            mCurrentFeatureSet.add(feature);
            filterDependencies();
            return true;
        }
        return false;
    }

    /**
     * Copies into a fresh list, so later changes to the caller's list or array do not reach the
     * current set; duplicates in the input are kept.
     */
    private FeatureList setFeatures(List<Feature> features) {
        if (features == null) {
            features = new FeatureList();
        }

        mCurrentFeatureSet = new FeatureList(features.size());
        mCurrentFeatureSet.addAll(features);
        
        filterDependencies();

        return mCurrentFeatureSet;
    }

    private FeatureList setFeatures(Feature ...features) {
        return setFeatures(Arrays.asList(features));
    }

    /**
     * Returns a copy, so callers cannot change the active set except through `add` and `remove`.
     */
    FeatureList getAssignedFeatures() {
        return new FeatureList(mCurrentFeatureSet);
    }
}
