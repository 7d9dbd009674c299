/*
 * Holds the VOD recommendations root and one extra category built from the last seen asset. The
 * root comes from a JSON template filled with the config's "vodRecommendationsPath" and the given
 * name. The last-seen category is rebuilt from stored preferences by initializeLastSeenAsset or
 * from a played asset by setLastSeenAsset. Until one of these succeeds, getAllSubCategories is
 * empty and getLastSeenCategory is null, which RecommendationsRoot checks before adding it to its
 * first page.
 */
package com.vallenex.android.backoffice.recommendations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vallenex.android.AbsDataManager;
import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.ItvPlayableObject;
import com.vallenex.android.backoffice.ItvEdgeManager;
import com.vallenex.android.constants.ItvObjectType;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.throwables.EdgeCommException;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provides the VOD recommendations root object and a category built from the last seen asset.
 */
public class RecommendationsDataManager extends AbsDataManager {
    private static final String TAG = RecommendationsDataManager.class.getSimpleName();
    /**
     * Both "uri" and "children" take the same URI placeholder, which is why it is replaced with
     * replaceAll while the single title placeholder uses replace.
     */
    private static final String RECOMMENDATIONS_ROOT = "{\"uri\":\"##RECOMENDATIONS_URI##\", \"contentType\":\"RECOMMENDATION\",\"children\":\"##RECOMENDATIONS_URI##\",\"title\":\"##RECOMENDATIONS_TITLE##\", \"contentId\":\"-1\"}";

    private int timeThreshold;
    public final RecommendationsRoot ROOT_VOD_RECOMMENDATIONS;
    private final ItvList<CommonInfo> scheduledForLoading = new ItvList<>();
    private ItvList<CommonInfo> vodRecommendationSubCategories;

    private String categoryTitle;
    private ItvRatedObject dummyCategory;
    private boolean lastSeenAssetSet = false;

    private String mRecommendationsUri;

    public RecommendationsDataManager(JSONObject backofficeCfg, String recommendationsRootName, String categoryTitle, ItvEdgeManager edgeManager) throws InstantiationException {
        super(edgeManager);

        try {
            // A missing path, or a missing or non-integer "timeThreshold", throws JSONException
            // and ends as InstantiationException.
            mRecommendationsUri = backofficeCfg.getString("vodRecommendationsPath");
            timeThreshold = backofficeCfg.getInt("timeThreshold");
            // Trims the path to a base ending in its last slash, e.g. "/api/vod/recs/123" becomes
            // "/api/vod/recs/"; a path whose only slash is at position 0, or that has none, stays
            // whole.
            int lastSlash = mRecommendationsUri.lastIndexOf("/");
            if(lastSlash > 0) {
                mRecommendationsUri = mRecommendationsUri.substring(0, lastSlash + 1);
            }

            // The root keeps the full untrimmed path; only the last-seen category uses the trimmed
            // base.
            JSONObject rootObject = new JSONObject(RECOMMENDATIONS_ROOT
                    .replaceAll("##RECOMENDATIONS_URI##", backofficeCfg.getString("vodRecommendationsPath"))
                    .replace("##RECOMENDATIONS_TITLE##", recommendationsRootName));

            ROOT_VOD_RECOMMENDATIONS = ItvJSONParser.parse(RecommendationsRoot.class, rootObject);
        } catch (JSONException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException e) {
            throw new InstantiationException(TAG + " could not be instantiated: " + e.toString());
        }

        vodRecommendationSubCategories = new ItvList<>();
        this.categoryTitle = categoryTitle;
        // A placeholder at index 0 so createDummyCategory can later replace it with set(0, ...);
        // it is not exposed while lastSeenAssetSet is false.
        dummyCategory = new ItvRatedObject(ItvObjectType.RECOMMENDATION);
        vodRecommendationSubCategories.add(dummyCategory);
    }

