/*
 * Stand-in (test double) for the back office's content API as the app's ItvEdgeManager, EpgDataManager,
 * VodDataManager, VodStorefrontManager, SearchDataManager, PagerPromise, the recommendation managers,
 * PromoDataManager and BrandingDataManager call it: channels and their schedules (by time window or page),
 * programme and VOD details, bulk details, VOD categories, filters and storefront lists, series/seasons,
 * trailers, next episode, search, recommendations, "continue watching", recording metadata, promo banners
 * ("/promoted/promoted.json") and the branding theme zip. Replaces the real back office.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

final class ContentService implements Http.Service {
    private static final String SVC = EdgeService.SVC;
    private static final String[] POSTER = {"BROWSE", "DETAILS", "S_DESC"};

    private final Catalog catalog;
    private final Accounts accounts;

    ContentService(Catalog catalog, Accounts accounts) {
        this.catalog = catalog;
        this.accounts = accounts;
    }

    @Override
    public Http.Response handle(Http.Request r) throws Exception {
        if (r.path.equals("/promoted/promoted.json")) {
            return promo(r);
        }
        if (r.path.startsWith("/download/theme/") || r.path.startsWith(SVC + "/api/theme/")) {
            return branding(r);
        }
        if (!r.path.startsWith(SVC + "/api/")) {
            return null;
        }
        String p = r.path.substring(SVC.length());
        boolean mine = p.startsWith("/api/content/live") || p.startsWith("/api/content/vod") || p.equals("/api/content/bulk")
                || p.equals("/api/content/bingeNext") || p.startsWith("/api/user/bookmark/list")
                || p.startsWith("/api/recommendations/") || p.equals("/api/rs/rec_tasks/list") || p.equals("/api/recording/list");
        if (!mine) {
            return null;
        }
        Accounts.Session s = accounts.session(r);
        if (s == null) {
            return Http.Response.text(403, "Session expired");
        }
        Accounts.Account a = s.account;
        if (r.isPost()) {
            switch (p) {
                case "/api/content/bulk":
                    return bulk(r, a);
                case "/api/rs/rec_tasks/list":
                    return recTasksInfo(r, a);
                case "/api/recording/list":
                    return recordingsInfo(r, a);
                default:
                    return Http.Response.text(405, "unsupported");
            }
        }
        String[] seg = p.substring(1).split("/");
        switch (p) {
            case "/api/content/live/channels":
                return list(r, channels(r, a));
            case "/api/content/live/search":
                return list(r, liveSearch(r, a));
            case "/api/content/vod/categories":
                return list(r, categories(r));
            case "/api/content/vod/filter":
                return filter(r, a);
            case "/api/content/vod/search":
                return list(r, vodSearch(r, a));
            case "/api/content/bingeNext":
                return binge(r, a);
            case "/api/user/bookmark/list":
                return list(r, continueWatching(r, a));
            default:
                break;
        }
        if (seg.length == 6 && seg[2].equals("live") && seg[3].equals("channels") && seg[5].equals("schedule")) {
            return schedule(r, a, seg[4]);
        }
        if (seg.length == 6 && seg[2].equals("vod") && seg[3].equals("series") && seg[5].equals("seasons")) {
            return seasons(r, a, seg[4]);
        }
        if (seg.length == 6 && seg[2].equals("vod") && seg[3].equals("seasons") && seg[5].equals("episodes")) {
            return episodes(r, a, seg[4]);
        }
        if (seg.length == 6 && seg[2].equals("vod") && (seg[3].equals("categories") || seg[3].equals("bundles")) && seg[5].equals("items")) {
            JSONObject holder = seg[3].equals("categories") ? catalog.categories.get(seg[4]) : catalog.bundles.get(seg[4]);
            if (holder == null) {
                return Http.Response.text(404, "unknown " + seg[4]);
            }
            List<String> ids = Json.strings(holder.optJSONArray(seg[3].equals("categories") ? "items" : "assets"));
            // Sub-categories come first: the app takes a category's children as its sub-categories until the first item.
            ids.sort(Comparator.comparing(id -> !catalog.categories.containsKey(id)));
            return list(r, vodItems(ids, "series".equals(r.param("groupBy")), r, a));
        }
        if (seg.length == 4 && seg[1].equals("recommendations")) {
            List<JSONObject> items = recommendations(seg[2], seg[3], r, a);
            return items == null ? Http.Response.text(404, "unknown recommendations " + p) : list(r, items);
        }
        JSONObject item = details(p, r, a);
        return item == null ? Http.Response.text(404, "unknown content " + p) : Http.Response.ok(Json.content(item));
    }

    // ---------------------------------------------------------------- lists

    /** Drops restricted items for "restricted=true" and adult ones for "showAdultContent=false", then pages. */
    private Http.Response list(Http.Request r, List<JSONObject> items) {
        List<JSONObject> kept = filtered(r, items);
        if (r.param("size") != null) {
            kept = Json.page(kept, r.intParam("page", 0), r.intParam("size", 50));
        }
        return Http.Response.ok(Json.list(kept));
    }

    private static List<JSONObject> filtered(Http.Request r, List<JSONObject> items) {
        boolean restricted = r.boolParam("restricted", false);
        boolean adult = r.boolParam("showAdultContent", true);
        List<JSONObject> kept = new ArrayList<>();
        for (JSONObject item : items) {
            JSONObject level = item.optJSONObject("parentalLevel");
            if (restricted && level != null && level.optBoolean("restricted")) {
                continue;
            }
            if (!adult && item.optBoolean("adult")) {
                continue;
            }
            kept.add(item);
        }
        return kept;
    }

    /** The details of a content uri (as the app sends it, relative to /xtv-ws-client); null if unknown. */
    private JSONObject details(String uri, Http.Request r, Accounts.Account a) {
        String[] seg = uri.startsWith("/") ? uri.substring(1).split("/") : uri.split("/");
        if (seg.length != 5 || !seg[0].equals("api") || !seg[1].equals("content")) {
            return null;
        }
        String id = seg[4];
        switch (seg[2] + "/" + seg[3]) {
            case "live/channels":
                try {
                    Catalog.Channel ch = catalog.channelById.get(Integer.parseInt(id));
                    return ch == null ? null : channel(ch, r, a);
                } catch (NumberFormatException e) {
                    return null;
                }
            case "live/programs":
                Catalog.Programme p = catalog.programme(id);
                return p == null ? null : programme(p, r, a, true);
            case "live/titles":
                return liveTitle(id, r, a);
            case "vod/categories":
                return catalog.categories.containsKey(id) ? category(catalog.categories.get(id), r) : null;
            case "vod/assets":
                return catalog.assets.containsKey(id) ? asset(catalog.assets.get(id), r, a, true) : null;
            case "vod/trailers":
                JSONObject t = catalog.assets.get(id);
                return t != null && t.has("trailerMinutes") ? trailer(t, r, a) : null;
            case "vod/series":
                return catalog.series.containsKey(id) ? series(catalog.series.get(id), r, a) : null;
            case "vod/seasons":
                return catalog.seasons.containsKey(id) ? season(catalog.seasons.get(id), r, a) : null;
            case "vod/bundles":
                return catalog.bundles.containsKey(id) ? bundle(catalog.bundles.get(id), r, a) : null;
            default:
                return null;
        }
    }

    private Http.Response bulk(Http.Request r, Accounts.Account a) {
        JSONObject urilist = r.json().optJSONObject("multibrowse");
        urilist = urilist == null ? null : urilist.optJSONObject("urilist");
        if (urilist == null) {
            return Http.Response.text(400, "multibrowse.urilist missing");
        }
        JSONArray uris = urilist.optJSONArray("uri");
        List<String> list = uris != null ? Json.strings(uris) : Collections.singletonList(urilist.optString("uri"));
        List<JSONObject> out = new ArrayList<>();
        for (String uri : list) {
            JSONObject item = details(uri, r, a);
            if (item != null) {
                out.add(item);
            }
        }
        return Http.Response.ok(Json.list(out));
    }

    // ---------------------------------------------------------------- live TV

    private List<JSONObject> channels(Http.Request r, Accounts.Account a) {
        List<JSONObject> out = new ArrayList<>();
        for (Catalog.Channel ch : catalog.channels) {
            out.add(channel(ch, r, a));
        }
        return out;
    }

    private JSONObject channel(Catalog.Channel ch, Http.Request r, Accounts.Account a) {
        return Json.obj("contentType", "TV_CHANNEL", "contentId", ch.id, "uri", "/api/content/live/channels/" + ch.id,
                "children", "/api/content/live/channels/" + ch.id + "/schedule", "title", ch.title, "description", ch.title,
                "number", ch.number, "callSign", ch.callSign, "adult", ch.adult,
                "channelRules", Json.obj("catchupTv", ch.catchup, "networkRecordable", ch.recordable),
                "playbackResources", resources(r.base() + "/media/live/" + ch.id + ".m3u8"),
                "parentalLevel", catalog.parentalLevel(ch.rating, a.parental()),
                "images", Catalog.images(r.base(), ch.color, "ch" + ch.id, "CH_LOGO", "BROWSE"));
    }

    /**
     * A channel's programmes: with dateTo, those overlapping [dateFrom, dateTo) (at most "size"); without
     * it, those ending after dateFrom, paged by page/size.
     */
    private Http.Response schedule(Http.Request r, Accounts.Account a, String channelId) {
        Catalog.Channel ch;
        try {
            ch = catalog.channelById.get(Integer.parseInt(channelId));
        } catch (NumberFormatException e) {
            ch = null;
        }
        if (ch == null) {
            return Http.Response.text(404, "unknown channel " + channelId);
        }
        long now = System.currentTimeMillis();
        long from = r.longParam("dateFrom", now);
        List<JSONObject> items = new ArrayList<>();
        if (r.param("dateTo") != null) {
            for (Catalog.Programme p : ch.programmes(from, Math.max(from + 1, r.longParam("dateTo", from + 1)))) {
                items.add(programme(p, r, a, false));
            }
            items = filtered(r, items);
            int size = r.intParam("size", items.size());
            return Http.Response.ok(Json.list(items.subList(0, Math.min(size, items.size()))));
        }
        int page = r.intParam("page", 0);
        int size = r.intParam("size", 50);
        for (Catalog.Programme p : ch.programmes(from, from + Catalog.DAY * 31)) {
            items.add(programme(p, r, a, false));
        }
        return Http.Response.ok(Json.list(Json.page(filtered(r, items), page, size)));
    }

    private JSONObject programme(Catalog.Programme p, Http.Request r, Accounts.Account a, boolean details) {
        Catalog.Channel ch = p.channel;
        JSONObject o = Json.obj("contentType", "TV_SCHEDULE", "contentId", p.id(), "uri", "/api/content/live/programs/" + p.id(),
                "title", p.title(), "description", p.show.optString("description"), "channelId", ch.id,
                "startDateTime", p.start, "endDateTime", p.end, "duration", p.durationSeconds(),
                "catchupTv", ch.catchup, "restartTV", ch.catchup, "catchupTvExpire", catalog.catchupMillis() / 1000,
                "hd", catalog.flag(p.show, "hd"), "closedCaptioning", catalog.flag(p.show, "closedCaptioning"),
                "releasedYear", p.show.has("year") ? p.show.optString("year") : null,
                "genres", Catalog.genresJson(catalog.genres(p.show)),
                "parentalLevel", catalog.parentalLevel(p.rating(), a.parental()),
                "images", Catalog.images(r.base(), ch.color, "prog-" + p.metadataId(), POSTER));
        if (ch.adult) {
            Catalog.put(o, "adult", true);
        }
        if (p.isEpisode()) {
            Catalog.put(o, "episodeTitle", p.episodeTitle());
            Catalog.put(o, "episodeNumber", p.episodeNumber());
            Catalog.put(o, "seasonNumber", p.show.optInt("season", 1));
        }
        if (details) {
            Accounts.Bookmark b = accounts.bookmark(a, p.id());
            Catalog.put(o, "programId", p.metadataId());
            Catalog.put(o, "episodic", p.isEpisode());
            Catalog.put(o, "seriesId", p.isEpisode() ? p.show.optString("series") : null);
            Catalog.put(o, "showType", p.isMovie() ? "MO" : p.isEpisode() ? "SE" : "OT");
            Catalog.put(o, "ndvrAllowed", ch.recordable);
            Catalog.put(o, "adult", ch.adult);
            Catalog.put(o, "bookmarkPosition", b == null ? 0 : b.position);
            if (p.show.has("actors") || p.show.has("directors")) {
                Catalog.put(o, "credits", Catalog.credits(p.show.optJSONArray("actors"), p.show.optJSONArray("directors")));
            }
            long now = System.currentTimeMillis();
            boolean catchupNow = ch.catchup && p.start <= now && now < p.start + catalog.catchupMillis();
            if (catchupNow) {
                Catalog.put(o, "playbackResources", resources(r.base() + "/media/catchup/" + p.id() + ".m3u8"));
            }
        }
        return o;
    }

    static JSONObject resources(String url) {
        return resources(url, "HLS");
    }

    static JSONObject resources(String url, String protocol) {
        return Json.obj("resource", Json.arr(Collections.singletonList(
                Json.obj("protocol", protocol, "url", url, "encryption", "None"))));
    }

    /** Programme details for the recordings the recordings server lists, matched by channel and start. */
    private Http.Response recTasksInfo(Http.Request r, Accounts.Account a) {
        JSONObject request = r.json().optJSONObject("request");
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject schedule : Json.objects(request == null ? null : request.optJSONArray("schedules"))) {
            for (JSONObject task : Json.objects(schedule.optJSONArray("rec_tasks"))) {
                Catalog.Channel ch = catalog.channelById.get(task.optInt("channelId"));
                Catalog.Programme p = ch == null ? null : ch.at(task.optLong("startDateTime"));
                if (p != null) {
                    out.add(programme(p, r, a, true));
                }
            }
        }
        return Http.Response.ok(Json.list(out));
    }

    private Http.Response recordingsInfo(Http.Request r, Accounts.Account a) {
        JSONObject recordings = r.json().optJSONObject("recordings");
        List<JSONObject> out = new ArrayList<>();
        for (String id : Json.strings(recordings == null ? null : recordings.optJSONArray("uuids"))) {
            Catalog.Programme p = catalog.programme(id);
            if (p != null) {
                out.add(programme(p, r, a, true));
            }
        }
        return Http.Response.ok(Json.list(out));
    }

    /**
     * Live search: shows whose title (or episode title) matches, airing from dateFrom on, plus past airings
     * still in catch-up when ctvDateFrom is given. Each show (each episode for series) is one hit carrying
     * its airings as sources.
     */
    private List<JSONObject> liveSearch(Http.Request r, Accounts.Account a) {
        String q = r.param("searchText");
        long now = System.currentTimeMillis();
        long from = r.param("ctvDateFrom") != null ? now - catalog.catchupMillis() : r.longParam("dateFrom", now);
        Map<String, List<Catalog.Programme>> hits = new LinkedHashMap<>();
        for (Catalog.Channel ch : catalog.channels) {
            for (Catalog.Programme p : ch.programmes(from, now + catalog.section("epg").optInt("futureDays", 14) * Catalog.DAY)) {
                boolean past = p.end <= now;
                if ((past && !ch.catchup) || !(Json.matches(p.title(), q) || Json.matches(p.episodeTitle(), q))) {
                    continue;
                }
                hits.computeIfAbsent(p.metadataId(), k -> new ArrayList<>()).add(p);
            }
        }
        List<JSONObject> out = new ArrayList<>();
        Map<String, List<List<Catalog.Programme>>> seasons = new LinkedHashMap<>();
        for (List<Catalog.Programme> airings : hits.values()) {
            Catalog.Programme p = airings.get(0);
            if (p.isEpisode()) {
                seasons.computeIfAbsent(p.showKey(), k -> new ArrayList<>()).add(airings);
            } else {
                out.add(liveHit(airings, r, a));
            }
        }
        for (List<List<Catalog.Programme>> episodes : seasons.values()) {
            out.add(liveSeason(episodes, r, a));
        }
        out.sort((x, y) -> Long.compare(x.optLong("startDateTime"), y.optLong("startDateTime")));
        return out;
    }

    /** The matching episodes of one show, as the SEASON hit that lists them (each an EPISODE with its airings). */
    private JSONObject liveSeason(List<List<Catalog.Programme>> episodes, Http.Request r, Accounts.Account a) {
        List<JSONObject> items = new ArrayList<>();
        for (List<Catalog.Programme> airings : episodes) {
            items.add(liveHit(airings, r, a));
        }
        items.sort((x, y) -> Integer.compare(x.optInt("number"), y.optInt("number")));
        long start = Long.MAX_VALUE;
        for (JSONObject item : items) {
            start = Math.min(start, item.optLong("startDateTime"));
        }
        Catalog.Programme p = episodes.get(0).get(0);
        return Json.obj("contentType", "SEASON", "contentId", p.showKey(), "uri", "/api/content/live/titles/" + p.showKey(),
                "title", p.title(), "number", p.show.optInt("season", 1), "description", p.show.optString("description"),
                "startDateTime", start, "parentalLevel", catalog.parentalLevel(p.rating(), a.parental()),
                "images", Catalog.images(r.base(), p.channel.color, "prog-" + p.showKey(), POSTER),
                "episodes", Json.obj("episode", Json.arr(items)));
    }

    /**
     * A live search hit by its id ("ch<channel>-t<show>[-e<episode>]"), over the whole catch-up and guide window; the
     * id of an episodic show without "-e" gives its season.
     */
    private JSONObject liveTitle(String key, Http.Request r, Accounts.Account a) {
        int t = key.indexOf("-t");
        if (!key.startsWith("ch") || t < 0) {
            return null;
        }
        Catalog.Channel ch;
        try {
            ch = catalog.channelById.get(Integer.parseInt(key.substring(2, t)));
        } catch (NumberFormatException e) {
            return null;
        }
        if (ch == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        List<Catalog.Programme> airings = new ArrayList<>();
        Map<String, List<Catalog.Programme>> episodes = new LinkedHashMap<>();
        for (Catalog.Programme p : ch.programmes(now - catalog.catchupMillis(), now + catalog.section("epg").optInt("futureDays", 14) * Catalog.DAY)) {
            if (p.metadataId().equals(key) && (p.end > now || ch.catchup)) {
                airings.add(p);
            } else if (p.isEpisode() && p.showKey().equals(key) && (p.end > now || ch.catchup)) {
                episodes.computeIfAbsent(p.metadataId(), k -> new ArrayList<>()).add(p);
            }
        }
        if (!episodes.isEmpty()) {
            return liveSeason(new ArrayList<>(episodes.values()), r, a);
        }
        return airings.isEmpty() ? null : liveHit(airings, r, a);
    }

    private JSONObject liveHit(List<Catalog.Programme> airings, Http.Request r, Accounts.Account a) {
        long now = System.currentTimeMillis();
        List<JSONObject> live = new ArrayList<>();
        List<JSONObject> future = new ArrayList<>();
        List<JSONObject> catchup = new ArrayList<>();
        Catalog.Programme running = null;
        Catalog.Programme next = null;
        for (Catalog.Programme p : airings) {
            JSONObject item = programme(p, r, a, false);
            if (p.end <= now) {
                catchup.add(item);
            } else if (p.start <= now) {
                live.add(item);
                running = p;
            } else {
                future.add(item);
                next = next == null ? p : next;
            }
        }
        // The hit is shown as its running airing, else the next one, else the latest catch-up one.
        Catalog.Programme main = running != null ? running : next != null ? next : airings.get(airings.size() - 1);
        List<JSONObject> sources = new ArrayList<>();
        if (!live.isEmpty()) {
            sources.add(Json.obj("type", "LIVE_TV", "content", Json.arr(live)));
        }
        if (!future.isEmpty()) {
            sources.add(Json.obj("type", "FUTURE_LIVE_TV", "content", Json.arr(future)));
        }
        if (!catchup.isEmpty()) {
            sources.add(Json.obj("type", "CATCHUP_TV", "content", Json.arr(catchup)));
        }
        JSONObject o = Json.obj("contentType", main.isEpisode() ? "EPISODE" : "MOVIE", "contentId", main.metadataId(),
                "uri", "/api/content/live/titles/" + main.metadataId(), "title", main.isEpisode() ? main.episodeTitle() : main.title(),
                "description", main.show.optString("description"), "channelId", main.channel.id, "startDateTime", main.start,
                "duration", main.durationSeconds(), "hd", catalog.flag(main.show, "hd"),
                "releasedYear", main.show.has("year") ? main.show.optString("year") : null,
                "genres", Catalog.genresJson(catalog.genres(main.show)),
                "credits", Catalog.credits(main.show.optJSONArray("actors"), main.show.optJSONArray("directors")),
                "parentalLevel", catalog.parentalLevel(main.rating(), a.parental()),
                "images", Catalog.images(r.base(), main.channel.color, "prog-" + main.metadataId(), POSTER),
                "sources", Json.obj("source", Json.arr(sources)));
        if (main.channel.adult) {
            Catalog.put(o, "adult", true);
        }
        if (main.isEpisode()) {
            Catalog.put(o, "number", main.episodeNumber());
            Catalog.put(o, "episodeTitle", main.episodeTitle());
            Catalog.put(o, "season", Json.obj("uri", "", "title", main.title(), "number", main.show.optInt("season", 1)));
        }
        return o;
    }

    // ---------------------------------------------------------------- VOD items

    private boolean entitled(JSONObject asset, Accounts.Account a) {
        return catalog.price(asset) == 0 || accounts.purchaseOf(a, asset.optString("id")) != null;
    }

    private String rating(JSONObject item) {
        Object r = catalog.inherited(item, "rating");
        return r == null ? "" : r.toString();
    }

    private String color(JSONObject item) {
        Object c = catalog.inherited(item, "color");
        return c == null ? "#757575" : c.toString();
    }

    private JSONObject asset(JSONObject asset, Http.Request r, Accounts.Account a, boolean details) {
        String id = asset.optString("id");
        JSONObject s = catalog.series.get(asset.optString("_series"));
        JSONObject season = catalog.seasons.get(asset.optString("_season"));
        Accounts.Bookmark b = accounts.bookmark(a, id);
        Accounts.Purchase rental = accounts.purchaseOf(a, id);
        String protocol = asset.optString("protocol", "HLS");
        Object year = catalog.inherited(asset, "year");
        Object description = catalog.inherited(asset, "description");
        JSONObject o = Json.obj("contentType", "ASSET", "contentId", id, "resourceId", id, "uri", "/api/content/vod/assets/" + id,
                "title", asset.optString("title"), "description", description,
                "releasedYear", year == null ? null : year.toString(), "runtime", asset.optInt("minutes") * 60,
                "hd", catalog.flag(asset, "hd"), "closedCaptioning", catalog.flag(asset, "closedCaptioning"),
                "trickPlay", catalog.flag(asset, "trickPlay"), "protocol", protocol,
                "price", catalog.price(asset), "rentTime", catalog.rentHours(asset) / 24,
                "genres", Catalog.genresJson(catalog.genres(asset)),
                "parentalLevel", catalog.parentalLevel(rating(asset), a.parental()),
                "images", Catalog.images(r.base(), color(asset), id, POSTER),
                "bookmarkPosition", b == null ? 0 : b.position, "isWatched", b != null && b.watched,
                "playbackResources", resources(entitled(asset, a) ? r.base() + "/media/vod/" + id + ("HLS".equals(protocol) ? ".m3u8" : ".mpd") : "", protocol));
        if (asset.has("trailerMinutes")) {
            Catalog.put(o, "trailerUri", "/api/content/vod/trailers/" + id);
        }
        if (rental != null) {
            Catalog.put(o, "resource", Json.obj("rentId", rental.rentId, "dueDate", rental.dueDate,
                    "bookmarkPosition", b == null ? 0 : b.position));
        }
        if (s != null) {
            Catalog.put(o, "seriesURI", "/api/content/vod/series/" + s.optString("id"));
            Catalog.put(o, "seasonURI", "/api/content/vod/seasons/" + season.optString("id"));
            Catalog.put(o, "seriesTitle", s.optString("title"));
            Catalog.put(o, "episodeTitle", asset.optString("title"));
            Catalog.put(o, "seasonNumber", season.optInt("number"));
            Catalog.put(o, "episodeNumber", asset.optInt("_number"));
            Catalog.put(o, "endCreditsDuration", s.optInt("endCreditsSeconds", 0));
        }
        if (details) {
            Object actors = catalog.inherited(asset, "actors");
            Object directors = catalog.inherited(asset, "directors");
            Catalog.put(o, "credits", Catalog.credits(actors instanceof JSONArray ? (JSONArray) actors : null,
                    directors instanceof JSONArray ? (JSONArray) directors : null));
        }
        return o;
    }

    private JSONObject trailer(JSONObject asset, Http.Request r, Accounts.Account a) {
        String id = asset.optString("id");
        return Json.obj("contentType", "TRAILER", "contentId", "trailer-" + id, "uri", "/api/content/vod/trailers/" + id,
                "title", asset.optString("title"), "description", asset.optString("description"), "trickPlay", catalog.flag(asset, "trickPlay"),
                "parentalLevel", catalog.parentalLevel(rating(asset), a.parental()),
                "images", Catalog.images(r.base(), color(asset), id, POSTER),
                "playbackResources", resources(r.base() + "/media/trailer/" + id + ".m3u8"));
    }

    /** 0-based index of the first unwatched episode in the list (0 when all are watched). */
    private int firstUnwatched(List<JSONObject> episodes, Accounts.Account a) {
        for (int i = 0; i < episodes.size(); i++) {
            Accounts.Bookmark b = accounts.bookmark(a, episodes.get(i).optString("id"));
            if (b == null || !b.watched) {
                return i;
            }
        }
        return 0;
    }

    private JSONObject series(JSONObject s, Http.Request r, Accounts.Account a) {
        String id = s.optString("id");
        List<JSONObject> episodes = catalog.contentsOf(id);
        int suggestedSeason = 1;
        if (!episodes.isEmpty()) {
            String seasonId = episodes.get(firstUnwatched(episodes, a)).optString("_season");
            suggestedSeason = new ArrayList<>(seasonsOf(id)).indexOf(catalog.seasons.get(seasonId)) + 1;
        }
        return Json.obj("contentType", "VOD_SERIES", "contentId", id, "uri", "/api/content/vod/series/" + id,
                "children", "/api/content/vod/series/" + id + "/seasons", "title", s.optString("title"),
                "description", s.optString("description"), "releasedYear", s.optString("year"), "suggIdx", suggestedSeason,
                "genres", Catalog.genresJson(catalog.genres(s)),
                "credits", Catalog.credits(s.optJSONArray("actors"), s.optJSONArray("directors")),
                "parentalLevel", catalog.parentalLevel(s.optString("rating"), a.parental()),
                "images", Catalog.images(r.base(), s.optString("color", "#757575"), id, POSTER));
    }

    private List<JSONObject> seasonsOf(String seriesId) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject season : catalog.seasons.values()) {
            if (seriesId.equals(season.optString("_series"))) {
                out.add(season);
            }
        }
        return out;
    }

    private JSONObject season(JSONObject season, Http.Request r, Accounts.Account a) {
        String id = season.optString("id");
        JSONObject s = catalog.series.get(season.optString("_series"));
        return Json.obj("contentType", "VOD_SEASON", "contentId", id, "uri", "/api/content/vod/seasons/" + id,
                "children", "/api/content/vod/seasons/" + id + "/episodes", "title", "Season " + season.optInt("number"),
                "seasonNumber", season.optInt("number"), "suggIdx", firstUnwatched(catalog.contentsOf(id), a) + 1,
                "parentalLevel", catalog.parentalLevel(s.optString("rating"), a.parental()),
                "images", Catalog.images(r.base(), s.optString("color", "#757575"), id, POSTER));
    }

    private JSONObject bundle(JSONObject bundle, Http.Request r, Accounts.Account a) {
        String id = bundle.optString("id");
        List<JSONObject> vods = new ArrayList<>();
        for (JSONObject asset : catalog.contentsOf(id)) {
            vods.add(Json.obj("resourceId", asset.optString("id")));
        }
        Accounts.Purchase rental = accounts.purchaseOf(a, id);
        JSONObject o = Json.obj("contentType", "BUNDLE", "contentId", id, "uri", "/api/content/vod/bundles/" + id,
                "children", "/api/content/vod/bundles/" + id + "/items", "title", bundle.optString("title"),
                "description", bundle.optString("description"), "price", catalog.price(bundle), "rentTime", catalog.rentHours(bundle) / 24,
                "vods", Json.arr(vods), "parentalLevel", catalog.parentalLevel(bundle.optString("rating"), a.parental()),
                "images", Catalog.images(r.base(), bundle.optString("color", "#757575"), id, POSTER));
        if (rental != null) {
            Catalog.put(o, "resource", Json.obj("rentId", rental.rentId, "dueDate", rental.dueDate));
        }
        return o;
    }

    private JSONObject category(JSONObject c, Http.Request r) {
        String id = c.optString("id");
        return Json.obj("contentType", "CATEGORY", "contentId", id, "uri", "/api/content/vod/categories/" + id,
                "children", "/api/content/vod/categories/" + id + "/items", "title", c.optString("title"),
                "images", Catalog.images(r.base(), c.optString("color", "#757575"), "cat-" + id, "BROWSE", "DETAILS"));
    }

    /** The root categories: those no other category lists among its items. */
    private List<JSONObject> categories(Http.Request r) {
        Set<String> nested = new HashSet<>();
        for (JSONObject c : catalog.categories.values()) {
            nested.addAll(Json.strings(c.optJSONArray("items")));
        }
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject c : catalog.categories.values()) {
            if (!nested.contains(c.optString("id"))) {
                out.add(category(c, r));
            }
        }
        return out;
    }

    /**
     * Items for a list of asset, series, bundle and (sub-)category ids. With groupBy a series stays one entry and an
     * episode is shown as its series; without it a series is shown as its episodes.
     */
    private List<JSONObject> vodItems(List<String> ids, boolean groupBy, Http.Request r, Accounts.Account a) {
        List<JSONObject> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String id : ids) {
            JSONObject asset = catalog.assets.get(id);
            String seriesId = catalog.series.containsKey(id) ? id : asset != null ? asset.optString("_series", null) : null;
            if (seriesId != null && groupBy) {
                if (seen.add(seriesId)) {
                    out.add(series(catalog.series.get(seriesId), r, a));
                }
            } else if (catalog.series.containsKey(id)) {
                for (JSONObject e : catalog.contentsOf(id)) {
                    if (seen.add(e.optString("id"))) {
                        out.add(asset(e, r, a, false));
                    }
                }
            } else if (catalog.bundles.containsKey(id)) {
                if (seen.add(id)) {
                    out.add(bundle(catalog.bundles.get(id), r, a));
                }
            } else if (catalog.categories.containsKey(id)) {
                if (seen.add(id)) {
                    out.add(category(catalog.categories.get(id), r));
                }
            } else if (asset != null && seen.add(id)) {
                out.add(asset(asset, r, a, false));
            }
        }
        return out;
    }

    private Http.Response seasons(Http.Request r, Accounts.Account a, String seriesId) {
        JSONObject s = catalog.series.get(seriesId);
        if (s == null) {
            return Http.Response.text(404, "unknown series " + seriesId);
        }
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject season : seasonsOf(seriesId)) {
            all.add(season(season, r, a));
        }
        all = filtered(r, all);
        int page = r.intParam("page", 0);
        int size = r.intParam("size", 50);
        return Http.Response.ok(Json.obj("contents", Json.obj("hasNextPage", Json.hasNextPage(all.size(), page, size),
                "content", Json.arr(Json.page(all, page, size)), "series", series(s, r, a))));
    }

    private Http.Response episodes(Http.Request r, Accounts.Account a, String seasonId) {
        JSONObject season = catalog.seasons.get(seasonId);
        if (season == null) {
            return Http.Response.text(404, "unknown season " + seasonId);
        }
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject e : catalog.contentsOf(seasonId)) {
            all.add(asset(e, r, a, false));
        }
        all = filtered(r, all);
        int page = r.intParam("page", 0);
        int size = r.intParam("size", 50);
        JSONObject info = season(season, r, a);
        return Http.Response.ok(Json.obj("contents", Json.obj("hasNextPage", Json.hasNextPage(all.size(), page, size),
                "content", Json.arr(Json.page(all, page, size)),
                "season", Json.obj("suggIdx", info.optInt("suggIdx"), "images", info.optJSONObject("images")))));
    }

    /** The next episode after contentId in its series, and whether an earlier one was left unwatched. */
    private Http.Response binge(Http.Request r, Accounts.Account a) {
        JSONObject current = catalog.assets.get(r.param("contentId"));
        if (current == null || !current.has("_series")) {
            return Http.Response.text(404, "no next episode");
        }
        List<JSONObject> episodes = catalog.contentsOf(current.optString("_series"));
        int idx = episodes.indexOf(current);
        if (idx + 1 >= episodes.size()) {
            return Http.Response.text(404, "no next episode");
        }
        JSONObject next = asset(episodes.get(idx + 1), r, a, true);
        if (filtered(r, Collections.singletonList(next)).isEmpty()) {
            return Http.Response.text(404, "next episode is restricted");
        }
        boolean missed = false;
        for (int i = 0; i < idx; i++) {
            Accounts.Bookmark b = accounts.bookmark(a, episodes.get(i).optString("id"));
            missed |= b == null || !b.watched;
        }
        return Http.Response.ok(Json.obj("contents", Json.obj("consecutive",
                Json.obj("isConsecutive", true, "isPreviousMissed", missed), "content", Json.arr(Collections.singletonList(next)))));
    }

    private List<JSONObject> continueWatching(Http.Request r, Accounts.Account a) {
        List<JSONObject> out = new ArrayList<>();
        for (String id : accounts.bookmarked(a, r.param("type") == null ? "vod" : r.param("type"))) {
            Accounts.Bookmark b = accounts.bookmark(a, id);
            JSONObject asset = catalog.assets.get(id);
            if (asset != null && b.position > 0 && !b.watched) {
                out.add(asset(asset, r, a, false));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- VOD filters and search

    /** Movies and series (or, without groupBy, episodes) that filters and search look through. */
    private List<JSONObject> browsable(boolean groupBy) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject asset : catalog.assets.values()) {
            if (!asset.has("_series") || !groupBy) {
                out.add(asset);
            }
        }
        if (groupBy) {
            out.addAll(catalog.series.values());
        }
        return out;
    }

    private boolean matchesFilter(JSONObject item, JSONObject filter) {
        if (filter.has("genre") && !catalog.genres(item).contains(filter.optString("genre"))) {
            return false;
        }
        Object year = catalog.inherited(item, "year");
        int y = year instanceof Number ? ((Number) year).intValue() : 0;
        if ((filter.has("yearFrom") && y < filter.optInt("yearFrom")) || (filter.has("yearTo") && y > filter.optInt("yearTo"))) {
            return false;
        }
        if (!filter.has("maxPrice")) {
            return true;
        }
        double price = Double.MAX_VALUE;
        for (JSONObject asset : catalog.contentsOf(item.optString("id"))) {
            price = Math.min(price, catalog.price(asset));
        }
        return price <= filter.optDouble("maxPrice");
    }

    /** Filters of one group are alternatives; the groups narrow each other. */
    private boolean matchesAll(JSONObject item, Map<Integer, List<JSONObject>> activeByGroup, int skipGroup) {
        for (Map.Entry<Integer, List<JSONObject>> e : activeByGroup.entrySet()) {
            if (e.getKey() == skipGroup) {
                continue;
            }
            boolean any = false;
            for (JSONObject f : e.getValue()) {
                any |= matchesFilter(item, f);
            }
            if (!any) {
                return false;
            }
        }
        return true;
    }

    private Http.Response filter(Http.Request r, Accounts.Account a) {
        Set<Long> requested = new HashSet<>();
        if (r.param("filters") != null) {
            for (String id : r.param("filters").split(",")) {
                try {
                    requested.add(Long.parseLong(id.trim()));
                } catch (NumberFormatException ignored) {
                    // not a filter id
                }
            }
        }
        boolean groupBy = "series".equals(r.param("groupBy"));
        List<JSONObject> groups = Json.objects(catalog.section("vod").optJSONArray("filterGroups"));
        Map<Integer, List<JSONObject>> activeByGroup = new HashMap<>();
        List<JSONObject> active = new ArrayList<>();
        for (JSONObject g : groups) {
            for (JSONObject f : Json.objects(g.optJSONArray("filters"))) {
                if (requested.contains(f.optLong("id"))) {
                    activeByGroup.computeIfAbsent(g.optInt("id"), k -> new ArrayList<>()).add(f);
                    active.add(f);
                }
            }
        }
        List<JSONObject> candidates = new ArrayList<>();
        Map<JSONObject, JSONObject> rendered = new HashMap<>();
        for (JSONObject item : browsable(groupBy)) {
            JSONObject json = item.has("seasons") ? series(item, r, a) : asset(item, r, a, false);
            if (!filtered(r, Collections.singletonList(json)).isEmpty()) {
                candidates.add(item);
                rendered.put(item, json);
            }
        }
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject item : candidates) {
            if (matchesAll(item, activeByGroup, Integer.MIN_VALUE)) {
                matching.add(rendered.get(item));
            }
        }
        List<JSONObject> available = new ArrayList<>();
        for (JSONObject g : groups) {
            List<JSONObject> filters = new ArrayList<>();
            for (JSONObject f : Json.objects(g.optJSONArray("filters"))) {
                int count = 0;
                for (JSONObject item : candidates) {
                    if (matchesFilter(item, f) && matchesAll(item, activeByGroup, g.optInt("id"))) {
                        count++;
                    }
                }
                filters.add(Json.obj("id", f.optLong("id"), "name", f.optString("name"), "matchingVods", count));
            }
            available.add(Json.obj("id", g.optLong("id"), "name", g.optString("name"), "vodFilters", Json.arr(filters)));
        }
        List<JSONObject> activeJson = new ArrayList<>();
        for (JSONObject f : active) {
            activeJson.add(Json.obj("id", f.optLong("id"), "name", f.optString("name")));
        }
        return Http.Response.ok(Json.obj("result", Json.obj("matchingVods", matching.size(),
                "activeVodFilters", Json.arr(activeJson), "availableVodFilters", Json.arr(available),
                "filteredVods", Json.arr(Json.page(matching, r.intParam("page", 0), r.intParam("size", 0))))));
    }

    /** VOD search on titles and people; episode hits become their series with groupBy. */
    private List<JSONObject> vodSearch(Http.Request r, Accounts.Account a) {
        String q = r.param("searchText");
        List<String> ids = new ArrayList<>();
        for (JSONObject item : browsable(false)) {
            if (Json.matches(item.optString("title"), q) || people(item, q)) {
                ids.add(item.optString("id"));
            }
        }
        for (JSONObject s : catalog.series.values()) {
            if (Json.matches(s.optString("title"), q) || people(s, q)) {
                ids.add(s.optString("id"));
            }
        }
        for (JSONObject b : catalog.bundles.values()) {
            if (Json.matches(b.optString("title"), q)) {
                ids.add(b.optString("id"));
            }
        }
        return vodItems(ids, "series".equals(r.param("groupBy")), r, a);
    }

    private boolean people(JSONObject item, String q) {
        for (String key : Arrays.asList("actors", "directors")) {
            for (String name : Json.strings(item.optJSONArray(key))) {
                if (Json.matches(name, q)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---------------------------------------------------------------- recommendations

    /**
     * vod/all: the data's picks; vod/trending: titles ranked by rentals and bookmarks; vod/<assetId>: titles
     * sharing genres with the asset; live/all: what runs now on the data's channels; live/trending: what runs
     * now, channels ranked by bookmarks of their programmes.
     */
    private List<JSONObject> recommendations(String area, String which, Http.Request r, Accounts.Account a) {
        boolean groupBy = "series".equals(r.param("groupBy"));
        JSONObject data = catalog.section("recommendations");
        long now = System.currentTimeMillis();
        if (area.equals("live")) {
            List<Catalog.Channel> channels = new ArrayList<>();
            if (which.equals("all")) {
                for (Object id : Json.strings(data.optJSONArray("live"))) {
                    Catalog.Channel ch = catalog.channelById.get(Integer.parseInt(id.toString()));
                    if (ch != null) {
                        channels.add(ch);
                    }
                }
            } else if (which.equals("trending")) {
                channels.addAll(catalog.channels);
                Map<Catalog.Channel, Integer> score = new HashMap<>();
                for (Catalog.Channel ch : channels) {
                    score.put(ch, accounts.bookmarkCount("ch" + ch.id + "-", true));
                }
                channels.sort((x, y) -> score.get(y) - score.get(x));
            } else {
                return null;
            }
            List<JSONObject> out = new ArrayList<>();
            for (Catalog.Channel ch : channels) {
                Catalog.Programme p = ch.at(now);
                if (p != null) {
                    out.add(programme(p, r, a, false));
                }
            }
            return out;
        }
        if (!area.equals("vod")) {
            return null;
        }
        if (which.equals("all")) {
            return vodItems(Json.strings(data.optJSONArray("vod")), groupBy, r, a);
        }
        List<JSONObject> pool = browsable(true);
        Map<JSONObject, Integer> score = new HashMap<>();
        if (which.equals("trending")) {
            for (JSONObject item : pool) {
                int n = 0;
                for (JSONObject asset : catalog.contentsOf(item.optString("id"))) {
                    n += accounts.rentalCount(asset.optString("id")) + accounts.bookmarkCount(asset.optString("id"), false);
                }
                score.put(item, n);
            }
        } else {
            JSONObject seed = catalog.assets.get(which);
            if (seed == null) {
                return null;
            }
            List<String> genres = catalog.genres(seed);
            for (JSONObject item : pool) {
                if (item == seed || item.optString("id").equals(seed.optString("_series"))) {
                    continue;
                }
                int n = 0;
                for (String g : catalog.genres(item)) {
                    n += genres.contains(g) ? 1 : 0;
                }
                if (n > 0) {
                    score.put(item, n);
                }
            }
            pool.retainAll(score.keySet());
        }
        pool.sort((x, y) -> score.get(y) - score.get(x));
        List<String> ids = new ArrayList<>();
        for (JSONObject item : pool) {
            ids.add(item.optString("id"));
        }
        return vodItems(ids, groupBy, r, a);
    }

    // ---------------------------------------------------------------- promo and branding

    private Http.Response promo(Http.Request r) {
        List<JSONObject> out = new ArrayList<>();
        int i = 0;
        for (JSONObject p : Json.objects(catalog.data.optJSONArray("promo"))) {
            out.add(Json.obj("title", p.optString("title"), "duration", p.optInt("seconds", 5) * 10,
                    "uri", Catalog.imagePrefix(r.base(), p.optString("color", "#757575")) + "/1280/480/0/0/promo-" + i++ + ".png"));
        }
        return Http.Response.ok(Json.list(out));
    }

    private Http.Response branding(Http.Request r) throws IOException {
        byte[] zip = brandingZip(catalog);
        if (r.path.endsWith("/Android_Theme.zip.md5")) {
            return Http.Response.text(200, Json.md5Hex(zip) + "\n");
        }
        if (r.path.endsWith("/Android_Theme.zip")) {
            return new Http.Response(200, "application/zip", zip);
        }
        return Http.Response.text(404, "no such theme file");
    }

    /** The branding theme: a zip holding branding.json (title and colours from the data file). */
    static byte[] brandingZip(Catalog catalog) {
        JSONObject branding = catalog.section("branding");
        JSONObject json = Json.obj("mainScreenTitle", branding.optString("mainScreenTitle", null),
                "colorList", branding.optJSONObject("colorList"), "categoryList", new JSONArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            ZipEntry e = new ZipEntry("branding.json");
            e.setTime(315532800000L);
            zip.putNextEntry(e);
            zip.write(json.toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
