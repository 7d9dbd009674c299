/*
 * Checks that VodFilterResult reads its match count, active filters, available filter groups and
 * filtered titles, and that addNextPage appends the titles of a later page. Small builders make
 * asset and filter JSON, and titles() reads the filtered list back as titles in order. Each test
 * starts a session before it builds any result.
 */
package com.vallenex.android.backoffice.vod;

import static org.junit.Assert.assertEquals;

import com.vallenex.android.TestSession;
import com.vallenex.android.interfaces.CommonInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VodFilterResultTest {

    private static JSONObject asset(String id, String title) throws Exception {
        // The uri is derived from the id, so id m1 gives /api/content/vod/assets/m1.
        return new JSONObject().put("contentType", "ASSET").put("contentId", id).put("uri", "/api/content/vod/assets/" + id)
                .put("title", title);
    }

    private static JSONObject filter(long id, String name, int matching) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("matchingVods", matching);
    }

    private static List<String> titles(VodFilterResult result) {
        List<String> titles = new ArrayList<>();
        // Reads the list in its stored order, so the comparisons below also check order.
        for (CommonInfo item : result.getFilteredVodList()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void aResultHoldsItsFiltersAndTitlesAndTakesTheNextPage() throws Exception {
        TestSession.start();
        JSONObject genre = new JSONObject().put("id", 1).put("name", "Genre")
                .put("vodFilters", new JSONArray().put(filter(101, "Action", 2)).put(filter(102, "Drama", 3)));
        VodFilterResult result = new VodFilterResult(new JSONObject().put("matchingVods", 3)
                .put("activeVodFilters", new JSONArray().put(filter(102, "Drama", 3)))
                .put("availableVodFilters", new JSONArray().put(genre))
                .put("filteredVods", new JSONArray().put(asset("m1", "The Silent Harbor")).put(asset("m6", "Quiet Letters"))), 50);

        assertEquals(3, result.getMatchingVodCount());
        // This passes only if VodFilterItem's equals matches two items built from the same filter
        // JSON.
        assertEquals(Arrays.asList(new VodFilterItem(filter(102, "Drama", 3))), result.getActiveVodFilters());
        VodFilterGroup group = result.getVodAvailableFilters().get(0);
        assertEquals("Genre", group.getName());
        assertEquals("Drama", group.getFilters().get(1).getName());
        assertEquals(3, group.getFilters().get(1).getMatchingVodCount());
        assertEquals(Arrays.asList("The Silent Harbor", "Quiet Letters"), titles(result));

        // The next page brings no filters, and the group count checked below stays at 1.
        result.addNextPage(new VodFilterResult(new JSONObject().put("matchingVods", 3)
                .put("filteredVods", new JSONArray().put(asset("s1", "Harbor Lights"))), 50));
        // The new title is appended after the existing two, in page order.
        assertEquals(Arrays.asList("The Silent Harbor", "Quiet Letters", "Harbor Lights"), titles(result));
        assertEquals(1, result.getVodAvailableFilters().size());

        // A result without a filteredVods key gives an empty title list.
        assertEquals(Arrays.asList(), titles(new VodFilterResult(new JSONObject().put("matchingVods", 0), 50)));
    }

    @Test
    public void aFirstPageWithoutVodsTakesTheNextPage() throws Exception {
        TestSession.start();
        // The first page has no filteredVods key at all, yet addNextPage still appends the later
        // page's titles to it.
        VodFilterResult result = new VodFilterResult(new JSONObject().put("matchingVods", 1), 50);

        result.addNextPage(new VodFilterResult(new JSONObject().put("matchingVods", 1)
                .put("filteredVods", new JSONArray().put(asset("s1", "Harbor Lights"))), 50));
        assertEquals(Arrays.asList("Harbor Lights"), titles(result));
    }
}