    private void createDummyCategory(String startingPoint, String id) throws JSONException {
        try {
            // Quoting escapes characters such as quotes and backslashes, and stripping the outer
            // quotes lets the escaped title sit inside the template string, e.g. Say "Hi" becomes
            // Say \"Hi\".
            String quotedTitle = JSONObject.quote(categoryTitle + " " + startingPoint);
            JSONObject dummyJson = new JSONObject(
                    RECOMMENDATIONS_ROOT
                            .replaceAll("##RECOMENDATIONS_URI##", mRecommendationsUri + id)
                            .replace("##RECOMENDATIONS_TITLE##",
                                    quotedTitle.substring(1, quotedTitle.length() - 1)));
            dummyCategory = ItvJSONParser.parse(ItvRatedObject.class, dummyJson);

        } catch (NoSuchMethodException e) {
            // Every reflection failure is rethrown as JSONException so callers handle one type; on
            // any failure dummyCategory and lastSeenAssetSet keep their old values.
            throw new JSONException(e.toString());
        } catch (InstantiationException e) {
            throw new JSONException(e.toString());
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        } catch (IllegalArgumentException e) {
            throw new JSONException(e.toString());
        } catch (InvocationTargetException e) {
            throw new JSONException(e.toString());
        }

        // Replaced and marked only after parsing succeeds, so a half-built category is never
        // exposed.
        vodRecommendationSubCategories.set(0, dummyCategory);
        lastSeenAssetSet = true;
    }

    public void initializeLastSeenAsset(Context applicationCtx) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationCtx);
        String lastSeenAssetTitle = preferences.getString("LAST_SEEN_ASSET_TITLE", null);
        String lastSeenAssetId = preferences.getString("LAST_SEEN_ASSET_ID_STRING", null);

        // Both stored values must be present; a title without an id, or the reverse, leaves the
        // state unchanged.
        if ((lastSeenAssetTitle != null) && (lastSeenAssetId != null)) {
            try {
                // A failed build is ignored, so startup continues without a last-seen category.
                createDummyCategory(lastSeenAssetTitle, lastSeenAssetId);
            } catch (JSONException ex) {
            }
        }
    }

    /**
     *
     * @param asset its title and playable id define the last seen category
     */
    public void setLastSeenAsset(ItvPlayableObject asset) {
        // A null asset is ignored and the current last-seen category stays.
        if (asset != null) {
            try {
                createDummyCategory(asset.getTitle(), asset.getPlayableId());
            } catch (JSONException ex) {
            }
        }
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public <T extends CommonInfo> T get(CommonInfo searchBy) throws EdgeCommException {
        // Returns null for every argument.
        return null;
    }

    @SuppressWarnings({"RedundantThrows", "unchecked"})
    @Override
    public <T extends CommonInfo> T parse(JSONObject jsonData) throws EdgeCommException {
        // Returns null for every input.
        return null;
    }

    public CommonInfo getVodRecommendationsRoot() {
        return ROOT_VOD_RECOMMENDATIONS;
    }

    public ItvList<CommonInfo> getAllSubCategories() {
        // Before a last-seen asset is set, each call returns a fresh empty list; afterwards it
        // returns the internal one-element list itself.
        if (lastSeenAssetSet) {
            return vodRecommendationSubCategories;
        } else {
            return new ItvList<CommonInfo>();
        }
    }

    @Override
    public boolean isRootCategory(CommonInfo askBy) {
        // Identity comparison, so only this instance's root matches.
        return askBy == ROOT_VOD_RECOMMENDATIONS;
    }

    public int getTimeThreshold() {
        return timeThreshold;
    }

    /**
     * Returns null until a last-seen asset has been set.
     */
    public CommonInfo getLastSeenCategory() {
        // Returns the current dummyCategory only once a build has succeeded.
        return lastSeenAssetSet ? dummyCategory : null;
    }
    
    @Override
    public void cleanup() {
        
    }
}
