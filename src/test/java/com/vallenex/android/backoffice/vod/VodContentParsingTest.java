/*
 * Parses VOD asset and filter-result JSON and checks what the parsed objects report. Assets go
 * through ItvJSONParser.parse with false and are read through the VodAsset interface, while the
 * filter result is built directly with its constructor.
 */
package com.vallenex.android.backoffice.vod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.interfaces.VodAsset;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * VOD content as the edge sends it, parsed the way the VOD managers parse it.
 */
@RunWith(RobolectricTestRunner.class)
public class VodContentParsingTest {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text.replace('\'', '"'));
    }

    @Test
    public void assetDetailsCarryVideoDetailsCreditsAndGenre() throws Exception {
        JSONObject asset = json("{'contentType':'ASSET','uri':'/vod/1','contentId':'1','title':'Film',"
                + "'releasedYear':2015,'runtime':5400,'hd':true,'closedCaptioning':false,'trailerUri':'/trailer/1',"
                + "'price':2.99,'resource':{'rentId':'r1'},'genres':{'genre':[{'name':'Drama'}]},"
                + "'credits':{'actors':{'actor':[{'firstName':'Ann','lastName':'Lee'},{'lastName':'Bo'}]},"
                + "'directors':{'director':[{'firstName':'Cy','lastName':'Dee'}]}}}");

        // An ASSET parsed with false yields an object that implements VodAsset, as this cast
        // requires.
        VodAsset parsed = (VodAsset) ItvJSONParser.parse(asset, false);

        // releasedYear 2015 is reported as the string "2015", and runtime 5400 is the duration
        // unchanged.
        assertEquals("2015", parsed.getYear());
        assertEquals(5400, parsed.getDuration());
        assertTrue(parsed.isHD());
        assertFalse(parsed.isCC());
        // hasTrailer follows trailerUri, and getTrailer returns that uri as given.
        assertTrue(parsed.hasTrailer());
        assertEquals("/trailer/1", parsed.getTrailer());
        assertEquals("Drama", parsed.getGenre());
        // Each actor is first name and last name joined by a space, and actors are joined by a
        // comma and a space; an actor without a first name gives only the last name, hence "Ann
        // Lee, Bo".
        assertEquals("Ann Lee, Bo", parsed.getCast());
        assertEquals("Cy Dee", parsed.getDirector());
        assertEquals(2, parsed.getActorsList().size());
    }

    @Test
    public void assetWithoutTrailerHasNone() throws Exception {
        VodAsset parsed = (VodAsset) ItvJSONParser.parse(json("{'contentType':'ASSET','uri':'/vod/2','title':'Short'}"), false);

        assertFalse(parsed.hasTrailer());
        // Without releasedYear the year is an empty string rather than null.
        assertEquals("", parsed.getYear());
    }

    @Test
    public void filterResultGroupsItsFilters() throws Exception {
        JSONObject result = json("{'matchingVods':3,'availableVodFilters':[{'id':1,'name':'Genre','vodFilters':["
                + "{'id':11,'name':'Drama','matchingVods':2},{'id':12,'name':'Comedy','matchingVods':1}]},"
                + "{'id':2,'name':'Year'}],'filteredVods':[]}");

        VodFilterResult parsed = new VodFilterResult(result, 0);

        assertEquals(2, parsed.getVodAvailableFilters().size());
        VodFilterGroup genre = parsed.getVodAvailableFilters().get(0);
        assertEquals("Genre", genre.getName());
        // Filters keep their input order, so index 1 is Comedy with id 12.
        assertEquals(12, genre.getFilters().get(1).getId());
        assertEquals(2, genre.getFilters().get(0).getMatchingVodCount());
        // A group without a vodFilters array reports an empty list rather than null.
        assertTrue(parsed.getVodAvailableFilters().get(1).getFilters().isEmpty());
    }
}
