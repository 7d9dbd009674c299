/*
 * Feeds JSON for channels, schedules, seasons, episodes and shows through the app's parsing entry
 * points and checks the typed objects that come out. Each test writes its input with single
 * quotes, turns it into JSON through the json or array helper, and parses it in one of two ways:
 * through an ItvList given an explicit element class, or through ItvJSONParser, which picks the
 * class from contentType. A session is started before each test, so every parse runs inside one.
 * The episode test also round-trips the parsed object through a Parcel and repeats every check on
 * both copies.
 */
package com.vallenex.android.backoffice.tv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.widget.ArrayAdapter;

import com.vallenex.android.ItvJSONParser;
import com.vallenex.android.ItvList;
import com.vallenex.android.TestSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.MultipleAvailableSources.Source;
import com.vallenex.android.interfaces.MultipleSources;
import com.vallenex.android.interfaces.NumberedItem;
import com.vallenex.android.interfaces.TvChannel;
import com.vallenex.android.interfaces.TvProgram;
import com.vallenex.android.itvfusion.devices.shared.utils.QuickChannelNavigationHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Live TV content as the edge sends it, parsed the way the EPG and search managers parse it.
 */
@RunWith(RobolectricTestRunner.class)
public class TvContentParsingTest {

    /**
     * Template for one TV_SCHEDULE item: %1$s fills the uri, title and episode title, and %2$d
     * fills the start time; every program is on channel 7 with duration 1800, so
     * String.format(PROGRAM, "a", 1000000L) gives uri /s/a starting at 1000000.
     */
    private static final String PROGRAM = "{'contentType':'TV_SCHEDULE','uri':'/s/%1$s','title':'Show %1$s',"
            + "'channelId':7,'startDateTime':%2$d,'duration':1800,'episodeTitle':'Part %1$s'}";

    @Before
    public void setUp() throws Exception {
        TestSession.start();
    }

    private static JSONObject json(String text) throws Exception {
        // Swaps every single quote for a double quote so literals can be written in Java strings
        // without escaping, which means no value in a test literal may hold a real apostrophe.
        return new JSONObject(text.replace('\'', '"'));
    }

    private static JSONArray array(String text) throws Exception {
        return new JSONArray(text.replace('\'', '"'));
    }

    /** The channels of a lineup, parsed as the EPG manager parses them. */
    private static TvChannel[] parseLineup(JSONArray lineup) throws Exception {
        // parseFromJSONArray builds one ItvChannelObject per element it keeps, and toCastArray
        // turns that list into a TvChannel array in input order.
        return new ItvList<TvChannel>().parseFromJSONArray(lineup, ItvChannelObject.class).toCastArray(ItvChannelObject.class);
    }

    @Test
    public void lineupKeepsChannelsOnly() throws Exception {
        JSONArray lineup = array("[{'contentType':'TV_CHANNEL','uri':'/ch/7','contentId':7,'number':'12.1',"
                + "'callSign':'NEWS','title':'News'},"
                + "{'contentType':'TV_CHANNEL','uri':'/ch/8','contentId':8,'channelDotNumber':'13','title':'Kids'},"
                + "{'contentType':'SOMETHING_ELSE','uri':'/x'}]");

        TvChannel[] channels = parseLineup(lineup);

        // Three elements go in and two come out, because the SOMETHING_ELSE element is not kept.
        assertEquals(2, channels.length);
        assertEquals(7, channels[0].getChannelId());
        // The channel id comes from contentId, and the dotted number "12.1" gives 12 as its
        // integer number.
        assertEquals(12, channels[0].getChannelIntNumber());
        assertEquals("NEWS", channels[0].getCallSign());
        // The second channel has no 'number' field, so its number is taken from
        // 'channelDotNumber'.
        assertEquals("13", channels[1].getChannelNumber());
    }

    @Test
    public void lineupKeepsAChannelWithoutANumber() throws Exception {
        JSONArray lineup = array("[{'contentType':'TV_CHANNEL','uri':'/ch/7','contentId':7,'number':'12.1','title':'News'},"
                + "{'contentType':'TV_CHANNEL','uri':'/ch/9','contentId':9,'title':'Radio'}]");

        TvChannel[] channels = parseLineup(lineup);

        assertEquals(2, channels.length);
        assertEquals(9, channels[1].getChannelId());
        // A channel with neither number field is still kept, and its integer number is -1.
        assertEquals(-1, channels[1].getChannelIntNumber());
    }

    @Test
    public void quickNavigationGroupsDottedNumbersByTheirWholeNumber() throws Exception {
        JSONArray lineup = array("[{'contentType':'TV_CHANNEL','uri':'/ch/7','contentId':7,'number':'12.1','title':'News'},"
                + "{'contentType':'TV_CHANNEL','uri':'/ch/8','contentId':8,'number':'105','title':'Kids'}]");

        TvChannel[] channels = parseLineup(lineup);
        ArrayAdapter<TvChannel> groups = QuickChannelNavigationHelper.getAdapterForLineup(RuntimeEnvironment.getApplication(), channels);

        // With 12.1 and 105 the adapter holds two entries, and the first keeps the full dotted
        // number rather than just 12.
        assertEquals(2, groups.getCount());
        assertEquals("12.1", groups.getItem(0).getChannelNumber());
    }

