package com.vallenex.android.backoffice.vod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A named group of VOD filters, e.g. the genres, as listed in "availableVodFilters".
 */
public class VodFilterGroup {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String FILTERS = "vodFilters";

    private final long id;
    private final String name;
    private final List<VodFilterItem> filters;

    public VodFilterGroup(long id, String name, List<VodFilterItem> filters) {
        this.id = id;
        this.name = name;
        this.filters = filters;
    }

    /**
     * "id" and "name" are required. A group without a filter list has no filters.
     */
    public VodFilterGroup(JSONObject jFilterGroup) throws JSONException {
        this.id = jFilterGroup.getLong(ID);
        this.name = jFilterGroup.getString(NAME);
        this.filters = new ArrayList<>();
        JSONArray jFilters = jFilterGroup.optJSONArray(FILTERS);
        if (jFilters != null) {
            for (int i = 0; i < jFilters.length(); i++) {
                filters.add(new VodFilterItem(jFilters.getJSONObject(i)));
            }
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<VodFilterItem> getFilters() {
        return filters;
    }
}
