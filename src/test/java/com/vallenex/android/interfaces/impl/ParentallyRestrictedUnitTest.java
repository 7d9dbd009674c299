/*
 * Parses rated programmes and channels and checks the rating text, the restricted mark, the adult
 * flag and the permissions that a ParentalControlManager grants for them. Each item is built with
 * newParser(type).toItvObject from base JSON plus an extra fragment, so cases differ only in their
 * parentalLevel or adult fields. Managers come from ParentalControlManagerTest.manager with the
 * PARENTAL settings and a flag that allows adult channels or not; calling unlock then changes
 * which items are allowed.
 */
package com.vallenex.android.interfaces.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvSession;
import com.vallenex.android.ParentalControlManager;
import com.vallenex.android.ParentalControlManagerTest;
import com.vallenex.android.TestSession;
import com.vallenex.android.backoffice.tv.ItvChannelObject;
import com.vallenex.android.backoffice.tv.ItvTvAssetObject;
import com.vallenex.android.interfaces.ParentallyRestrictedUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What a rated item says about itself, and when the parental lock keeps it from the user. */
@RunWith(RobolectricTestRunner.class)
public class ParentallyRestrictedUnitTest {

    /**
     * Settings given to every manager here: an unlock timeout of 5 and unrated items not blocked.
     */
    private static final String PARENTAL = "{'parentalData':{'unlockTimeout':5,'blockUnrated':false}}";

    private ItvSession session;

    @Before
    public void setUp() throws Exception {
        // Kept so that the managers below are made for this session.
        session = TestSession.start();
    }

    private static ParentallyRestrictedUnit parse(Class<?> type, String json) throws Exception {
        return (ParentallyRestrictedUnit) ItvJSONParser.newParser(type).toItvObject(new JSONObject(json.replace('\'', '"')));
    }

    /**
     * The extra text goes just before the closing brace and must start with a comma when it adds
     * fields; an empty string gives an item with no parentalLevel and no adult field.
     */
    private static ParentallyRestrictedUnit programme(String extra) throws Exception {
        return parse(ItvTvAssetObject.class, "{'contentType':'TV_SCHEDULE','uri':'/s/1','title':'Show','channelId':7,"
                + "'startDateTime':1000000,'duration':1800" + extra + "}");
    }

    private static ParentallyRestrictedUnit channel(String extra) throws Exception {
        return parse(ItvChannelObject.class, "{'contentType':'TV_CHANNEL','uri':'/ch/7','contentId':7,'number':'18','title':'Late'" + extra + "}");
    }

    @Test
    public void ratingCarriesItsTvContentFlagsAndTheRestrictedMark() throws Exception {
        ParentallyRestrictedUnit tv = programme(",'parentalLevel':{'rating':'TV-14','ratingType':'TV','restricted':true,"
                + "'violence':true,'language':true,'sexRating':true,'suggestiveDialog':true}");
        // A TV rating gets its content-flag letters appended after a space; with all four flags
        // set it reads "TV-14 SLVD".
        assertEquals("TV-14 SLVD", tv.getRating());
        assertTrue(tv.isMarkedAsRestricted());

        // Movie ratings name no flags.
        ParentallyRestrictedUnit movie = programme(",'parentalLevel':{'rating':'R','ratingType':'MOVIE','violence':true}");
        assertEquals("R", movie.getRating());
        assertFalse(movie.isMarkedAsRestricted());

        // With no parentalLevel the rating is an empty string and the item is not marked as
        // restricted.
        assertEquals("", programme("").getRating());
        assertFalse(programme("").isMarkedAsRestricted());
    }

    @Test
    public void adultFlagIsAdultNotAdultOrUnknown() throws Exception {
        assertEquals(ParentallyRestrictedUnit.IS_ADULT, channel(",'adult':true").getAdult());
        assertEquals(ParentallyRestrictedUnit.NON_ADULT, channel(",'adult':false").getAdult());
        // Without an adult field the result is UNKNOWN, not NON_ADULT.
        assertEquals(ParentallyRestrictedUnit.UNKNOWN, channel("").getAdult());
    }

    @Test
    public void restrictedItemsOpenOnlyWhileUnlockedAndAdultOnesOnlyWhereAllowed() throws Exception {
        // Before the session has parental control, everything counts as restricted.
        assertTrue(programme("").isRestricted());

        ParentalControlManager parental = ParentalControlManagerTest.manager(session, PARENTAL, false);
        ParentallyRestrictedUnit rated = programme(",'parentalLevel':{'rating':'TV-MA','ratingType':'TV','restricted':true}");
        ParentallyRestrictedUnit adultProgramme = programme(",'adult':true");
        ParentallyRestrictedUnit adultChannel = channel(",'adult':true,'parentalLevel':{'restricted':true}");
        // While the lock is on, a marked programme, an adult programme and an adult channel are
        // all refused.
        assertFalse(parental.getPermissions(rated).isAllowed());
        assertFalse(parental.getPermissions(adultProgramme).isAllowed());
        assertFalse(parental.getPermissions(adultChannel).isAllowed());
        // A channel is judged by its adult flag only, never by its rating.
        assertTrue(parental.getPermissions(channel(",'parentalLevel':{'restricted':true}")).isAllowed());

        // Unlocking with the code opens the rated programme but not the adult programme or the
        // adult channel.
        parental.unlock("1234");
        assertTrue(parental.getPermissions(rated).isAllowed());
        // The permission expires at the programme's end: start 1000000 plus 1800 × 1000 gives
        // 2800000.
        assertEquals(1000000L + 1800 * 1000L, parental.getPermissions(rated).getExpireTime());
        assertFalse(parental.getPermissions(adultProgramme).isAllowed());
        assertFalse(parental.getPermissions(adultChannel).isAllowed());

        // Where adult channels are allowed, adult items open with the unlock.
        ParentalControlManager adults = ParentalControlManagerTest.manager(session, PARENTAL, true);
        // Where adult channels are allowed, the adult channel opens even before any unlock, while
        // the adult programme still waits for one.
        assertTrue(adults.getPermissions(adultChannel).isAllowed());
        assertFalse(adults.getPermissions(adultProgramme).isAllowed());
        adults.unlock("1234");
        assertTrue(adults.getPermissions(adultProgramme).isAllowed());
    }
}
