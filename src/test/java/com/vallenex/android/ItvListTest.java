/*
 * Checks how an ItvList is filled from a JSON array of items and then filtered by content type.
 * The fixture holds two CATEGORY items, one BUNDLE and one NEWSREEL item, which default parsing
 * drops. Each test compares titles in list order, so the assertions also check that order is kept.
 */
package com.vallenex.android;

import static org.junit.Assert.assertEquals;

import com.vallenex.android.constants.ItvObjectType;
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
public class ItvListTest {

    /**
     * The NEWSREEL item sits second, so the tests can see both that it is dropped and where it
     * lands when it is kept.
     */
    private static JSONArray items() throws Exception {
        return new JSONArray()
                .put(new JSONObject().put("contentType", "CATEGORY").put("uri", "/c1").put("title", "Movies"))
                .put(new JSONObject().put("contentType", "NEWSREEL").put("uri", "/x1").put("title", "Unknown kind"))
                .put(new JSONObject().put("contentType", "BUNDLE").put("uri", "/b1").put("title", "Thriller Night"))
                .put(new JSONObject().put("contentType", "CATEGORY").put("uri", "/c2").put("title", "Series"));
    }

    /**
     * Comparing titles rather than objects lets each assertion state the expected contents and
     * their order in one list.
     */
    private static List<String> titles(List<? extends CommonInfo> list) {
        List<String> titles = new ArrayList<>();
        for (CommonInfo item : list) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    @Test
    public void parsingDropsItemsOfAnUnknownTypeUnlessNothingIsIgnored() throws Exception {
        TestSession.start();
        // Default parsing drops the NEWSREEL item. NO_IGNORE_TYPES keeps it in its place as the
        // second item.
        assertEquals(Arrays.asList("Movies", "Thriller Night", "Series"),
                titles(new ItvList<>().parseFromJSONArray(items(), ItvCommonObject.class)));
        assertEquals(Arrays.asList("Movies", "Unknown kind", "Thriller Night", "Series"),
                titles(new ItvList<>().parseFromJSONArray(items(), ItvCommonObject.class, ItvList.NO_IGNORE_TYPES)));
    }

    @Test
    public void itemsAreTakenAddedAndRemovedByType() throws Exception {
        TestSession.start();
        ItvList<CommonInfo> all = new ItvList<>().parseFromJSONArray(items(), ItvCommonObject.class);
        assertEquals(Arrays.asList("Movies", "Series"), titles(all.getAllWithType(ItvObjectType.CATEGORY)));
        // Results follow list order, not the order of the types asked for: BUNDLE is asked first,
        // yet Movies comes first.
        assertEquals(Arrays.asList("Movies", "Thriller Night", "Series"),
                titles(all.getAllWithType(ItvObjectType.BUNDLE, ItvObjectType.CATEGORY)));

        ItvList<CommonInfo> bundles = new ItvList<>();
        // Only items of the given type are copied from the other list.
        bundles.addAll(all, ItvObjectType.BUNDLE);
        assertEquals(Arrays.asList("Thriller Night"), titles(bundles));

        // The list is changed in place, so only the bundle is left.
        all.removeAllWithType(ItvObjectType.CATEGORY);
        assertEquals(Arrays.asList("Thriller Night"), titles(all));
    }
}
