/*
 * Checks AnalyticsEventFactory.createEvent for the BOOT event. bootParams builds a complete
 * parameter map: one test turns it into JSON, and the other spoils it by removing or mistyping one
 * entry. Each call returns a new EnumMap, so a change made for one case never reaches another.
 */
package com.vallenex.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.vallenex.android.analytics.AnalyticsEventFactory.Event;
import com.vallenex.android.analytics.AnalyticsEventFactory.Param;
import com.vallenex.android.analytics.AnalyticsEventFactory.WrongParameterException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.EnumMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventFactoryTest {

    private static Map<Param, Object> bootParams() {
        Map<Param, Object> params = new EnumMap<>(Param.class);
        params.put(Param.LOG_LEVEL_ID, 1);
        params.put(Param.LOG_VALUE, "boot");
        // The factory's NULL marker, which the first test shows is left out of the JSON.
        params.put(Param.SYSTEM_STATUS_ID, AnalyticsEventFactory.NULL);
        return params;
    }

    @Test
    public void completeEventCarriesItsParametersAndSkipsNull() throws Throwable {
        JSONObject event = AnalyticsEventFactory.createEvent(Event.BOOT, bootParams());

        // EVENT_TYPE_ID is not in the map; the factory adds it for BOOT, and the test expects 104.
        assertEquals(104, event.getInt(Param.EVENT_TYPE_ID.getKey()));
        assertEquals("boot", event.getString(Param.LOG_VALUE.getKey()));
        assertFalse(event.has(Param.SYSTEM_STATUS_ID.getKey()));
    }

    @Test
    public void missingOrMistypedParameterIsRefused() {
        Map<Param, Object> missing = bootParams();
        missing.remove(Param.LOG_VALUE);
        Map<Param, Object> mistyped = bootParams();
        // A String where an int value is expected.
        mistyped.put(Param.LOG_LEVEL_ID, "one");
        // Both maps must throw WrongParameterException; reaching fail means a map was accepted,
        // and the message names it.
        for (Map<Param, Object> params : java.util.Arrays.asList(missing, mistyped)) {
            try {
                AnalyticsEventFactory.createEvent(Event.BOOT, params);
                fail("accepted " + params);
            } catch (WrongParameterException expected) {
                // refused
            }
        }
    }
}
