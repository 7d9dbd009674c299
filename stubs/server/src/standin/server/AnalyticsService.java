/*
 * Stand-in (test double) for the analytics endpoint the app's AnalyticsManager / AnalyticsUrlCommunicator
 * post to ("http://host:port/AnalyticsWS/eventApp/rest/processEvent/getUUID" and ".../ingest"): answers the
 * server time in seconds and accepts event batches whose "chk" header is md5(key + token). Replaces the
 * real analytics server.
 */
package standin.server;

import org.json.JSONObject;

final class AnalyticsService implements Http.Service {
    static final String ROOT = "/AnalyticsWS/eventApp/rest/processEvent/";

    private final String key;

    AnalyticsService(Catalog catalog) {
        key = catalog.section("analytics").optString("key");
    }

    @Override
    public Http.Response handle(Http.Request r) {
        if (!r.path.startsWith(ROOT)) {
            return null;
        }
        String now = String.valueOf(System.currentTimeMillis() / 1000);
        switch (r.path.substring(ROOT.length())) {
            case "getUUID":
                return Http.Response.text(200, now);
            case "ingest":
                if (!r.isPost()) {
                    return Http.Response.text(405, "POST only");
                }
                String token = r.headers.get("token");
                if (token == null || !Json.md5Hex(key + token).equals(r.headers.get("chk"))) {
                    return Http.Response.text(401, "bad checksum");
                }
                JSONObject header = r.json().optJSONObject("eventHeader");
                if (header == null || header.optJSONArray("event") == null) {
                    return Http.Response.text(400, "eventHeader.event missing");
                }
                return Http.Response.text(200, now);
            default:
                return Http.Response.text(404, "unknown analytics call");
        }
    }
}
