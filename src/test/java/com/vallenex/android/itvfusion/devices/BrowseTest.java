/*
 * Robolectric tests that sign in and drive the browse screens of the phone and tablet main
 * activities by tapping views and waiting for what they show. Each test keeps its signed-in
 * activity in the static shown, so a timed-out wait can print what every window displayed. Lookups
 * walk the view trees of showing dialogs, latest first, then the activity's own window. Two kinds
 * of test use servers built here: one with an older data set holding a paged archive, and one
 * behind FlakyLink, which can fail the filter requests while the test flips its broken flag.
 */
package com.vallenex.android.itvfusion.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;
import com.vallenex.android.AppLibraryItem;
import com.vallenex.android.ItvSession;
import com.vallenex.android.interfaces.CommonInfo;
import com.vallenex.android.interfaces.UIRecItem;
import com.vallenex.android.itvfusion.R;
import com.vallenex.android.itvfusion.devices.phones.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.server.StandInServer;

/** The browse jobs (home, VOD catalogue, filters, details, search, app library), run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    /**
     * Qualifiers for a landscape screen with a smallest width of 800dp, 1280dp wide and 800dp
     * high, so resources resolve as on a large tablet.
     */
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land";

    /**
     * The app-library root is a process-wide static made once, with the session of its time. On a
     * device that is one session; here each test has its own application, so it is made afresh.
     */
    @Before
    public void forgetTheAppLibraryRootOfEarlierTests() throws Exception {
        // Reflection clears the static ROOT so the next use builds it again for this test's
        // session; passing null as the target in set is how reflection writes a static field.
        Field root = AppLibraryItem.class.getDeclaredField("ROOT");
        root.setAccessible(true);
        root.set(null, null);
    }

    // ---------------------------------------------------------------- home

    @Test
    public void phoneHomeShowsItsTilesAndCyclesThePromos() throws Exception {
        // Started before sign-in so port 80 is already served whenever the promos are read.
        promoHost();
        Activity main = signIn("alice", "alice123");
        for (String tile : new String[] {"Live TV", "on demand", "Recordings", "App library"}) {
            waitForText(main, tile);
        }
        ImageView promo = main.findViewById(R.id.main_content_promo);
        // A promo counts as shown once the view scales to fill its bounds and holds a
        // BitmapDrawable; each check advances the looper by 250 ms so timed work can run.
        waitAsTimePasses("a promo image", () -> promo.getScaleType() == ImageView.ScaleType.FIT_XY
                && promo.getDrawable() instanceof BitmapDrawable);
        // The next promo is detected by a Bitmap instance that differs by identity from the first,
        // while time keeps passing.
        Object first = ((BitmapDrawable) promo.getDrawable()).getBitmap();
        waitAsTimePasses("the next promo image", () -> ((BitmapDrawable) promo.getDrawable()).getBitmap() != first);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletHomeShowsTheRecommendationStripesWithTheirImages() throws Exception {
        Activity main = signIn("alice", "alice123");
        // The tablet home must list these six stripes in this order; stripeTitles scrolls each one
        // into view to read its title.
        RecyclerView stripes = waitForView(main, R.id.vod_expanded_galleries);
        assertEquals(Arrays.asList("Recommended on TV", "Trending on TV", "Recommended movies and series",
                "Trending movies and series", "Continue watching", "App library"), stripeTitles(stripes));
        // Stripe 2 is the third, the recommended movies and series; the image view of its first
        // item is fetched before the cache check.
        ImageView poster = poster(stripes, 2, 0).findViewById(R.id.assets_item_poster);
        File cache = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Waits until the app's external pictures directory holds at least one file; File.list
        // returns null while the directory does not exist, hence the null check.
        waitUntil("the posters in the image cache", () -> cache.list() != null && cache.list().length > 0);
        assertTrue(poster.getDrawable() instanceof BitmapDrawable);
    }

    // ---------------------------------------------------------------- VOD catalogue

    @Test
    public void phoneBrowsesTheStorefrontToAllTitles() throws Exception {
        browseTheStorefrontToAllTitles();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletBrowsesTheStorefrontToAllTitles() throws Exception {
        browseTheStorefrontToAllTitles();
    }

    private static void browseTheStorefrontToAllTitles() throws Exception {
        Activity main = signIn("alice", "alice123");
        tap(waitForText(main, "on demand"));
        // For each stripe, results waits until it shows its no-results view or has items, then
        // reads the title of each item: here the first stripe holds five, the second none and the
        // third ten.
        List<List<String>> stripes = results(waitForView(main, R.id.vod_expanded_galleries));
        assertEquals(Arrays.asList("Iron Meridian", "Harbor Lights", "Paper Planets", "Cold Summit", "Quiet Letters"), stripes.get(0));
        assertEquals(Arrays.asList(), stripes.get(1));
        assertEquals(10, stripes.get(2).size());
        // Back leaves the storefront so allTitles can tap the on demand tile again from the start
        // screen.
        main.onBackPressed();
        allTitles(main);
    }

    @Test
    public void phoneBrowsesCategoriesIntoASubCategoryPastItsFirstPage() throws Exception {
        // The two-argument signIn takes no server address, so this test signs in through AppDriver
        // itself and sets shown directly for the diagnostics in waitUntil.
        Activity main = shown = AppDriver.signIn(AppDriver.startToLogin(), olderServerWithAnArchive(), "alice", "alice123");
        tap(waitForText(main, "on demand"));
        tap(waitForText(main, "Movies"));
        tap(waitForText(main, "Archive"));
        RecyclerView reels = waitForView(main, R.id.vod_content_phone_list);
        // Archive holds 60 titles: the list is expected to load 50 first, and scrolling to the
        // last loaded row, index 49, brings the other 10 for 60 in all.
        waitUntil("the first page", () -> reels.getAdapter().getItemCount() == 50);
        reels.scrollToPosition(49);
        waitUntil("the second page", () -> reels.getAdapter().getItemCount() == 60);
        reels.scrollToPosition(59);
        // The last title must actually appear, so the second page is rendered and not only
        // counted.
        waitForText(main, "Archive Reel 60");
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletBrowsesCategoriesIntoASubCategoryPastItsFirstPage() throws Exception {
        Activity main = shown = AppDriver.signIn(AppDriver.startToLogin(), olderServerWithAnArchive(), "alice", "alice123");
        tap(waitForText(main, "on demand"));
        tap(waitForText(main, "Movies"));
        waitForText(main, "Cold Summit");
        // On the tablet each sub-category is its own stripe: the parent of the Archive title holds
        // that stripe's gallery, which must page the same way, 50 then 60.
        RecyclerView reels = ((View) waitForText(main, "Archive").getParent()).findViewById(R.id.vod_expanded_single_gallery_gallery);
        waitUntil("the first page", () -> reels.getAdapter().getItemCount() == 50);
        reels.scrollToPosition(49);
        waitUntil("the second page", () -> reels.getAdapter().getItemCount() == 60);
    }

    /** Before anything was watched the recommendations root opens on its first pick, with no untitled "Because you watched" category before it. */
    @Test
    public void phoneListsOnlyTheRecommendationsBeforeAnythingWasWatched() throws Exception {
        Activity main = shown = AppDriver.signIn(AppDriver.startToLogin(), olderServerWithAnArchive(), "alice", "alice123");
        tap(waitForText(main, "on demand"));
        tap(waitForText(main, "Recommended for you"));
        RecyclerView picks = waitForView(main, R.id.vod_content_phone_list);
        // Both an item count and a bound holder at position 0 are needed, since the title is read
        // from that holder's view and a count alone can come before layout.
        waitUntil("the picks", () -> picks.getAdapter().getItemCount() > 0 && picks.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Iron Meridian", ((CommonInfo) picks.findViewHolderForAdapterPosition(0).itemView.getTag()).getTitle());
    }

    // ---------------------------------------------------------------- filters

    @Test
    public void phoneFiltersAVodListAndRetriesAfterAnError() throws Exception {
        // The link forwards to AppDriver's server until broken is set;
        // chooseDramaThen2010sOverABrokenLink breaks it right before the 2010s filter, so that
        // request is the one that fails.
        FlakyLink link = new FlakyLink(AppDriver.serverAddress());
        Activity main = chooseDramaThen2010sOverABrokenLink(link);
        View retry = waitForView(main, R.id.vod_filter_retry_btn);
        // isShown passes once the retry button and all its ancestors are visible, which marks the
        // error state.
        waitUntil("the error", retry::isShown);
        // The link is mended before the tap, so the retried request reaches the server.
        link.broken = false;
        tap(retry);
        // The retry counts as done once its button hides and a Genre heading shows again.
        waitUntil("the filters again", () -> !retry.isShown() && text(main, "Genre") != null);
        // Back leaves the filters screen for the list, which must show the three titles matching
        // both Drama and the 2010s.
        main.onBackPressed();
        RecyclerView filtered = waitForView(main, R.id.vod_filters_content_recycler_view);
        waitUntil("the drama titles of the 2010s", () -> filtered.getAdapter().getItemCount() == 3);
    }

    @Test
    public void phoneListRetriesWithTheFiltersChosenBeforeAnError() throws Exception {
        FlakyLink link = new FlakyLink(AppDriver.serverAddress());
        Activity main = chooseDramaThen2010sOverABrokenLink(link);
        // Here the error view on the filters screen is awaited first; back then shows the list's
        // own retry button, and the retry from there must still apply both filters.
        waitForView(main, R.id.filters_error_view);
        main.onBackPressed();
        View retry = waitForView(main, R.id.vod_filter_retry_btn);
        link.broken = false;
        tap(retry);
        RecyclerView filtered = waitForView(main, R.id.vod_filters_content_recycler_view);
        waitUntil("the drama titles of the 2010s", () -> filtered.getAdapter().getItemCount() == 3);
    }

    /** On a phone, through the link: all titles, then on the filters screen Drama, then 2010s once the link is broken. */
    private static Activity chooseDramaThen2010sOverABrokenLink(FlakyLink link) throws Exception {
        Activity main = shown = AppDriver.signIn(AppDriver.startToLogin(), link.address(), "alice", "alice123");
        allTitles(main);
        View fab = waitForView(main, R.id.vod_filters_fab);
        waitUntil("the filters button", fab::isShown);
        tap(fab);
        tap(waitForText(main, "Drama"));
        // Waiting for Applied filters confirms that Drama took effect before the link breaks, so
        // only the 2010s request meets the error.
        waitForText(main, "Applied filters");
        // Set on the test thread and read on the link's server threads.
        link.broken = true;
        tap(waitForText(main, "2010s"));
        return main;
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletFiltersAVodListAndRetriesAfterAnError() throws Exception {
        FlakyLink link = new FlakyLink(AppDriver.serverAddress());
        Activity main = shown = AppDriver.signIn(AppDriver.startToLogin(), link.address(), "alice", "alice123");
        RecyclerView grid = allTitles(main);
        // The tablet opens the filters through its own button instead of the phone's floating
        // button.
        tap(waitForView(main, R.id.vod_filters_btn));
        tap(waitForText(main, "Drama"));
        waitForText(main, "Applied filters");
        // The grid narrows to the three Drama titles before the link is broken.
        waitUntil("the drama titles", () -> grid.getAdapter().getItemCount() == 3);
        link.broken = true;
        tap(waitForText(main, "2010s"));
        View retry = waitForView(main, R.id.vod_filter_retry_btn);
        waitUntil("the error", retry::isShown);
        link.broken = false;
        tap(retry);
        waitUntil("the filters again", () -> !retry.isShown() && text(main, "Genre") != null);
        // getShownDialogs also returns dialogs shown earlier, so isShowing picks those still up;
        // back closes them, here the filters, so the grid behind can be checked.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.onBackPressed();
            }
        }
        // The list behind the filters saw the error too, and the retry kept the chosen filters.
        waitUntil("the drama titles of the 2010s", () -> grid.getAdapter().getItemCount() == 3 && text(main, "Drama") != null);
    }

    // ---------------------------------------------------------------- details

    @Test
    public void phoneOpensATitleAndASeriesWithTheirButtons() throws Exception {
        openATitleAndASeriesWithTheirButtons();
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletOpensATitleAndASeriesWithTheirButtons() throws Exception {
        openATitleAndASeriesWithTheirButtons();
    }

    private static void openATitleAndASeriesWithTheirButtons() throws Exception {
        Activity main = signIn("alice", "alice123");
        tap(waitForText(main, "on demand"));
        // The first item of the first stripe is Iron Meridian; it must offer rent and a trailer,
        // both enabled, and must not show the unplayable text.
        tap(poster(waitForView(main, R.id.vod_expanded_galleries), 0, 0));
        waitForText(main, "Iron Meridian (2022)");
        waitForText(main, "Rent for $5.99 for 2 days");
        assertTrue(waitForView(main, R.id.details_rent_btn).isEnabled());
        assertTrue(waitForView(main, R.id.details_trailer_btn).isEnabled());
        // text returns null when no shown TextView carries exactly the unplayable string.
        assertNull(text(main, main.getString(R.string.details_unplayable)));

        main.onBackPressed();
        // The second item of the first stripe, Harbor Lights, is a series: its play button shows,
        // and switching from Season 1 to Season 2 lists that season's episodes, with the rent
        // button shown too.
        tap(poster(waitForView(main, R.id.vod_expanded_galleries), 0, 1));
        waitForText(main, "Harbor Lights (2018)");
        assertTrue(waitForView(main, R.id.details_play_btn).isShown());
        tap(waitForText(main, "Season 1"));
        tap(waitForText(main, "Season 2"));
        waitForText(main, "1. New Season");
        assertTrue(waitForView(main, R.id.details_rent_btn).isShown());
        // The phone picks an episode from a list opened through the episode title and then shows
        // the chosen name in place; the tablet lists the episodes directly and shows the pick as
        // S02 E02 - Fog.
        if (main instanceof MainActivity) {
            tap(waitForView(main, R.id.details_episode_title));
            tap(waitForText(main, "2. Fog"));
            TextView episode = waitForView(main, R.id.details_episode_title_name);
            waitUntil("the second episode", () -> "2. Fog".contentEquals(episode.getText()));
        } else {
            tap(waitForText(main, "2. Fog"));
            waitForText(main, "S02 E02 - Fog");
        }
    }

    @Test
    public void phoneOpensAProgrammeFromTheAiringsOfAnEpisode() throws Exception {
        Activity main = signIn("alice", "alice123");
        search(main, "harbor");
        // Stripe 1 of the search results is Live TV; opening Harbor Lights there shows its
        // episodes with the airings of one of them listed.
        tap(result(waitForView(main, R.id.vod_expanded_galleries), 1, "Harbor Lights"));
        waitForText(main, "Episodes");
        ExpandableListView episodes = waitForView(main, R.id.sources_list);
        // Waits for an adapter, the first group expanded and at least three rows laid out, so the
        // row at index 2 exists to be clicked.
        waitUntil("the airings of the first episode", () -> episodes.getExpandableListAdapter() != null
                && episodes.isGroupExpanded(0) && episodes.getChildCount() > 2);
        // performItemClick takes the row view, its flat list position and an id, and runs the
        // list's item click handling as a tap on that row would.
        episodes.performItemClick(episodes.getChildAt(2), 2, 0);
        waitForText(main, "Harbor Lights");
        waitForText(main, "Arrival");
        // The programme's details must show both the record and the all-episodes button.
        for (int button : new int[] {R.id.details_record_btn, R.id.details_all_episodes_btn}) {
            assertTrue(waitForView(main, button).isShown());
        }
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletOpensAProgrammeFromTheAiringsOfAnEpisode() throws Exception {
        Activity main = signIn("alice", "alice123");
        search(main, "harbor");
        tap(result(waitForView(main, R.id.vod_expanded_galleries), 1, "Harbor Lights"));
        ExpandableListView episodes = waitForView(main, R.id.two_pane_preview_list);
        // The episode airing next is picked and shown at the side, with its airings listed under it.
        waitUntil("the episode airing next", () -> text(main, "TV-14 | Drama") != null);
        // The one-element array lets the lambda hand the found row out, since a lambda can only
        // capture effectively final locals.
        View[] later = new View[1];
        waitUntil("a later airing", () -> {
            for (int i = 0; i < episodes.getChildCount(); i++) {
                View row = episodes.getChildAt(i);
                TextView time = row.findViewById(R.id.time);
                // A row whose time text starts with Starts in is an airing yet to come;
                // getPositionForView turns that row into the flat position performItemClick needs.
                if (time != null && time.getText().toString().startsWith("Starts in")) {
                    later[0] = row;
                    return true;
                }
            }
            return false;
        });
        episodes.performItemClick(later[0], episodes.getPositionForView(later[0]), 0);
        waitForText(main, "Starts in");
        assertTrue(waitForView(main, R.id.details_record_btn).isShown());
    }

    // ---------------------------------------------------------------- search

    @Test
    public void phoneSearchesPerRootIgnoresAnEmptyQueryAndTakesTheSearchIntent() throws Exception {
        Activity main = searchPerRootAndIgnoreAnEmptyQuery();
        searchIntent(main, "cold");
        waitForText(main, "Results for \"cold\"");
        // The first stripe, on demand, must hold only Cold Summit for this query.
        assertEquals(Arrays.asList("Cold Summit"), results(waitForView(main, R.id.vod_expanded_galleries)).get(0));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletSearchesPerRootIgnoresAnEmptyQueryAndTakesTheSearchIntent() throws Exception {
        Activity main = searchPerRootAndIgnoreAnEmptyQuery();
        // Switching to Home first widens the search the intent runs, as the result title ending in
        // in on demand shows.
        tap(waitForText(main, "Home"));
        searchIntent(main, "cold");
        // From Home the search covers the roots of what Home shows.
        waitForText(main, "Results for \"cold\" in on demand");
        assertEquals(Arrays.asList("Cold Summit"), results(waitForView(main, R.id.vod_expanded_galleries)).get(0));
    }

    private static Activity searchPerRootAndIgnoreAnEmptyQuery() throws Exception {
        Activity main = signIn("alice", "alice123");
        search(main, "harbor");
        RecyclerView roots = waitForView(main, R.id.vod_expanded_galleries);
        // Both phone and tablet show one stripe per searched root, in this order.
        assertEquals(Arrays.asList("on demand", "Live TV", "Personal recordings", "Channels"), stripeTitles(roots));
        List<List<String>> results = results(roots);
        assertEquals(Arrays.asList("The Silent Harbor", "Harbor Lights"), results.get(0));
        // Live TV results are compared as sets, so only which titles appear matters, not their
        // order or repeats.
        assertEquals(new HashSet<>(Arrays.asList("The Silent Harbor", "Harbor Lights")), new HashSet<>(results.get(1)));
        // The customer's recordings hold what aired some hours before their first sign-in, so which match varies.
        Set<String> recorded = new HashSet<>();
        // The expected recordings are worked out from the session's recordings at the current
        // time, keeping the titles that contain Harbor, matched case-sensitively.
        for (UIRecItem recording : ItvSession.getInstance().getRecordings().getAssets(System.currentTimeMillis())) {
            if (recording.getTitle().contains("Harbor")) {
                recorded.add(recording.getTitle());
            }
        }
        assertEquals(recorded, new HashSet<>(results.get(2)));
        // Channels returns nothing for this query.
        assertEquals(Arrays.asList(), results.get(3));
        // Submitting an empty query must leave the earlier results, titled for harbor, in place.
        search(main, "");
        waitForText(main, "Results for \"harbor\"");
        // A query that matches nothing still shows each root's stripe, every one with no results.
        search(main, "zzzq");
        waitForText(main, "Results for \"zzzq\"");
        for (List<String> none : results(waitForView(main, R.id.vod_expanded_galleries))) {
            assertEquals(Arrays.asList(), none);
        }
        return main;
    }

    // ---------------------------------------------------------------- app library

    @Test
    public void phoneAppLibraryLaunchesTheAppOrItsStorePage() throws Exception {
        Activity main = signIn("alice", "alice123");
        tap(waitForText(main, "App library"));
        RecyclerView tiles = waitForView(main, R.id.app_library_content_view);
        // The phone's library must show exactly one tile.
        waitUntil("the tile", () -> tiles.getChildCount() == 1);
        launchTheAppOrItsStorePage(main, tiles.getChildAt(0));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletAppLibraryLaunchesTheAppOrItsStorePage() throws Exception {
        Activity main = signIn("alice", "alice123");
        // On the tablet the library is the sixth home stripe, index 5, and its first item is the
        // tile.
        launchTheAppOrItsStorePage(main, poster(waitForView(main, R.id.vod_expanded_galleries), 5, 0));
    }

    /** The tile of app-library.json's one app shows its image; a tap opens its store page, or the app once installed. */
    private static void launchTheAppOrItsStorePage(Activity main, View tile) {
        assertNotNull(tile.findViewById(R.id.vod_expanded_single_gallery_title).getBackground());
        tap(tile);
        // With no launcher entry for the package, the tap must start a market details Uri for it;
        // getNextStartedActivity returns the intent the activity started and removes it from the
        // queue.
        Intent store = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.android.settings"), store.getData());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.android.settings");
        // Registering a launcher activity for the package makes the shadow package manager resolve
        // its MAIN and LAUNCHER intent, so the second tap must start the app instead of the store.
        Shadows.shadowOf(main.getPackageManager()).addResolveInfoForIntent(launcher, launcherInfo());
        tap(tile);
        Intent app = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("com.android.settings", app.getComponent().getPackageName());
    }

    // ---------------------------------------------------------------- helpers

    private static Activity shown;

    private static Activity signIn(String user, String password) throws Exception {
        // Keeps the signed-in activity so waitUntil can print its windows when a wait fails.
        return shown = AppDriver.signIn(user, password);
    }

    /** From the app's start screen, "on demand" and then "See all" of its "All titles" stripe. */
    private static RecyclerView allTitles(Activity main) {
        tap(waitForText(main, "on demand"));
        RecyclerView stripes = waitForView(main, R.id.vod_expanded_galleries);
        // The storefront's stripes load after the list appears, so the wait is on the first
        // stripe's title.
        waitUntil("the storefront", () -> text(main, "Just for you") != null);
        assertEquals(Arrays.asList("Just for you", "Continue watching", "All titles"), stripeTitles(stripes));
        // Index 2 is All titles; its See all opens a grid that must hold ten titles.
        tap(seeAll(stripes, 2));
        RecyclerView grid = waitForView(main, R.id.vod_filters_content_recycler_view);
        waitUntil("the titles", () -> grid.getAdapter().getItemCount() == 10);
        return grid;
    }

    /**
     * Wraps AppDriver.waitUntil: on failure it prints the texts of each shown window of the last
     * signed-in activity, then rethrows the same error so the test still fails.
     */
    private static void waitUntil(String what, BooleanSupplier condition) {
        try {
            AppDriver.waitUntil(what, condition);
        } catch (AssertionError e) {
            if (shown != null) {
                for (View window : windows(shown)) {
                    System.out.println("shown on " + window + ":" + texts(window));
                }
            }
            throw e;
        }
    }

    /**
     * Static so that once one call has set it, later tests in this class loader reuse it instead
     * of binding again.
     */
    private static StandInServer promoServer;

    /**
     * The promos are read from port 80 of the login host whatever its port (ItvEdgeManager.getDefaultPromoAddress),
     * so a stand-in listens there too; one that another test run started there already serves the same.
     */
    private static synchronized void promoHost() throws Exception {
        // synchronized with the null check makes the binding happen at most once; on BindException
        // the field holds AppDriver.server(), so later calls do not try port 80 again.
        if (promoServer == null) {
            try {
                promoServer = new StandInServer(80).start();
            } catch (java.net.BindException e) {
                promoServer = AppDriver.server();
            }
        }
    }

    /** An older back office (5.7: categories, no storefront) whose Movies hold an Archive sub-category of 60 titles. */
    private static String olderServerWithAnArchive() throws Exception {
        // Reads the default data file as UTF-8 JSON, changes the server version, adds 60 assets a1
        // to a60, a category c6 titled Archive listing them, and puts c6 among the items of the
        // category at index 1, which the tests open as Movies.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(StandInServer.DEFAULT_DATA)), StandardCharsets.UTF_8));
        data.getJSONObject("server").put("serverVersion", "5.7");
        JSONObject vod = data.getJSONObject("vod");
        JSONArray archive = new JSONArray();
        for (int i = 1; i <= 60; i++) {
            vod.getJSONArray("assets").put(new JSONObject().put("id", "a" + i).put("title", "Archive Reel " + i).put("year", 1990)
                    .put("minutes", 90).put("genres", new JSONArray().put("Documentary")).put("rating", "G").put("price", 0));
            archive.put("a" + i);
        }
        vod.getJSONArray("categories").put(new JSONObject().put("id", "c6").put("title", "Archive").put("items", archive));
        vod.getJSONArray("categories").getJSONObject(1).getJSONArray("items").put("c6");
        // The temp file is deleted when the JVM exits; a new StandInServer on a free port, 0,
        // serves it and its address is returned.
        File file = File.createTempFile("standin-older", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        return new StandInServer(0, file.toPath()).start().getAddress();
    }

    /** Forwards to the stand-in server; while broken, answers the VOD filter requests with a server error. */
    private static final class FlakyLink {
        /**
         * volatile because the test thread writes it while the HTTP server's pool threads read it.
         */
        volatile boolean broken;
        private final HttpServer http;

        FlakyLink(String target) throws Exception {
            HttpClient client = HttpClient.newHttpClient();
            // Header names the JDK HttpClient refuses to set or sets itself; they are skipped when
            // copying headers either way.
            List<String> restricted = Arrays.asList("connection", "content-length", "expect", "host", "upgrade");
            // Bound to loopback only, on a free port, with the default backlog.
            http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // A cached pool lets each exchange block on its forwarded call without holding up the
            // others.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", exchange -> {
                // The answer when the link is broken for a filter request or the forward is
                // interrupted: status 500 with a short body.
                int status = 500;
                byte[] body = "stand-in link broken".getBytes(StandardCharsets.UTF_8);
                // Only paths ending in /vod/filter fail while broken; every other request is
                // forwarded with its method, body, query and copyable headers.
                if (!(broken && exchange.getRequestURI().getPath().endsWith("/vod/filter"))) {
                    HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target + exchange.getRequestURI()))
                            .method(exchange.getRequestMethod(), HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
                    exchange.getRequestHeaders().forEach((k, v) -> {
                        if (!restricted.contains(k.toLowerCase())) {
                            v.forEach(value -> request.header(k, value));
                        }
                    });
                    try {
                        HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
                        // Response headers are copied except the restricted ones and
                        // Transfer-Encoding, since the body below goes out with its own length and
                        // the JDK server picks the framing.
                        response.headers().map().forEach((k, v) -> {
                            if (!restricted.contains(k.toLowerCase()) && !k.equalsIgnoreCase("transfer-encoding")) {
                                exchange.getResponseHeaders().put(k, v);
                            }
                        });
                        status = response.statusCode();
                        body = response.body();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                // For sendResponseHeaders, -1 means no body and a positive value fixes the length;
                // 0 would mean chunked, so an empty body is sent as -1.
                exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            http.start();
        }

        String address() {
            return "http://127.0.0.1:" + http.getAddress().getPort();
        }
    }

    /**
     * A minimal ResolveInfo naming a Settings activity in com.android.settings, enough for the
     * shadow package manager to resolve the launcher intent.
     */
    private static ResolveInfo launcherInfo() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "com.android.settings.Settings";
        return info;
    }

    /** Opens the search field from the bottom menu and submits the query, as the keyboard's search key does. */
    private static void search(Activity main, String query) {
        SearchView field;
        // On the phone the field is the action bar's custom view once the menu item is tapped; on
        // the tablet a Search label is tapped and the field itself has the menu_search id.
        if (main instanceof MainActivity) {
            tap(waitForView(main, R.id.menu_search));
            field = (SearchView) ((AppCompatActivity) main).getSupportActionBar().getCustomView();
        } else {
            tap(waitForText(main, "Search"));
            field = waitForView(main, R.id.menu_search);
        }
        // Passing true submits the query; idling then runs the work it posted to the main looper.
        field.setQuery(query, true);
        ShadowLooper.idleMainLooper();
    }

    /** The system's SEARCH intent, which the main screen takes (manifest) and, being single-top, gets as a new intent. */
    private static void searchIntent(Activity main, String query) {
        Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(main.getPackageName()).putExtra(SearchManager.QUERY, query);
        List<String> takers = new ArrayList<>();
        // Fails unless the manifest lets this activity's class take the intent, before it is
        // handed over directly through onNewIntent.
        for (ResolveInfo taker : main.getPackageManager().queryIntentActivities(search, 0)) {
            takers.add(taker.activityInfo.name);
        }
        assertTrue(takers.toString(), takers.contains(main.getClass().getName()));
        // The phone and tablet main activities are different classes, so each is cast to its own
        // type to call onNewIntent.
        if (main instanceof MainActivity) {
            ((MainActivity) main).onNewIntent(search);
        } else {
            ((com.vallenex.android.itvfusion.devices.tablets.MainActivity) main).onNewIntent(search);
        }
    }

    /** The titles of the stripes, scrolling each into view. */
    private static List<String> stripeTitles(RecyclerView stripes) {
        // Waits for an adapter with items; each title is read after scrolling its stripe into
        // place, since RecyclerView binds only positions near the screen.
        waitUntil("the stripes", () -> stripes.getAdapter() != null && stripes.getAdapter().getItemCount() > 0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < stripes.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) stripe(stripes, i).findViewById(R.id.vod_expanded_single_gallery_title)).getText().toString());
        }
        return titles;
    }

    /** The titles of the results each stripe shows once loaded (none for a "no results" stripe). */
    private static List<List<String>> results(RecyclerView stripes) {
        List<List<String>> results = new ArrayList<>();
        for (int i = 0; i < stripes.getAdapter().getItemCount(); i++) {
            View stripe = stripe(stripes, i);
            RecyclerView items = stripe.findViewById(R.id.vod_expanded_single_gallery_gallery);
            View none = stripe.findViewById(R.id.vod_expanded_single_gallery_no_results);
            // A stripe counts as loaded once it shows its no-results view or its gallery has
            // items; with no-results shown its title list stays empty.
            waitUntil("results of stripe " + i, () -> none.isShown() || items.getAdapter().getItemCount() > 0);
            List<String> titles = new ArrayList<>();
            for (int j = 0; !none.isShown() && j < items.getAdapter().getItemCount(); j++) {
                // Each item is scrolled to and waited for, as findViewHolderForAdapterPosition
                // returns null for positions not laid out; the title comes from the CommonInfo tag
                // on its view.
                items.scrollToPosition(j);
                int position = j;
                waitUntil("result " + j, () -> items.findViewHolderForAdapterPosition(position) != null);
                titles.add(((CommonInfo) items.findViewHolderForAdapterPosition(j).itemView.getTag()).getTitle());
            }
            results.add(titles);
        }
        return results;
    }

    /** Lets time pass on the main looper (timers, delayed messages) until the condition holds. */
    private static void waitAsTimePasses(String what, BooleanSupplier condition) {
        waitUntil(what, () -> {
            // Each check first advances the main looper clock by 250 ms and runs what falls due,
            // so every check of the condition moves simulated time forward.
            ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
            return condition.getAsBoolean();
        });
    }

    /**
     * Scrolls the outer list to the stripe, then waits until its holder is bound and its view is
     * shown.
     */
    private static View stripe(RecyclerView stripes, int position) {
        stripes.scrollToPosition(position);
        View[] holder = new View[1];
        waitUntil("stripe " + position, () -> {
            RecyclerView.ViewHolder h = stripes.findViewHolderForAdapterPosition(position);
            return h != null && (holder[0] = h.itemView).isShown();
        });
        return holder[0];
    }

    /** The result with this title in the stripe. */
    private static View result(RecyclerView stripes, int position, String title) {
        RecyclerView items = stripe(stripes, position).findViewById(R.id.vod_expanded_single_gallery_gallery);
        View[] found = new View[1];
        // Scans only the laid-out children of the stripe's gallery, comparing titles from their
        // CommonInfo tags.
        waitUntil(title, () -> {
            for (int i = 0; i < items.getChildCount(); i++) {
                if (title.equals(((CommonInfo) items.getChildAt(i).getTag()).getTitle())) {
                    found[0] = items.getChildAt(i);
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static View seeAll(RecyclerView stripes, int position) {
        return stripe(stripes, position).findViewById(R.id.show_all);
    }

    private static View poster(RecyclerView stripes, int position, int index) {
        RecyclerView items = stripe(stripes, position).findViewById(R.id.vod_expanded_single_gallery_gallery);
        // index counts laid-out child views, not adapter positions, so it only reaches items
        // already on screen.
        waitUntil("item " + index, () -> items.getChildCount() > index);
        return items.getChildAt(index);
    }

    /**
     * The unchecked cast lets callers assign the result to any View subtype; a wrong type fails
     * with ClassCastException where the caller assigns it.
     */
    @SuppressWarnings("unchecked")
    private static <V extends View> V waitForView(Activity a, int id) {
        Object[] found = new Object[1];
        // The resource entry name labels the wait; dialog windows are searched before the
        // activity, and the first shown match is returned.
        waitUntil(a.getResources().getResourceEntryName(id), () -> {
            for (View window : windows(a)) {
                if ((found[0] = shown(window, id)) != null) {
                    return true;
                }
            }
            return false;
        });
        return (V) found[0];
    }

    /**
     * Depth-first search that skips any hidden subtree, since isShown is false for a view whose
     * ancestor is hidden.
     */
    private static View shown(View v, int id) {
        if (!v.isShown()) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View waitForText(Activity a, String text) {
        View[] found = new View[1];
        waitUntil("\"" + text + "\"", () -> (found[0] = text(a, text)) != null);
        return found[0];
    }

    /** The first shown TextView with exactly this text, in a dialog over the activity or else in the activity. */
    private static TextView text(Activity a, String text) {
        for (View window : windows(a)) {
            TextView found = text(window, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The windows of the dialogs shown over the activity, latest first, then the activity's own. */
    private static List<View> windows(Activity a) {
        List<View> windows = new ArrayList<>();
        // getShownDialogs keeps every dialog shown so far, in show order; reversing it and keeping
        // those still showing puts the topmost first.
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(dialogs);
        for (Dialog dialog : dialogs) {
            if (dialog.isShowing()) {
                windows.add(dialog.getWindow().getDecorView());
            }
        }
        windows.add(a.getWindow().getDecorView());
        return windows;
    }

    /** The first shown TextView with exactly this text under v. */
    static TextView text(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        // TextUtils.equals compares CharSequence contents, so styled text matches its plain
        // string.
        if (v instanceof TextView && TextUtils.equals(((TextView) v).getText(), text)) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = text(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The texts shown in the window, to tell what was on screen when a wait timed out. */
    private static String texts(View v) {
        // Hidden subtrees add nothing; each non-empty TextView adds its text in quotes, in tree
        // order.
        if (!v.isShown()) {
            return "";
        }
        StringBuilder texts = new StringBuilder();
        if (v instanceof TextView && !TextUtils.isEmpty(((TextView) v).getText())) {
            texts.append(" '").append(((TextView) v).getText()).append("'");
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return texts.toString();
    }

    /** Taps the view, or the nearest ancestor that takes taps. */
    private static void tap(View v) {
        View target = v;
        // Climbs past views that take no taps, such as a label in a clickable row, to the first
        // clickable ancestor; with none, the topmost view is tried and the assertion fails when
        // performClick runs no listener.
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        assertTrue("tap on " + v, target.performClick());
        // Runs the work the click posted before the test goes on.
        ShadowLooper.idleMainLooper();
    }
}
