/*
 * Stand-in (test double) for the content database behind the app's back office: loads the stand-in's data
 * file (stubs/server/data.json), lays the channels' programmes out around the server's start time, indexes
 * the VOD catalogue and rates items against an account's parental settings. Replaces no app class.
 */
package standin.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Catalog {
    static final long MINUTE = TimeUnit.MINUTES.toMillis(1);
    static final long HOUR = TimeUnit.HOURS.toMillis(1);
    static final long DAY = TimeUnit.DAYS.toMillis(1);

    final JSONObject data;
    /** Start of the programme grid: the server's start time rounded down to the hour. */
    final long anchor;
    final List<Channel> channels = new ArrayList<>();
    final Map<Integer, Channel> channelById = new LinkedHashMap<>();
    /** Movies and episodes by id, in data order (movies first). Episodes carry "_series", "_season". */
    final Map<String, JSONObject> assets = new LinkedHashMap<>();
    final Map<String, JSONObject> series = new LinkedHashMap<>();
    /** Seasons by id ("<series>-s<number>"), each carrying "_series". */
    final Map<String, JSONObject> seasons = new LinkedHashMap<>();
    final Map<String, JSONObject> bundles = new LinkedHashMap<>();
    final Map<String, JSONObject> categories = new LinkedHashMap<>();
    private final List<String> tvRatings;
    private final List<String> movieRatings;

    Catalog(Path dataFile) throws IOException {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
            anchor = System.currentTimeMillis() / HOUR * HOUR;
            for (JSONObject c : Json.objects(data.getJSONArray("channels"))) {
                Channel ch = new Channel(c);
                channels.add(ch);
                channelById.put(ch.id, ch);
            }
            JSONObject vod = data.getJSONObject("vod");
            for (JSONObject a : Json.objects(vod.optJSONArray("assets"))) {
                assets.put(a.getString("id"), a);
            }
            for (JSONObject s : Json.objects(vod.optJSONArray("series"))) {
                series.put(s.getString("id"), s);
                for (JSONObject season : Json.objects(s.getJSONArray("seasons"))) {
                    String seasonId = s.getString("id") + "-s" + season.getInt("number");
                    season.put("id", seasonId).put("_series", s.getString("id"));
                    seasons.put(seasonId, season);
                    int number = 1;
                    for (JSONObject e : Json.objects(season.getJSONArray("episodes"))) {
                        e.put("_series", s.getString("id")).put("_season", seasonId).put("_number", number++);
                        assets.put(e.getString("id"), e);
                    }
                }
            }
            for (JSONObject b : Json.objects(vod.optJSONArray("bundles"))) {
                bundles.put(b.getString("id"), b);
            }
            for (JSONObject c : Json.objects(vod.optJSONArray("categories"))) {
                categories.put(c.getString("id"), c);
            }
            JSONObject ratings = data.getJSONObject("ratings");
            tvRatings = Json.strings(ratings.getJSONArray("TV"));
            movieRatings = Json.strings(ratings.getJSONArray("MOVIE"));
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    JSONObject section(String name) {
        JSONObject o = data.optJSONObject(name);
        return o != null ? o : new JSONObject();
    }

    // ---------------------------------------------------------------- live TV

    final class Channel {
        final int id;
        final String number;
        final String callSign;
        final String title;
        final String color;
        final boolean catchup;
        final boolean recordable;
        final boolean adult;
        final String rating;
        /** Language codes of the channel's audio and subtitle renditions, in data order (its programmes carry them too). */
        final List<String> audio;
        final List<String> subtitles;
        final List<JSONObject> shows;
        private final long[] offsets;
        private final long cycle;

        Channel(JSONObject c) throws JSONException {
            id = c.getInt("id");
            number = c.getString("number");
            callSign = c.optString("callSign", "CH" + id);
            title = c.optString("title", callSign);
            color = c.optString("color", "#607D8B");
            catchup = c.optBoolean("catchup");
            recordable = c.optBoolean("recordable");
            adult = c.optBoolean("adult");
            rating = c.optString("rating", "");
            audio = Json.strings(c.optJSONArray("audio"));
            subtitles = Json.strings(c.optJSONArray("subtitles"));
            shows = Json.objects(c.getJSONArray("shows"));
            offsets = new long[shows.size()];
            long total = 0;
            for (int i = 0; i < shows.size(); i++) {
                offsets[i] = total;
                total += Math.max(1, shows.get(i).getInt("minutes")) * MINUTE;
            }
            cycle = total;
        }

        Programme occurrence(long k) {
            int n = shows.size();
            long start = anchor + Math.floorDiv(k, n) * cycle + offsets[Math.floorMod(k, n)];
            return new Programme(this, k, start);
        }

        /** Programmes overlapping [from, to), limited to the guide's window around now. */
        List<Programme> programmes(long from, long to) {
            long now = System.currentTimeMillis();
            JSONObject epg = section("epg");
            from = Math.max(from, now - epg.optInt("pastDays", 7) * DAY);
            to = Math.min(to, now + epg.optInt("futureDays", 14) * DAY);
            List<Programme> out = new ArrayList<>();
            if (from >= to) {
                return out;
            }
            long k = Math.floorDiv(from - anchor, cycle) * shows.size();
            for (Programme p = occurrence(k); p.start < to; p = occurrence(++k)) {
                if (p.end > from) {
                    out.add(p);
                }
            }
            return out;
        }

        Programme at(long time) {
            List<Programme> list = programmes(time, time + 1);
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** One airing of a show: occurrence k of the channel's repeating list of shows. */
    final class Programme {
        final Channel channel;
        final long k;
        final JSONObject show;
        final long start;
        final long end;

        Programme(Channel channel, long k, long start) {
            this.channel = channel;
            this.k = k;
            this.show = channel.shows.get(Math.floorMod(k, channel.shows.size()));
            this.start = start;
            this.end = start + Math.max(1, show.optInt("minutes")) * MINUTE;
        }

        String id() {
            return "ch" + channel.id + "-k" + k;
        }

        /** Key of the show on its channel: all airings of one show share it. */
        String showKey() {
            return "ch" + channel.id + "-t" + Math.floorMod(k, channel.shows.size());
        }

        String title() {
            return show.optString("title");
        }

        boolean isEpisode() {
            return show.has("series");
        }

        boolean isMovie() {
            return show.optBoolean("movie");
        }

        /** Episodic shows air their next episode each time round. */
        int episodeNumber() {
            JSONArray episodes = show.optJSONArray("episodes");
            if (!isEpisode() || episodes == null || episodes.length() == 0) {
                return 0;
            }
            return Math.floorMod(Math.floorDiv(k, channel.shows.size()), episodes.length()) + 1;
        }

        String episodeTitle() {
            int n = episodeNumber();
            return n > 0 ? show.optJSONArray("episodes").optString(n - 1) : "";
        }

        /** Identifies the programme's content: the same episode or movie shares it across airings. */
        String metadataId() {
            return showKey() + (isEpisode() ? "-e" + episodeNumber() : "");
        }

        String rating() {
            return show.optString("rating", channel.rating);
        }

        int durationSeconds() {
            return (int) ((end - start) / 1000);
        }
    }

    /** A programme id as built by Programme.id(), or null. */
    Programme programme(String id) {
        if (id == null || !id.startsWith("ch")) {
            return null;
        }
        int sep = id.indexOf("-k");
        try {
            Channel ch = channelById.get(Integer.parseInt(id.substring(2, sep)));
            return ch == null ? null : ch.occurrence(Long.parseLong(id.substring(sep + 2)));
        } catch (RuntimeException e) {
            return null;
        }
    }

    long catchupMillis() {
        return section("epg").optInt("catchupHours", 72) * HOUR;
    }

    // ---------------------------------------------------------------- VOD

    /** All assets of a bundle or a series (episodes in order); a plain asset gives itself. */
    List<JSONObject> contentsOf(String id) {
        List<JSONObject> out = new ArrayList<>();
        if (bundles.containsKey(id)) {
            for (String a : Json.strings(bundles.get(id).optJSONArray("assets"))) {
                if (assets.containsKey(a)) {
                    out.add(assets.get(a));
                }
            }
        } else if (series.containsKey(id)) {
            for (JSONObject a : assets.values()) {
                if (id.equals(a.optString("_series"))) {
                    out.add(a);
                }
            }
        } else if (seasons.containsKey(id)) {
            for (JSONObject a : assets.values()) {
                if (id.equals(a.optString("_season"))) {
                    out.add(a);
                }
            }
        } else if (assets.containsKey(id)) {
            out.add(assets.get(id));
        }
        return out;
    }

    /** A field of an asset, looked up on the asset, then its season, then its series. */
    Object inherited(JSONObject asset, String key) {
        if (asset.has(key)) {
            return asset.opt(key);
        }
        JSONObject season = seasons.get(asset.optString("_season"));
        if (season != null && season.has(key)) {
            return season.opt(key);
        }
        JSONObject s = series.get(asset.optString("_series"));
        return s != null ? s.opt(key) : null;
    }

    /** A true/false field of an item (a title, an episode by its season and series, a show), false when absent. */
    boolean flag(JSONObject item, String key) {
        return item != null && Boolean.TRUE.equals(inherited(item, key));
    }

    double price(JSONObject asset) {
        Object p = inherited(asset, "price");
        return p instanceof Number ? ((Number) p).doubleValue() : 0;
    }

    int rentHours(JSONObject asset) {
        Object h = inherited(asset, "rentHours");
        return h instanceof Number ? ((Number) h).intValue() : 48;
    }

    List<String> genres(JSONObject item) {
        Object g = item.has("genres") || item.has("genre") ? item.opt(item.has("genres") ? "genres" : "genre")
                : inherited(item, "genres");
        if (g instanceof JSONArray) {
            return Json.strings((JSONArray) g);
        }
        List<String> out = new ArrayList<>();
        if (g instanceof String) {
            out.add((String) g);
        }
        return out;
    }

    // ---------------------------------------------------------------- parental rating

    /**
     * The "parentalLevel" object of an item with the given rating, seen by an account with the given
     * parental settings: rating ids are 1-based positions in the data's rating lists, and an item is
     * restricted when its id is above the account's limit (or it is unrated and unrated items are blocked).
     */
    JSONObject parentalLevel(String rating, JSONObject parental) {
        int tv = tvRatings.indexOf(rating) + 1;
        int movie = movieRatings.indexOf(rating) + 1;
        JSONObject o = Json.obj("rating", rating == null ? "" : rating);
        boolean restricted;
        if (tv > 0) {
            restricted = tv > parental.optInt("tvRating", tvRatings.size());
            put(o, "ratingType", "TV");
            put(o, "tvRatingId", tv);
        } else if (movie > 0) {
            restricted = movie > parental.optInt("movieRating", movieRatings.size());
            put(o, "ratingType", "MOVIE");
            put(o, "movieRatingId", movie);
        } else {
            restricted = parental.optBoolean("blockUnrated");
        }
        put(o, "restricted", restricted);
        return o;
    }

    boolean restricted(String rating, JSONObject parental) {
        return parentalLevel(rating, parental).optBoolean("restricted");
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.putOpt(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ---------------------------------------------------------------- shared item parts

    /** An "images" object; each usage points at the stand-in's solid-colour PNG route. */
    static JSONObject images(String base, String color, String name, String... usages) {
        JSONArray list = new JSONArray();
        for (String usage : usages) {
            list.put(Json.obj("URLprefix", imagePrefix(base, color), "URLsuffix", name + "-" + usage.toLowerCase(),
                    "usage", usage, "imageSource", "direct", "format", "png"));
        }
        return Json.obj("image", list);
    }

    /** The app appends "/w/h/x/y/suffix.format" to this prefix. */
    static String imagePrefix(String base, String color) {
        return base + "/images/" + color.replace("#", "");
    }

    static JSONObject genresJson(List<String> genres) {
        List<JSONObject> list = new ArrayList<>();
        for (String g : genres) {
            list.add(Json.obj("name", g));
        }
        return Json.obj("genre", Json.arr(list));
    }

    /** The "credits" object from lists of "First Last" names. */
    static JSONObject credits(JSONArray actors, JSONArray directors) {
        return Json.obj("actors", Json.obj("actor", people(actors)), "directors", Json.obj("director", people(directors)));
    }

    private static JSONArray people(JSONArray names) {
        List<JSONObject> out = new ArrayList<>();
        for (String name : Json.strings(names)) {
            int sp = name.lastIndexOf(' ');
            out.add(sp > 0 ? Json.obj("firstName", name.substring(0, sp), "lastName", name.substring(sp + 1))
                    : Json.obj("firstName", name));
        }
        return Json.arr(out);
    }
}
