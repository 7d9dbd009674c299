/*
 * Stand-in (test double) for the multiscreen server (MSCS) the app's MscsHttpCommunicator talks to at the
 * "multiScreenAddress" handed out by the back office's token call: register, list, long-poll read, write
 * and unregister, relaying each written payload to the addressed screen of the same customer and telling
 * the other screens (code 350) when the set of screens changes. Replaces the real multiscreen server.
 */
package standin.server;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class MultiscreenService implements Http.Service {
    static final String ROOT = "/MSCS/";

    private final long pollMillis;
    private final Map<String, String[]> tokens = new LinkedHashMap<>();
    /** Registered screens by customer id, then device id. */
    private final Map<String, Map<String, Screen>> screens = new LinkedHashMap<>();
    private boolean closed;

    private static final class Screen {
        final String deviceId;
        final String name;
        final String type;
        final ArrayDeque<JSONObject> inbox = new ArrayDeque<>();

        Screen(String deviceId, String name, String type) {
            this.deviceId = deviceId;
            this.name = name;
            this.type = type;
        }
    }

    MultiscreenService(Catalog catalog) {
        pollMillis = catalog.section("multiscreen").optInt("pollSeconds", 25) * 1000L;
    }

    /** A token for a device of a customer, handed out by the back office's token call. */
    synchronized String issueToken(String customerId, String deviceId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, new String[]{customerId, deviceId});
        return token;
    }

    synchronized void close() {
        closed = true;
        notifyAll();
    }

    @Override
    public Http.Response handle(Http.Request r) throws InterruptedException {
        if (!r.path.startsWith(ROOT) || !r.isPost()) {
            return null;
        }
        JSONObject body = r.json();
        String[] owner;
        synchronized (this) {
            owner = tokens.get(body.optString("token"));
        }
        String deviceId = body.optString("deviceID");
        if (owner == null || !owner[1].equals(deviceId)) {
            return Http.Response.text(403, "token expired");
        }
        String customer = owner[0];
        switch (r.path.substring(ROOT.length())) {
            case "register/":
                register(customer, new Screen(deviceId, body.optString("deviceName"), body.optString("deviceType")));
                return Http.Response.ok(new JSONObject());
            case "list/":
                return Http.Response.ok(list(customer, deviceId));
            case "read/":
                return read(customer, deviceId);
            case "write/":
                return write(customer, body.optString("receiverDeviceID"), body.optString("payload"));
            case "unregister/":
                unregister(customer, deviceId);
                return Http.Response.ok(new JSONObject());
            default:
                return Http.Response.text(404, "unknown MSCS call");
        }
    }

    /** Registers a plain stand-in screen of a customer, as a screen's register call does. */
    synchronized void register(String customer, String deviceId, String name, String type) {
        register(customer, new Screen(deviceId, name, type));
    }

    /** The next payload written to a registered screen, waiting up to the given time; null when none came. */
    synchronized String take(String customer, String deviceId, long millis) throws InterruptedException {
        Screen s = screens.getOrDefault(customer, new LinkedHashMap<>()).get(deviceId);
        long until = System.currentTimeMillis() + millis;
        while (s != null && !closed) {
            JSONObject message = s.inbox.poll();
            if (message == null) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                wait(left);
            } else if (message.has("payload")) {
                return message.optString("payload");
            }
        }
        return null;
    }

    private synchronized void register(String customer, Screen screen) {
        Map<String, Screen> all = screens.computeIfAbsent(customer, k -> new LinkedHashMap<>());
        all.put(screen.deviceId, screen);
        announce(all, screen.deviceId);
    }

    synchronized void unregister(String customer, String deviceId) {
        Map<String, Screen> all = screens.get(customer);
        if (all != null && all.remove(deviceId) != null) {
            announce(all, deviceId);
        }
    }

    /** Tells every other screen of the customer that the set of screens changed. */
    private void announce(Map<String, Screen> all, String changed) {
        for (Screen s : all.values()) {
            if (!s.deviceId.equals(changed)) {
                s.inbox.add(Json.obj("code", 350));
            }
        }
        notifyAll();
    }

    private synchronized JSONObject list(String customer, String self) {
        List<JSONObject> out = new ArrayList<>();
        for (Screen s : screens.getOrDefault(customer, new LinkedHashMap<>()).values()) {
            if (!s.deviceId.equals(self)) {
                out.add(Json.obj("deviceID", s.deviceId, "deviceName", s.name, "deviceType", s.type));
            }
        }
        return Json.obj("deviceIDList", Json.arr(out));
    }

    /** Waits up to the poll time for messages; 200 with an empty body when none came. */
    private synchronized Http.Response read(String customer, String deviceId) throws InterruptedException {
        Screen s = screens.getOrDefault(customer, new LinkedHashMap<>()).get(deviceId);
        if (s == null) {
            return Http.Response.text(403, "not registered");
        }
        long until = System.currentTimeMillis() + pollMillis;
        while (s.inbox.isEmpty() && !closed && screens.get(customer).get(deviceId) == s) {
            long left = until - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
        }
        if (s.inbox.isEmpty()) {
            return Http.Response.text(200, "");
        }
        List<JSONObject> payloads = new ArrayList<>(s.inbox);
        s.inbox.clear();
        return Http.Response.ok(Json.obj("payloadList", Json.arr(payloads)));
    }

    synchronized Http.Response write(String customer, String receiver, String payload) {
        Screen s = screens.getOrDefault(customer, new LinkedHashMap<>()).get(receiver);
        if (s == null) {
            return Http.Response.text(404, "receiver not registered");
        }
        s.inbox.add(Json.obj("code", 200, "payload", payload));
        notifyAll();
        return Http.Response.ok(new JSONObject());
    }
}
