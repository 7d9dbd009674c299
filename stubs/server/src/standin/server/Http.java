/*
 * Stand-in (test double) for the app's outside HTTP servers: the request and response plumbing shared by
 * the stand-in services (back office, recordings, multiscreen, analytics, media). Replaces no app class.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class Http {
    private Http() {
    }

    /** One service area; answers null for a request that is not its own. */
    interface Service {
        Response handle(Request request) throws Exception;
    }

    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> headers = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        final String body;
        /** The Host header as the client sent it ("127.0.0.1:7780"); answers point back at it. */
        final String host;

        Request(String method, String path, String rawQuery, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = decodeForm(rawQuery);
            for (Map.Entry<String, String> e : headers.entrySet()) {
                this.headers.put(e.getKey().toLowerCase(), e.getValue());
            }
            this.body = new String(body, StandardCharsets.UTF_8);
            String h = this.headers.get("host");
            this.host = h == null ? "127.0.0.1" : h;
            String cookie = this.headers.get("cookie");
            if (cookie != null) {
                for (String part : cookie.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0) {
                        cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                    }
                }
            }
        }

        /** "http://host:port" as the client reached this server. */
        String base() {
            return "http://" + host;
        }

        String hostName() {
            int colon = host.lastIndexOf(':');
            return colon > 0 ? host.substring(0, colon) : host;
        }

        String hostPort() {
            int colon = host.lastIndexOf(':');
            return colon > 0 ? host.substring(colon + 1) : "80";
        }

        boolean isGet() {
            return "GET".equals(method);
        }

        boolean isPost() {
            return "POST".equals(method);
        }

        String param(String key) {
            return query.get(key);
        }

        int intParam(String key, int def) {
            String v = query.get(key);
            try {
                return v == null || v.isEmpty() ? def : Integer.parseInt(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        long longParam(String key, long def) {
            String v = query.get(key);
            try {
                return v == null || v.isEmpty() ? def : Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        boolean boolParam(String key, boolean def) {
            String v = query.get(key);
            return v == null ? def : Boolean.parseBoolean(v.trim());
        }

        /** The body as a JSON object; an empty or non-JSON body gives an empty object. */
        JSONObject json() {
            try {
                return body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, Object json) {
            return new Response(status, "application/json;charset=UTF-8",
                    String.valueOf(json).getBytes(StandardCharsets.UTF_8));
        }

        static Response ok(Object json) {
            return json(200, json);
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
        }

        Response header(String key, String value) {
            headers.put(key, value);
            return this;
        }
    }

    static Map<String, String> decodeForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
