/*
 * Stand-in (test double) for the back office's login and user-data API as the app's ItvEdgeManager /
 * EdgeUrlCommunicator call it under "/xtv-ws-client": login, the boot-parameter query
 * ("/dataservices/servlet/clientQuery"), follow and device subscription, root list, sub-accounts, tokens,
 * device VUID, bookmarks and watched state, rentals and stream reports. Replaces the real back office.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class EdgeService implements Http.Service {
    static final String SVC = "/xtv-ws-client";

    private final Catalog catalog;
    private final Accounts accounts;
    private final MultiscreenService multiscreen;

    EdgeService(Catalog catalog, Accounts accounts, MultiscreenService multiscreen) {
        this.catalog = catalog;
        this.accounts = accounts;
        this.multiscreen = multiscreen;
    }

    @Override
    public Http.Response handle(Http.Request r) throws Exception {
        if (r.path.equals("/dataservices/servlet/clientQuery")) {
            return clientQuery(r);
        }
        if (!r.path.startsWith(SVC + "/api/")) {
            return null;
        }
        String p = r.path.substring(SVC.length());
        if (p.equals("/api/login/auth") && r.isPost()) {
            return login(r);
        }
        boolean mine = p.equals("/api/login/follow") || p.equals("/api/user/device/subscribe") || p.equals("/api/login/token")
                || p.equals("/api/content/list") || p.startsWith("/api/userdata/customerByMac/") || p.equals("/api/multirights/devices")
                || (p.startsWith("/api/user/bookmark/") && !p.startsWith("/api/user/bookmark/list"))
                || p.equals("/api/content/purchase") || p.equals("/api/user/stats/ins");
        if (!mine) {
            return null;
        }
        Accounts.Session s = accounts.session(r);
        if (s == null) {
            return Http.Response.text(403, "Session expired");
        }
        switch (p) {
            case "/api/login/follow":
                return follow(r, s);
            case "/api/user/device/subscribe":
                return subscribe(r, s);
            case "/api/login/token":
                return token(r, s);
            case "/api/content/list":
                return roots();
            case "/api/multirights/devices":
                return vuId(r, s);
            case "/api/content/purchase":
                return purchase(r, s);
            case "/api/user/stats/ins":
                return stats(r, s);
            default:
                break;
        }
        if (p.startsWith("/api/userdata/customerByMac/")) {
            return customerByMac(p.substring("/api/userdata/customerByMac/".length()), r, s);
        }
        return bookmark(p.substring("/api/user/bookmark/".length()), r, s);
    }

    /** Form login; answers a session cookie, 401 for wrong credentials, 460 for an inactive customer. */
    private Http.Response login(Http.Request r) {
        Map<String, String> form = Http.decodeForm(r.body);
        try {
            Accounts.Account a = accounts.authenticate(form.get("accountId"), form.get("password"), form.get("type"));
            Accounts.Session s = accounts.newSession(a);
            return Http.Response.text(200, "")
                    .header("Set-Cookie", Accounts.SESSION_COOKIE + "=" + s.token + "; Path=/");
        } catch (Accounts.Refused e) {
            return Http.Response.text(e.status, e.getMessage());
        }
    }

    /** Boot parameters as "-name=value" tokens inside a quoted argument string, the way the app scans them. */
    private Http.Response clientQuery(Http.Request r) {
        if (!"GetBootParameters".equals(r.param("action"))) {
            return Http.Response.text(400, "unsupported action");
        }
        String model = r.param("StbModel");
        if (!"AndroidPhone".equals(model) && !"AndroidTablet".equals(model) && !"AndroidStb".equals(model)) {
            return Http.Response.text(400, "unknown StbModel");
        }
        Accounts.Session s = accounts.session(r);
        boolean allowed = s != null && s.account.customer.json.optBoolean("purchaseAllowed");
        return Http.Response.text(200, "MW_ARGS=\"-purchaseallowed=" + allowed + " -casname=none\"");
    }

    /**
     * 426 with code 0004-1118 and the update address for an app older than server.minAppVersion; 412 for a device
     * not provisioned yet (the app then subscribes it); else the follow data.
     */
    private Http.Response follow(Http.Request r, Accounts.Session s) {
        JSONObject device = r.json().optJSONObject("device");
        if (device == null) {
            return Http.Response.json(400, Json.minervaError("0004-1100", "BadRequest", "device data missing"));
        }
        JSONObject server = catalog.section("server");
        if (olderThan(device.optString("version", ""), server.optString("minAppVersion", ""))) {
            return Http.Response.json(426, Json.obj("MinervaError", Json.obj("code", "0004-1118", "name", "AppUpdateRequired",
                    "message", "this app version is no longer supported", "additionalMessage", server.optString("appUpdateUrl"))));
        }
        Accounts.Customer c = s.account.customer;
        Accounts.Device d = accounts.findDevice(c, device.optString("uuid", null), device.optString("MACAddress", null));
        if (d == null) {
            return Http.Response.json(412, Json.minervaError("0004-1109", "DeviceNotProvisioned", "device is not provisioned"));
        }
        accounts.provision(c, device);
        s.device = d;
        return Http.Response.ok(followUp(r, s));
    }

    /** True when both are given and the app's version ("1.10.700-5691_...") is below the minimum ("1.2"). */
    private static boolean olderThan(String version, String min) {
        String[] v = version.split("[^0-9]+");
        String[] m = min.split("[^0-9]+");
        for (int i = 0; !version.isEmpty() && i < m.length; i++) {
            long a = i < v.length && !v[i].isEmpty() ? Long.parseLong(v[i]) : 0;
            long b = m[i].isEmpty() ? 0 : Long.parseLong(m[i]);
            if (a != b) {
                return a < b;
            }
        }
        return false;
    }

    private Http.Response subscribe(Http.Request r, Accounts.Session s) {
        JSONObject device = r.json().optJSONObject("device");
        if (device == null) {
            return Http.Response.json(400, Json.minervaError("0004-1100", "BadRequest", "device data missing"));
        }
        Accounts.Device d = accounts.provision(s.account.customer, device);
        if (d == null) {
            return Http.Response.json(412, Json.minervaError("0004-1107", "MaxDevicesReached",
                    "the customer has reached the maximum number of devices"));
        }
        return Http.Response.ok(Json.obj("device", Json.obj("deviceId", d.id, "MACAddress", d.mac)));
    }

    private JSONObject followUp(Http.Request r, Accounts.Session s) {
        Accounts.Account a = s.account;
        Accounts.Customer c = a.customer;
        Accounts.Device d = s.device;
        JSONObject parental = a.parental();
        List<String> features = features(c);
        JSONObject f = Json.obj(
                "serverversion", catalog.section("server").optString("serverVersion", "6.0"),
                "device", Json.obj("customerId", c.id, "deviceId", d.id, "MACAddress", d.mac, "clientCasId", d.uuid),
                "localization", catalog.data.optJSONObject("localization"),
                "bingeConfiguration", catalog.data.optJSONObject("bingeConfiguration"),
                "nDVRQuotaWarningPercentage", catalog.data.opt("nDVRQuotaWarningPercentage"),
                "userData", Json.obj("accountId", a.id, "hasVOD", a.json.optBoolean("hasVod", true),
                        "parentalData", Json.obj("unlockTimeout", parental.optInt("unlockTimeout", 300),
                                "blockUnrated", parental.optBoolean("blockUnrated"),
                                "tvRating", parental.optInt("tvRating"), "movieRating", parental.optInt("movieRating")),
                        "parentalControlDefault", parental.optBoolean("enabled", true),
                        "localizationId", c.json.optString("region", "default"),
                        "pin", a.json.optString("pin"), "requiresPin", a.json.optBoolean("requiresPin", true),
                        "recordPrivate", a.json.optBoolean("recordPrivate", true)),
                "servicePackages", servicePackages(c),
                "theme", Json.obj("themeURI", "/api/theme/" + c.json.optString("region", "default") + "/Android_Theme.zip",
                        "themeVersion", Json.md5Hex(ContentService.brandingZip(catalog))),
                "multiscreenData", Json.obj("multiscreenFlag", features.contains("Multiscreen Experience")),
                "deviceRecordData", Json.obj("playTime", d.playTime, "counter", d.counter,
                        "timeInterval", catalog.section("tracking").optInt("timeInterval", 60),
                        "maxStreams", c.json.optInt("maxStreams", 0)),
                "recommendations", Json.obj("vodRecommendationsPath", "/api/recommendations/vod/all",
                        "vodTrendingPath", "/api/recommendations/vod/trending",
                        "livetvRecommendationsPath", "/api/recommendations/live/all",
                        "livetvTrendingPath", "/api/recommendations/live/trending",
                        "timeThreshold", catalog.section("recommendations").optInt("timeThreshold", 60)),
                "futureEpg", catalog.section("epg").optInt("futureDays", 14),
                "reverseEpg", catalog.section("epg").optInt("pastDays", 7));
        JSONObject analytics = catalog.data.optJSONObject("analytics");
        if (analytics != null) {
            Catalog.put(f, "analytics", Json.obj("host", r.hostName(), "port", r.hostPort(),
                    "key", analytics.optString("key"), "timeout", analytics.optInt("timeout", 5),
                    "maxEvents", analytics.optInt("maxEvents", 20), "version", analytics.optString("version", "2.0"),
                    "serviceProviderId", analytics.optString("serviceProviderId", null)));
        }
        if (c.json.optJSONArray("dvrs") != null && features.contains("Remote Scheduling Mobile")) {
            Catalog.put(f, "mobileRs", Json.obj("endPoint", r.base() + RecordingsService.ROOT, "userName", a.dvrUser()));
        }
        return Json.obj("followUp", f);
    }

    private List<String> features(Accounts.Customer c) {
        for (JSONObject p : Json.objects(catalog.data.optJSONArray("packages"))) {
            if (p.optString("name").equals(c.json.optString("package"))) {
                List<String> names = new ArrayList<>();
                for (JSONObject feature : features(p)) {
                    names.add(feature.optString("name"));
                }
                return names;
            }
        }
        return new ArrayList<>();
    }

    /** A package's features as the back office sends them: a name, and a parameter where data.json gives one. */
    private static List<JSONObject> features(JSONObject p) {
        List<JSONObject> features = new ArrayList<>();
        JSONArray list = p.optJSONArray("features");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject feature = list.optJSONObject(i);
            features.add(feature != null ? feature : Json.obj("name", list.optString(i)));
        }
        return features;
    }

    private JSONObject servicePackages(Accounts.Customer c) {
        List<JSONObject> packages = new ArrayList<>();
        for (JSONObject p : Json.objects(catalog.data.optJSONArray("packages"))) {
            packages.add(Json.obj("name", p.optString("name"), "features", Json.obj("feature", Json.arr(features(p)))));
        }
        return Json.obj("activePackage", c.json.optString("package"), "packages", Json.obj("package", Json.arr(packages)));
    }

    private Http.Response roots() {
        List<JSONObject> roots = new ArrayList<>();
        roots.add(Json.obj("contentType", "LIVE_TV", "contentId", "live", "uri", "/api/content/live", "title", "Live TV",
                "children", "/api/content/live/channels", "listBulk", "/api/content/bulk", "itemBulk", "/api/content/bulk",
                "search", "/api/content/live/search"));
        roots.add(Json.obj("contentType", "VOD", "contentId", "vod", "uri", "/api/content/vod", "title", "On Demand",
                "children", "/api/content/vod/categories", "listBulk", "/api/content/bulk", "itemBulk", "/api/content/bulk",
                "search", "/api/content/vod/search"));
        return Http.Response.ok(Json.list(roots));
    }

    /** The customer's accounts; only for a device of the session's own customer (a device may serve several). */
    private Http.Response customerByMac(String mac, Http.Request r, Accounts.Session s) {
        Accounts.Customer c = s.account.customer;
        if (accounts.findDevice(c, null, mac) == null) {
            return Http.Response.text(404, "No customer for device " + mac);
        }
        List<JSONObject> list = new ArrayList<>();
        for (Accounts.Account a : c.accounts) {
            list.add(Json.obj("accountId", a.id, "login", a.json.optString("login", a.id), "password", a.json.optString("password"),
                    "pin", a.json.optString("pin"), "isPrimary", a == c.primary(), "passwordSavePreference", 1,
                    "imageIdUnfocused", Catalog.imagePrefix(r.base(), a.json.optString("color", "#9E9E9E"))
                            + "/128/128/0/0/avatar-" + a.id + ".png"));
        }
        return Http.Response.ok(Json.obj("customerInfo", Json.obj("customerId", c.id, "primaryAccountId", c.primary().id,
                "accountList", Json.obj("account", Json.arr(list)))));
    }

    /** A multiscreen token for the calling device, with the multiscreen server's address. */
    private Http.Response token(Http.Request r, Accounts.Session s) {
        JSONObject device = r.json().optJSONObject("device");
        Accounts.Device d = device == null ? null
                : accounts.findDevice(s.account.customer, device.optString("uuid", null), device.optString("MACAddress", null));
        if (d == null) {
            return Http.Response.json(412, Json.minervaError("0004-1109", "DeviceNotProvisioned", "device is not provisioned"));
        }
        String token = multiscreen.issueToken(s.account.customer.id, d.id);
        return Http.Response.ok(Json.obj("followUp", Json.obj("multiscreenData", Json.obj("token", token,
                "multiScreenAddress", r.base() + MultiscreenService.ROOT, "multiscreenFlag", true))));
    }

    /** The DRM id of a device: fixed per device id. */
    private Http.Response vuId(Http.Request r, Accounts.Session s) {
        String deviceId = r.json().optString("deviceId");
        if (s.account.customer.deviceById(deviceId) == null) {
            return Http.Response.text(404, "unknown device " + deviceId);
        }
        String vuId = "vu-" + Json.md5Hex(deviceId.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        return Http.Response.ok(Json.obj("device", Json.obj("deviceId", deviceId, "vuId", vuId)));
    }

    /**
     * Rents an asset or bundle: 418 when it is already rented, 409 with an error code when the price does not
     * match, the customer may not buy, or the customer's rental limit is reached.
     */
    private Http.Response purchase(Http.Request r, Accounts.Session s) {
        JSONObject purchase = r.json().optJSONObject("purchase");
        String uri = purchase == null ? "" : purchase.optString("content");
        String id = uri.substring(uri.lastIndexOf('/') + 1);
        JSONObject item = uri.startsWith("/api/content/vod/assets/") ? catalog.assets.get(id)
                : uri.startsWith("/api/content/vod/bundles/") ? catalog.bundles.get(id) : null;
        if (item == null) {
            return Http.Response.text(404, "unknown content " + uri);
        }
        Accounts.Customer c = s.account.customer;
        double price = catalog.price(item);
        double offered;
        try {
            offered = Double.parseDouble(purchase.optString("price"));
        } catch (NumberFormatException e) {
            offered = -1;
        }
        if (Math.abs(offered - price) > 0.005) {
            return Http.Response.json(409, Json.minervaError("0001-1302", "PriceMismatch", "the price has changed"));
        }
        if (price > 0 && !c.json.optBoolean("purchaseAllowed")) {
            return Http.Response.json(409, Json.minervaError("0001-1303", "PurchaseNotAllowed", "purchases are not allowed"));
        }
        if (accounts.purchaseOf(s.account, id) != null) {
            return Http.Response.text(418, "already rented");
        }
        if (accounts.activeRentals(c) >= c.json.optInt("purchaseLimit", Integer.MAX_VALUE)) {
            return Http.Response.json(409, Json.minervaError("0001-1304", "PurchaseLimitExceeded", "rental limit reached"));
        }
        Accounts.Purchase p = accounts.rent(s.account, id, purchase.optBoolean("share"), catalog.rentHours(item));
        return Http.Response.ok(Json.obj("purchase", Json.obj("content", uri, "rentId", p.rentId, "dueDate", p.dueDate)));
    }

    private Http.Response stats(Http.Request r, Accounts.Session s) {
        JSONObject rec = r.json().optJSONObject("DeviceRecordRequestData");
        if (rec == null) {
            return Http.Response.text(400, "DeviceRecordRequestData missing");
        }
        Accounts.Customer c = s.account.customer;
        Accounts.Device d = c.deviceById(rec.optString("deviceID"));
        if (d == null) {
            d = s.device;
        }
        if (d == null) {
            return Http.Response.text(404, "unknown device");
        }
        long stale = 2000L * catalog.section("tracking").optInt("timeInterval", 60);
        return Http.Response.ok(accounts.report(c, d, rec.optInt("playTime"), rec.optInt("counter"),
                rec.optString("playbackStatus", "stopped"), stale));
    }

    /**
     * "id/position" (POST, with ?type= and optional ?isWatched=) sets a bookmark; "id" (GET) reads one.
     * Bookmarks of VOD need a known asset, of TV schedules a known programme.
     */
    private Http.Response bookmark(String rest, Http.Request r, Accounts.Session s) {
        String[] parts = rest.split("/");
        String type = r.param("type") == null ? "vod" : r.param("type").toLowerCase(Locale.ROOT);
        String id = parts[0];
        if (r.isGet() && parts.length == 1) {
            Accounts.Bookmark b = accounts.bookmark(s.account, id);
            return b == null ? Http.Response.text(404, "no bookmark")
                    : Http.Response.ok(Json.obj("bookmark", Json.obj("contentId", id, "position", b.position)));
        }
        if (!r.isPost() || parts.length != 2) {
            return Http.Response.text(405, "unsupported");
        }
        int position;
        try {
            position = Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return Http.Response.text(400, "bad position");
        }
        if (type.equals("vod") && !catalog.assets.containsKey(id)) {
            return Http.Response.text(404, "unknown asset " + id);
        }
        if (type.equals("tv_schedule") && catalog.programme(id) == null) {
            return Http.Response.text(404, "unknown programme " + id);
        }
        String watched = r.param("isWatched");
        accounts.setBookmark(s.account, id, type, position, watched == null ? null : Boolean.valueOf(watched));
        return Http.Response.ok(new JSONObject());
    }
}
