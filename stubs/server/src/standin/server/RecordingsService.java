/*
 * Stand-in (test double) for the recordings (remote scheduler) server the app's RemoteSchedulerManager /
 * RemoteSchedulerUrlCommunicator / RecFactory talk to at the back office's "mobileRs.endPoint": DVR login
 * (410 / 401 for refused account / typed credentials), DVRs, recordable channels, scheduling single programmes and series (each
 * episode once, with tuner conflicts on a home DVR), cancelling and enabling tasks, recorded assets with bookmarks, quota and
 * search. Tasks turn into recordings as their programmes end. Replaces the real remote scheduler.
 */
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class RecordingsService implements Http.Service {
    static final String ROOT = "/rs/";
    private static final String COOKIE = "RSSESSION";
    private static final String NDVR = "Network DVR";

    private final Catalog catalog;
    private final Accounts accounts;
    private final Map<String, Accounts.Account> sessions = new ConcurrentHashMap<>();
    private final Map<String, Store> stores = new LinkedHashMap<>();
    private int counter;

    private static final class Task {
        final String id;
        final String deviceId;
        final String scheduleId;
        final Catalog.Programme p;
        final String seriesId;
        boolean atRisk;

        Task(String id, String deviceId, String scheduleId, Catalog.Programme p, String seriesId) {
            this.id = id;
            this.deviceId = deviceId;
            this.scheduleId = scheduleId;
            this.p = p;
            this.seriesId = seriesId;
        }
    }

    /** One customer's tasks and recordings (a recording reuses the fields of the task it came from). */
    private static final class Store {
        final List<Task> tasks = new ArrayList<>();
        final List<Task> recordings = new ArrayList<>();
        final Map<String, Integer> positions = new LinkedHashMap<>();
    }

    RecordingsService(Catalog catalog, Accounts accounts) {
        this.catalog = catalog;
        this.accounts = accounts;
    }

    @Override
    public Http.Response handle(Http.Request r) {
        if (!r.path.startsWith(ROOT)) {
            return null;
        }
        String call = r.path.substring(ROOT.length());
        if (call.equals("UserManager/Login")) {
            return login(r);
        }
        String token = r.cookies.get(COOKIE);
        Accounts.Account a = token == null ? null : sessions.get(token);
        if (a == null) {
            return Http.Response.text(403, "session expired");
        }
        synchronized (this) {
            Store st = store(a.customer);
            switch (call) {
                case "UserManager/ListDVR":
                    return Http.Response.ok(Json.obj("stBs", Json.obj("stb", Json.arr(dvrs(a.customer)))));
                case "UserManager/ListChannels":
                    return channels(r);
                case "ScheduleManager/BrowseRecordTasks":
                    return Http.Response.ok(Json.obj("recordTasks", Json.obj("recordTask", Json.arr(
                            render(st, st.tasks, r.param("deviceId"), a, r, true)))));
                case "ContentManager/BrowseRecordedAssets":
                    return Http.Response.ok(Json.obj("recordings", Json.obj("recording", Json.arr(
                            render(st, st.recordings, r.param("deviceId"), a, r, false)))));
                case "ContentManager/GetQuotaInfo":
                    return quota(a.customer, st, r.param("deviceId"));
                case "ScheduleManager/CreateRecordSchedule":
                    return create(st, a, r);
                case "ScheduleManager/DeleteRecordTask":
                    return deleteTask(st, r.json().optJSONObject("recordTask"));
                case "ScheduleManager/DeleteRecordSchedule":
                    return deleteSchedule(st, r.json().optJSONObject("recordSchedule"));
                case "ScheduleManager/EnableRecordTask":
                    return enable(st, a.customer, r.json().optJSONObject("recordTask"));
                case "ContentManager/DeleteRecordedAsset":
                    return deleteRecording(st, r.param("objectId"), r.param("deviceId"));
                case "ContentManager/UpdateRecordedAsset":
                    return bookmark(st, r.json().optJSONObject("recordings"));
                case "ContentManager/SearchRecordedAssets":
                    return search(st, r.param("searchString"));
                default:
                    return Http.Response.text(404, "unknown call " + call);
            }
        }
    }

    /**
     * Either {"accountId","accountPassword"} (the back office login, checked against the account's DVR
     * password) or {"username","password","accountId"} (the DVR login the user typed). Refused: 410 for the first (the
     * app then asks for the DVR's own login), 401 for the second.
     */
    private Http.Response login(Http.Request r) {
        JSONObject user = r.json().optJSONObject("user");
        if (user == null) {
            return Http.Response.text(400, "user missing");
        }
        Accounts.Account a = accounts.account(user.optString("accountId"));
        boolean ok;
        if (user.has("accountPassword")) {
            ok = a != null && a.dvrPassword().equals(user.optString("accountPassword"));
        } else {
            ok = a != null && a.dvrUser().equals(user.optString("username")) && a.dvrPassword().equals(user.optString("password"));
        }
        if (!ok) {
            return Http.Response.text(user.has("accountPassword") ? 410 : 401, "DVR login refused");
        }
        if (dvrs(a.customer).isEmpty()) {
            return Http.Response.text(404, "no DVR service for this customer");
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, a);
        Accounts.Customer c = a.customer;
        boolean ndvr = false;
        for (JSONObject d : dvrs(c)) {
            ndvr |= NDVR.equals(d.optString("name"));
        }
        JSONObject reply = Json.obj("user", Json.obj("accountId", new ArrayList<>(accounts.customers.keySet()).indexOf(c.id) * 100
                        + c.accounts.indexOf(a) + 1, "username", a.dvrUser(), "email", a.id + "@example.invalid",
                "serverData", Json.obj("version", "2.3", "ndvrVersion", "2.3"),
                "customerData", Json.obj("pin", a.json.optString("pin"), "active", c.json.optBoolean("active", true),
                        "customerId", c.id, "timeZone", "UTC", "utcOffset", 0, "timeStyle", "24h",
                        "isRSDVRServiceEnabled", ndvr, "isWHDVRServiceEnabled", c.json.optBoolean("wholeHomeDvr"),
                        "isPPVServiceEnabled", false, "isPromoChannelServiceEnabled", false)));
        return Http.Response.ok(reply).header("Set-Cookie", COOKIE + "=" + token + "; Path=" + ROOT);
    }

    private static String deviceId(JSONObject dvr) {
        return NDVR.equals(dvr.optString("name")) ? NDVR : dvr.optString("ip") + ":" + dvr.optString("port");
    }

    private List<JSONObject> dvrs(Accounts.Customer c) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : Json.objects(c.json.optJSONArray("dvrs"))) {
            boolean ndvr = NDVR.equals(d.optString("name"));
            out.add(Json.obj("name", d.optString("name"), "state", d.optString("state", "RUNNING"), "isPVREnabled", !ndvr,
                    "rsDeviceIp", ndvr ? null : d.optString("ip"), "rsDevicePort", ndvr ? null : d.optString("port"),
                    "xtvDeviceId", deviceId(d)));
        }
        return out;
    }

    private JSONObject dvr(Accounts.Customer c, String deviceId) {
        for (JSONObject d : Json.objects(c.json.optJSONArray("dvrs"))) {
            if (deviceId(d).equals(deviceId)) {
                return d;
            }
        }
        return null;
    }

    private Http.Response channels(Http.Request r) {
        List<JSONObject> out = new ArrayList<>();
        for (Catalog.Channel ch : catalog.channels) {
            out.add(Json.obj("channelId", ch.id, "name", ch.title, "callSign", ch.callSign, "channelNumber", ch.number,
                    "isDVREnabled", ch.recordable, "hlsUrl", r.base() + "/media/live/" + ch.id + ".m3u8"));
        }
        return Http.Response.ok(Json.obj("channels", Json.obj("channel", Json.arr(out))));
    }

    /** The customer's store, with the data file's recordings on first use; ended tasks become recordings. */
    private Store store(Accounts.Customer c) {
        Store st = stores.get(c.id);
        if (st == null) {
            st = new Store();
            stores.put(c.id, st);
            List<JSONObject> dvrs = Json.objects(c.json.optJSONArray("dvrs"));
            long now = System.currentTimeMillis();
            for (JSONObject rec : Json.objects(c.json.optJSONArray("recordings"))) {
                Catalog.Channel ch = catalog.channelById.get(rec.optInt("channel"));
                Catalog.Programme p = ch == null || dvrs.isEmpty() ? null : ch.at(now - rec.optInt("hoursAgo", 1) * Catalog.HOUR);
                if (p != null && p.end <= now) {
                    st.recordings.add(new Task(nextId("rec-"), deviceId(dvrs.get(0)), nextId("sch-"), p, null));
                }
            }
        }
        long now = System.currentTimeMillis();
        for (Iterator<Task> it = st.tasks.iterator(); it.hasNext(); ) {
            Task t = it.next();
            if (t.p.end <= now) {
                it.remove();
                if (!t.atRisk) {
                    st.recordings.add(t);
                }
            }
        }
        return st;
    }

    private String nextId(String prefix) {
        return prefix + (++counter);
    }

    private List<JSONObject> render(Store st, List<Task> list, String deviceId, Accounts.Account a, Http.Request r, boolean tasks) {
        List<JSONObject> out = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Task t : list) {
            if (deviceId != null && !deviceId.equals(t.deviceId)) {
                continue;
            }
            Catalog.Programme p = t.p;
            JSONObject o = Json.obj("id", t.id, "recordScheduleID", t.scheduleId, "seriesId", t.seriesId == null ? "" : t.seriesId,
                    "additionalStatusInfo", t.seriesId != null ? "SERIES_PROGRAM" : "SINGLE_PROGRAM", "programId", p.id(),
                    "title", p.title(), "description", p.show.optString("description"),
                    "epizodeTitle", p.episodeTitle(), "year", p.show.optString("year", ""),
                    "parentalLevel", catalog.parentalLevel(p.rating(), a.parental()));
            if (tasks) {
                String state = t.atRisk ? "IDLE.ATRISK" : p.start <= now ? "ACTIVE.RECORDING.FROMSTART.OK" : "IDLE.READY";
                Catalog.put(o, "deviceId", t.deviceId);
                Catalog.put(o, "taskChannelId", p.channel.id);
                Catalog.put(o, "taskStartDateTime", Json.iso(p.start));
                Catalog.put(o, "scheduledStartTime", Json.iso(p.start));
                Catalog.put(o, "taskDuration", p.end - p.start);
                Catalog.put(o, "state", state);
            } else {
                int pos = st.positions.getOrDefault(t.id, 0);
                Catalog.put(o, "deviceID", t.deviceId);
                Catalog.put(o, "scheduledChannelId", Json.obj("id", p.channel.id));
                Catalog.put(o, "startTime", Json.iso(p.start));
                Catalog.put(o, "scheduledStartTime", Json.iso(p.start));
                Catalog.put(o, "recordedDuration", p.durationSeconds());
                Catalog.put(o, "writeStatus", "DONE_FULL");
                Catalog.put(o, "state", "DONE_FULL");
                Catalog.put(o, "memorizedEpgId", p.id());
                Catalog.put(o, "lastPlaybackPosition", String.format("%02d:%02d:%02d", pos / 3600, pos / 60 % 60, pos % 60));
                Catalog.put(o, "resources", Json.arr(Collections.singletonList(Json.obj(
                        "url", r.base() + "/media/recording/" + p.id() + ".m3u8", "encrypted", false,
                        "protocolInfo", "http-get:*:application/vnd.apple.mpegurl:*", "relatedAssetId", t.id))));
            }
            out.add(o);
        }
        return out;
    }

    private Http.Response quota(Accounts.Customer c, Store st, String deviceId) {
        JSONObject dvr = dvr(c, deviceId == null ? NDVR : deviceId);
        if (dvr == null) {
            return Http.Response.text(404, "unknown DVR " + deviceId);
        }
        long used = 0;
        for (Task t : st.recordings) {
            used += t.deviceId.equals(deviceId(dvr)) ? t.p.end - t.p.start : 0;
        }
        return Http.Response.ok(Json.obj("quotaInfo", Json.obj("total", dvr.optInt("quotaHours", 10) * Catalog.HOUR, "used", used)));
    }

    /** Tasks on the device overlapping the programme that are not at risk. */
    private List<Task> overlapping(Store st, String deviceId, Catalog.Programme p) {
        List<Task> out = new ArrayList<>();
        for (Task t : st.tasks) {
            if (!t.atRisk && t.deviceId.equals(deviceId) && t.p.start < p.end && p.start < t.p.end) {
                out.add(t);
            }
        }
        return out;
    }

    /**
     * Schedules the programme on the channel at the requested start, or with a series id every airing of
     * that series on the channel from then on. On a home DVR a task needing a tuner when all are busy is
     * kept "at risk" and answered with its conflicts.
     */
    private Http.Response create(Store st, Accounts.Account a, Http.Request r) {
        JSONObject s = r.json().optJSONObject("recordSchedule");
        if (s == null) {
            return Http.Response.text(400, "recordSchedule missing");
        }
        List<JSONObject> dvrs = Json.objects(a.customer.json.optJSONArray("dvrs"));
        String deviceId = s.has("deviceId") ? s.optString("deviceId") : dvrs.isEmpty() ? "" : deviceId(dvrs.get(0));
        JSONObject dvr = dvr(a.customer, deviceId);
        JSONObject channels = s.optJSONObject("matchingChannelIds");
        JSONObject times = s.optJSONObject("matchingStartDateTimeRanges");
        Catalog.Channel ch = channels == null ? null : catalog.channelById.get(channels.optInt("id"));
        long start = times == null ? -1 : Json.parseIso(times.optString("start"));
        Catalog.Programme first = ch == null || start < 0 ? null : ch.at(start);
        if (dvr == null || first == null) {
            return Http.Response.text(404, dvr == null ? "unknown DVR " + deviceId : "no programme at that time");
        }
        if (NDVR.equals(deviceId) && !ch.recordable) {
            return Http.Response.text(400, "channel " + ch.id + " cannot be recorded on the network DVR");
        }
        long now = System.currentTimeMillis();
        if (first.end <= now) {
            return Http.Response.text(400, "programme has ended");
        }
        JSONObject matchingId = s.optJSONObject("matchingId");
        String seriesId = matchingId == null ? null : matchingId.optString("id");
        List<Catalog.Programme> airings = new ArrayList<>();
        if (seriesId != null && !seriesId.isEmpty()) {
            if (!seriesId.equals(first.show.optString("series"))) {
                return Http.Response.text(400, "programme is not part of series " + seriesId);
            }
            // Each episode of the series once: its first airing from the chosen one on.
            Set<String> episodes = new HashSet<>();
            for (Catalog.Programme p : ch.programmes(first.start, now + catalog.section("epg").optInt("futureDays", 14) * Catalog.DAY)) {
                if (seriesId.equals(p.show.optString("series")) && episodes.add(p.metadataId())) {
                    airings.add(p);
                }
            }
        } else {
            seriesId = null;
            airings.add(first);
        }
        String scheduleId = nextId("sch-");
        List<JSONObject> reply = new ArrayList<>();
        int tuners = NDVR.equals(deviceId) ? Integer.MAX_VALUE : dvr.optInt("tuners", 1);
        for (Catalog.Programme p : airings) {
            Task existing = null;
            for (Task t : st.tasks) {
                existing = t.deviceId.equals(deviceId) && t.p.id().equals(p.id()) ? t : existing;
            }
            Task task = existing;
            List<Task> busy = overlapping(st, deviceId, p);
            if (task == null) {
                task = new Task(nextId("task-"), deviceId, scheduleId, p, seriesId);
                task.atRisk = busy.size() >= tuners;
                st.tasks.add(task);
            }
            JSONObject o = render(st, Collections.singletonList(task), null, a, r, true).get(0);
            if (task.atRisk) {
                List<JSONObject> conflicts = new ArrayList<>();
                for (Task b : busy) {
                    conflicts.add(Json.obj("id", b.id, "title", b.p.title()));
                }
                Catalog.put(o, "conflicts", Json.obj("conflict", Json.arr(conflicts)));
            }
            reply.add(o);
        }
        return Http.Response.ok(Json.obj("recordTasks", Json.obj("recordTask", Json.arr(reply))));
    }

    private Task find(List<Task> list, String id) {
        for (Task t : list) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    private Http.Response deleteTask(Store st, JSONObject body) {
        Task t = body == null ? null : find(st.tasks, body.optString("id"));
        if (t == null) {
            return Http.Response.text(404, "unknown task");
        }
        st.tasks.remove(t);
        return Http.Response.ok(new JSONObject());
    }

    /** Cancels every pending task of the schedule (a running one keeps recording). */
    private Http.Response deleteSchedule(Store st, JSONObject body) {
        String id = body == null ? "" : body.optString("id");
        long now = System.currentTimeMillis();
        boolean known = false;
        for (Task t : st.tasks) {
            known |= t.scheduleId.equals(id);
        }
        st.tasks.removeIf(t -> t.scheduleId.equals(id) && t.p.start > now);
        return known ? Http.Response.ok(new JSONObject()) : Http.Response.text(404, "unknown schedule " + id);
    }

    /** Takes a task out of "at risk" when a tuner is free for it now; 409 otherwise. */
    private Http.Response enable(Store st, Accounts.Customer c, JSONObject body) {
        Task t = body == null ? null : find(st.tasks, body.optString("id"));
        if (t == null) {
            return Http.Response.text(404, "unknown task");
        }
        if (t.atRisk) {
            JSONObject dvr = dvr(c, t.deviceId);
            int tuners = NDVR.equals(t.deviceId) || dvr == null ? Integer.MAX_VALUE : dvr.optInt("tuners", 1);
            if (overlapping(st, t.deviceId, t.p).size() >= tuners) {
                return Http.Response.text(409, "no free tuner");
            }
            t.atRisk = false;
        }
        return Http.Response.ok(new JSONObject());
    }

    private Http.Response deleteRecording(Store st, String id, String deviceId) {
        Task t = find(st.recordings, id);
        if (t == null || (deviceId != null && !deviceId.equals(t.deviceId))) {
            return Http.Response.text(404, "unknown recording " + id);
        }
        st.recordings.remove(t);
        st.positions.remove(id);
        return Http.Response.ok(new JSONObject());
    }

    private Http.Response bookmark(Store st, JSONObject body) {
        List<JSONObject> updates = Json.objects(body == null ? null : body.optJSONArray("newRecording"));
        if (updates.isEmpty()) {
            return Http.Response.text(400, "newRecording missing");
        }
        for (JSONObject u : updates) {
            if (find(st.recordings, u.optString("id")) == null) {
                return Http.Response.text(404, "unknown recording " + u.optString("id"));
            }
            int pos = 0;
            try {
                for (String part : u.optString("lastPlaybackPosition", "00:00:00").split(":")) {
                    pos = pos * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return Http.Response.text(400, "bad lastPlaybackPosition");
            }
            st.positions.put(u.optString("id"), pos);
        }
        return Http.Response.ok(new JSONObject());
    }

    /** Ids of tasks and recordings whose title or episode title matches. */
    private Http.Response search(Store st, String query) {
        List<JSONObject> out = new ArrayList<>();
        for (List<Task> list : Arrays.asList(st.tasks, st.recordings)) {
            for (Task t : list) {
                if (Json.matches(t.p.title(), query) || Json.matches(t.p.episodeTitle(), query)) {
                    out.add(Json.obj("id", t.id));
                }
            }
        }
        return Http.Response.ok(Json.obj("recordings", Json.obj("recording", Json.arr(out))));
    }
}