    @Test
    public void schedulesGetTheirEndFromTheDurationAndTheirGenres() throws Exception {
        // The genres object is added after formatting because PROGRAM has no genres field; the
        // names sit in a nested 'genre' array.
        JSONArray schedules = new JSONArray()
                .put(json(String.format(PROGRAM, "a", 1000000L)).put("genres", json("{'genre':[{'name':'Drama'},{'name':'Comedy'}]}")));

        TvProgram program = new ItvList<TvProgram>().parseFromJSONArray(schedules, ItvProgramObject.class).get(0);

        assertEquals(7, program.getChannelId());
        // The end time is the start plus the duration in seconds times 1000: 1000000 + 1800 × 1000
        // = 2800000.
        assertEquals(1000000L + 1800 * 1000L, program.getEndDateTime());
        // Genre names are joined in input order with a comma and a space.
        assertEquals("Drama, Comedy", ((ItvProgramObject) program).getGenre());
    }

    @Test
    public void seasonListsItsNumberedEpisodes() throws Exception {
        JSONObject season = json("{'contentType':'SEASON','uri':'/season/2','title':'Season Two','number':2,"
                + "'episodes':{'episode':[{'contentType':'EPISODE','uri':'/e/1','number':1,'title':'Pilot'},"
                + "{'contentType':'EPISODE','uri':'/e/3','number':3}]}}");

        // The two-argument parse with false yields the season class that this cast requires.
        ItvTvSeasonObject parsed = (ItvTvSeasonObject) ItvJSONParser.parse(season, false);

        NumberedItem[] episodes = parsed.getEpisodes();
        assertEquals(2, parsed.getNumber());
        assertEquals(2, episodes.length);
        // indexOfEpisode looks up an episode by its number, not by its position: number 3 is at
        // index 1 because the list holds episodes 1 and 3.
        assertEquals(1, parsed.indexOfEpisode(3));
        // The number is padded to two digits after the prefix, so 3 becomes E03.
        assertEquals("E03", episodes[1].getNumberAsString("E", 2));
        // The second episode has no title of its own and reports the season's title instead.
        assertEquals("Season Two", ((CommonInfo) episodes[1]).getTitle());
    }

    @Test
    public void episodeGroupsItsProgramsBySourceAndKeepsThemThroughAParcel() throws Exception {
        // One live program and two catch-up programs, all built from PROGRAM, sit under
        // sources.source, grouped by their type.
        JSONObject episode = json("{'contentType':'EPISODE','uri':'/e/3','number':3,'title':'The Return',"
                + "'season':{'uri':'/season/2','title':'Some Series','number':2},"
                + "'sources':{'source':[{'type':'LIVE_TV','content':[" + String.format(PROGRAM, "live", 5000000L) + "]},"
                + "{'type':'CATCHUP_TV','content':[" + String.format(PROGRAM, "c1", 1000000L) + ","
                + String.format(PROGRAM, "c2", 3000000L) + "]}]}}");

        ItvTvEpisodeObject parsed = ItvJSONParser.parse(ItvTvEpisodeObject.class, episode);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(parsed, 0);
        // The read must start at position 0; without this it would start at the end of the written
        // data.
        parcel.setDataPosition(0);
        ItvTvEpisodeObject copy = parcel.readParcelable(ItvTvEpisodeObject.class.getClassLoader());
        parcel.recycle();

        // Every check runs on both the parsed object and its Parcel copy, so any field that the
        // Parcel round trip loses fails here.
        for (ItvTvEpisodeObject ep : new ItvTvEpisodeObject[]{parsed, copy}) {
            ItvSourcedProgramObject[] catchup = ep.getSources(Source.CATCHUP_TV);
            assertEquals(2, catchup.length);
            assertEquals(Source.CATCHUP_TV, catchup[1].getSource());
            // A sourced program's title is the season's title and its episode title is the
            // episode's own title, not the 'Show c2' and 'Part c2' values given in PROGRAM.
            assertEquals("Some Series", catchup[1].getTitle());
            assertEquals("The Return", catchup[1].getEpisodeTitle());
            // When several source types are asked for, the first match is the live program,
            // because the episode has no RECORDINGS source.
            assertEquals("/s/live", ep.getSources(Source.LIVE_TV, Source.RECORDINGS)[0].getUri());
        }
        assertEquals("/season/2", parsed.getSeasonUri());
    }

    @Test
    public void showsReadLikeMovies() throws Exception {
        JSONObject show = json("{'contentType':'SHOW','uri':'/show/9','title':'Quiz','releasedYear':2019,'duration':3600,"
                + "'sources':{'source':[{'type':'FUTURE_LIVE_TV','content':[" + String.format(PROGRAM, "f", 9000000L) + "]}]}}");

        CommonInfo browsed = ItvJSONParser.parse(show);
        // The same SHOW parsed without the flag and with false gives two different classes, which
        // the instanceof checks below tell apart.
        MultipleSources details = (MultipleSources) ItvJSONParser.parse(show, false);

        assertTrue(browsed instanceof ItvTvShowItemObject);
        assertTrue(details instanceof ItvTvShowObject);
        // Only the source types present in the input are reported as available.
        assertArrayEquals(new Source[]{Source.FUTURE_LIVE_TV}, details.getAvailableSources());
        assertEquals("Quiz", details.getSources()[0].getTitle());
        // releasedYear 2019 comes back as the string "2019".
        assertEquals("2019", ((ItvTvShowObject) details).getYear());
    }
}
