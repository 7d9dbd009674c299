/*
 * Holds one answer to a VOD filter query: the total of matching VODs, the filters currently
 * applied, the filter groups still on offer, and the matching items. It is built either from the
 * server's JSON or around an existing list. addNextPage appends later pages into this result's own
 * list, so that list must accept additions.
 */
package com.vallenex.android.backoffice.vod;

import androidx.annotation.NonNull;

import com.vallenex.android.ItvList;
import com.vallenex.android.interfaces.CommonInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of filtering VOD list.
 */
public class VodFilterResult {
    private static final String AVAILABLE_VOD_FILTERS = "availableVodFilters";
    private static final String ACTIVE_VOD_FILTERS = "activeVodFilters";
    private static final String MATCHING_VOD_COUNT = "matchingVods";
    private static final String FILTERED_VOD_LIST = "filteredVods";

    private final ArrayList<VodFilterItem> activeVodFilters = new ArrayList<>();
    /**
     * Stays -1 unless a JSON response supplies the count.
     */
    private int matchingVods = -1;
    private final ArrayList<VodFilterGroup> vodAvailableFilters = new ArrayList<>();
    private final List<CommonInfo> filteredVodList;

    /**
     * Keeps the caller's list itself, so addNextPage changes it; both filter lists stay empty.
     */
    public VodFilterResult(List<CommonInfo> filteredVodList) {
        this.filteredVodList = filteredVodList;
    }

    /**
     * "matchingVods" is required and throws JSONException when missing. The active and available
     * filter arrays are optional and stay empty when absent. A missing "filteredVods" gives a new
     * empty list instead of null.
     */
    public VodFilterResult(JSONObject object, int count) throws JSONException {
        this.matchingVods = object.getInt(MATCHING_VOD_COUNT);
        JSONArray av = object.optJSONArray(ACTIVE_VOD_FILTERS);
        if (av != null) {
            for (int i = 0; i < av.length(); i++) {
                JSONObject item = av.getJSONObject(i);
                activeVodFilters.add(new VodFilterItem(item));
            }
        }
        av = object.optJSONArray(AVAILABLE_VOD_FILTERS);
        if (av != null) {
            for (int i = 0; i < av.length(); i++) {
                JSONObject item = av.getJSONObject(i);
                vodAvailableFilters.add(new VodFilterGroup(item));
            }
        }
        if (object.has(FILTERED_VOD_LIST)) {
            JSONArray jfvl = object.getJSONArray(FILTERED_VOD_LIST);
            ItvList<CommonInfo> vods = new ItvList<>();
            this.filteredVodList = vods.parseFromJSONArray(jfvl);
        } else {
            this.filteredVodList = new ArrayList<>();
        }
    }

    @NonNull
    ArrayList<VodFilterItem> getActiveVodFilters() {
        return activeVodFilters;
    }

    public int getMatchingVodCount() {
        return matchingVods;
    }

    @NonNull
    public ArrayList<VodFilterGroup> getVodAvailableFilters() {
        return vodAvailableFilters;
    }

    @NonNull
    public List<CommonInfo> getFilteredVodList() {
        return filteredVodList;
    }

    /**
     * Only the items grow; the count and the filters keep the first page's values.
     */
    public void addNextPage(VodFilterResult nextPage) {
        this.filteredVodList.addAll(nextPage.filteredVodList);
    }
}
