/*
 * Stand-in (test double) for the app's outside HTTP servers: JSON helpers shared by the stand-in services
 * (the back office's list/object envelopes and error body, paging, dates). Replaces no app class.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Json {
    private Json() {
    }

    /** An object from key/value pairs; null values are left out. */
    static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keyValues.length; i += 2) {
                o.putOpt((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static JSONArray arr(Collection<?> items) {
        JSONArray a = new JSONArray();
        for (Object item : items) {
            a.put(item);
        }
        return a;
    }

    /** The back office list envelope: {"contents":{"content":[...]}}. */
    static JSONObject list(List<JSONObject> items) {
        return obj("contents", obj("content", arr(items)));
    }

    /** The back office object envelope: {"content":{...}}. */
    static JSONObject content(JSONObject item) {
        return obj("content", item);
    }

    /** The back office error body the app maps by code (EdgeCommError). */
    static JSONObject minervaError(String code, String name, String message) {
        return obj("MinervaError", obj("code", code, "name", name, "message", message));
    }

    /** Page number (0-based) of the given size; a size of 0 or less gives no items. */
    static <T> List<T> page(List<T> all, int page, int size) {
        if (size <= 0 || page < 0) {
            return Collections.emptyList();
        }
        long from = (long) page * size;
        if (from >= all.size()) {
            return Collections.emptyList();
        }
        return new ArrayList<>(all.subList((int) from, (int) Math.min(all.size(), from + size)));
    }

    static boolean hasNextPage(int total, int page, int size) {
        return size > 0 && (long) (page + 1) * size < total;
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.optJSONObject(i);
                if (o != null) {
                    out.add(o);
                }
            }
        }
        return out;
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        if (a != null) {
            for (int i = 0; i < a.length(); i++) {
                out.add(a.optString(i));
            }
        }
        return out;
    }

    /** The recordings server's date form, yyyy-MM-dd'T'HH:mm:ss+0000. */
    static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    /** Reads the recordings server's date form (a trailing Z or a +hh:mm offset also accepted); -1 if unreadable. */
    static long parseIso(String text) {
        if (text == null || text.isEmpty()) {
            return -1;
        }
        String t = text.replace("Z", "+0000");
        if (t.length() > 6 && t.charAt(t.length() - 3) == ':') {
            t = t.substring(0, t.length() - 3) + t.substring(t.length() - 2);
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ROOT).parse(t).getTime();
        } catch (java.text.ParseException e) {
            return -1;
        }
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5Hex(String text) {
        return md5Hex(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** True when the text contains the query, ignoring case. */
    static boolean matches(String text, String query) {
        return text != null && query != null && !query.isEmpty()
                && text.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT));
    }
}
