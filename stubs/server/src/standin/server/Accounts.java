/*
 * Stand-in (test double) for the subscriber database behind the app's back office: customers, their
 * accounts (sub-accounts, PINs, parental settings, DVR credentials), devices (provisioned in the data file
 * or by the app's subscribe call) and device limits, login sessions, and what the users do while the server
 * runs (rentals, bookmarks, watched state, stream reports). Replaces no app class.
 */
package standin.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

final class Accounts {
    static final String SESSION_COOKIE = "JSESSIONID";

    final Map<String, Customer> customers = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private final Catalog catalog;

    final class Customer {
        final String id;
        final JSONObject json;
        final List<Account> accounts = new ArrayList<>();
        final Map<String, Device> devices = new LinkedHashMap<>();
        final List<Purchase> purchases = new ArrayList<>();

        Customer(JSONObject json) throws JSONException {
            this.json = json;
            id = json.getString("customerId");
            for (JSONObject a : Json.objects(json.getJSONArray("accounts"))) {
                accounts.add(new Account(this, a));
            }
        }

        Account primary() {
            String id = json.optString("primaryAccountId");
            for (Account a : accounts) {
                if (a.id.equals(id)) {
                    return a;
                }
            }
            return accounts.get(0);
        }

        Device deviceById(String deviceId) {
            for (Device d : devices.values()) {
                if (d.id.equals(deviceId)) {
                    return d;
                }
            }
            return null;
        }
    }

    final class Account {
        final Customer customer;
        final String id;
        final JSONObject json;
        /** Bookmarks by content id (an asset's contentId, a programme id or a recording id). */
        final Map<String, Bookmark> bookmarks = new LinkedHashMap<>();

        Account(Customer customer, JSONObject json) throws JSONException {
            this.customer = customer;
            this.json = json;
            id = json.getString("accountId");
        }

        JSONObject parental() {
            JSONObject p = json.optJSONObject("parental");
            return p != null ? p : new JSONObject();
        }

        /** DVR (recordings server) user name; the account id when the account has no own DVR login. */
        String dvrUser() {
            JSONObject dvr = json.optJSONObject("dvr");
            return dvr != null ? dvr.optString("username") : id;
        }

        String dvrPassword() {
            JSONObject dvr = json.optJSONObject("dvr");
            return dvr != null ? dvr.optString("password") : json.optString("password");
        }
    }

    static final class Device {
        final String id;
        final String uuid;
        String mac;
        String name;
        String type;
        long playTime;
        int counter;
        String playbackStatus = "stopped";
        long lastReport;

        Device(String id, String uuid) {
            this.id = id;
            this.uuid = uuid;
        }
    }

    static final class Bookmark {
        final String type;
        int position;
        boolean watched;
        long updated;

        Bookmark(String type) {
            this.type = type;
        }
    }

    static final class Purchase {
        final String contentId;
        final String rentId;
        final String accountId;
        final boolean shared;
        final long dueDate;

        Purchase(String contentId, String rentId, String accountId, boolean shared, long dueDate) {
            this.contentId = contentId;
            this.rentId = rentId;
            this.accountId = accountId;
            this.shared = shared;
            this.dueDate = dueDate;
        }
    }

    static final class Session {
        final String token;
        final Account account;
        Device device;

        Session(String token, Account account) {
            this.token = token;
            this.account = account;
        }
    }

    /** Thrown when credentials or status refuse a login; carries the HTTP status the app maps. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    Accounts(Catalog catalog) throws JSONException {
        this.catalog = catalog;
        for (JSONObject c : Json.objects(catalog.data.getJSONArray("customers"))) {
            Customer customer = new Customer(c);
            customers.put(customer.id, customer);
            for (JSONObject d : Json.objects(c.optJSONArray("devices"))) {
                provision(customer, d);
            }
        }
    }

    String nextId(String prefix) {
        return prefix + counter.incrementAndGet();
    }

    // ---------------------------------------------------------------- login

    /**
     * Finds the account for a login: by account id, or for type "customerid" by customer id (its primary
     * account). Unknown user or wrong password: 401; customer without a service package: 459; inactive customer: 460.
     */
    synchronized Account authenticate(String user, String password, String type) throws Refused {
        Account found = null;
        for (Customer c : customers.values()) {
            if ("customerid".equalsIgnoreCase(type)) {
                if (c.id.equals(user)) {
                    found = c.primary();
                }
            } else {
                for (Account a : c.accounts) {
                    if (a.id.equals(user)) {
                        found = a;
                    }
                }
            }
        }
        if (found == null || !found.json.optString("password").equals(password)) {
            throw new Refused(401, "Invalid user name or password");
        }
        if (found.customer.json.optString("package").isEmpty()) {
            throw new Refused(459, "Account is not subscribed to the TV service");
        }
        if (!found.customer.json.optBoolean("active", true)) {
            throw new Refused(460, "Customer account is inactive");
        }
        return found;
    }

    Session newSession(Account account) {
        Session s = new Session(UUID.randomUUID().toString(), account);
        sessions.put(s.token, s);
        return s;
    }

    /** The session named by the request's session cookie, or null. */
    Session session(Http.Request r) {
        String token = r.cookies.get(SESSION_COOKIE);
        return token == null ? null : sessions.get(token);
    }

    // ---------------------------------------------------------------- devices

    synchronized Device findDevice(Customer c, String uuid, String mac) {
        Device d = uuid != null ? c.devices.get(uuid) : null;
        if (d == null && mac != null) {
            for (Device x : c.devices.values()) {
                if (mac.equalsIgnoreCase(x.mac)) {
                    d = x;
                }
            }
        }
        return d;
    }

    /** Provisions a device for the customer; null when the customer's device limit is reached. */
    synchronized Device provision(Customer c, JSONObject device) {
        String uuid = device.optString("uuid", device.optString("MACAddress"));
        Device d = c.devices.get(uuid);
        if (d == null) {
            if (c.devices.size() >= c.json.optInt("maxDevices", Integer.MAX_VALUE)) {
                return null;
            }
            d = new Device(c.id + "-d" + (c.devices.size() + 1), uuid);
            c.devices.put(uuid, d);
        }
        d.mac = device.optString("MACAddress", d.mac);
        d.name = device.optString("deviceName", d.name);
        d.type = device.optString("deviceType", d.type);
        return d;
    }

    synchronized Account account(String accountId) {
        for (Customer c : customers.values()) {
            for (Account a : c.accounts) {
                if (a.id.equals(accountId)) {
                    return a;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- rentals

    /** The account's rental of the content, directly or through a bundle holding it; null if none runs. */
    synchronized Purchase purchaseOf(Account a, String assetId) {
        long now = System.currentTimeMillis();
        for (Purchase p : a.customer.purchases) {
            if (p.dueDate > now && (p.shared || p.accountId.equals(a.id))) {
                if (p.contentId.equals(assetId)) {
                    return p;
                }
                for (JSONObject inBundle : catalog.contentsOf(p.contentId)) {
                    if (inBundle.optString("id").equals(assetId) && catalog.bundles.containsKey(p.contentId)) {
                        return p;
                    }
                }
            }
        }
        return null;
    }

    synchronized int activeRentals(Customer c) {
        int n = 0;
        for (Purchase p : c.purchases) {
            if (p.dueDate > System.currentTimeMillis()) {
                n++;
            }
        }
        return n;
    }

    synchronized Purchase rent(Account a, String contentId, boolean shared, int hours) {
        Purchase p = new Purchase(contentId, nextId("rent-"), a.id, shared, System.currentTimeMillis() + hours * Catalog.HOUR);
        a.customer.purchases.add(p);
        return p;
    }

    /** How many rentals of the content all customers made (for trending). */
    synchronized int rentalCount(String contentId) {
        int n = 0;
        for (Customer c : customers.values()) {
            for (Purchase p : c.purchases) {
                if (p.contentId.equals(contentId)) {
                    n++;
                }
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- bookmarks

    synchronized Bookmark bookmark(Account a, String contentId) {
        return a.bookmarks.get(contentId);
    }

    synchronized void setBookmark(Account a, String contentId, String type, int position, Boolean watched) {
        Bookmark b = a.bookmarks.get(contentId);
        if (b == null) {
            b = new Bookmark(type);
            a.bookmarks.put(contentId, b);
        }
        b.position = Math.max(0, position);
        if (watched != null) {
            b.watched = watched;
        }
        b.updated = System.currentTimeMillis();
    }

    /** Content ids of the account's bookmarks of a type, most recently set first. */
    synchronized List<String> bookmarked(Account a, String type) {
        List<Map.Entry<String, Bookmark>> list = new ArrayList<>(a.bookmarks.entrySet());
        list.sort((x, y) -> Long.compare(y.getValue().updated, x.getValue().updated));
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Bookmark> e : list) {
            if (e.getValue().type.equals(type)) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    /** How many accounts bookmarked the content or, with a prefix, any content id starting with it. */
    synchronized int bookmarkCount(String idOrPrefix, boolean prefix) {
        int n = 0;
        for (Customer c : customers.values()) {
            for (Account a : c.accounts) {
                for (String id : a.bookmarks.keySet()) {
                    if (prefix ? id.startsWith(idOrPrefix) : id.equals(idOrPrefix)) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    // ---------------------------------------------------------------- stream reports

    /**
     * Records a device's play report and answers whether it may stream: a customer may have at most
     * "maxStreams" devices streaming (devices that reported streaming within two report intervals).
     */
    synchronized JSONObject report(Customer c, Device d, int playTime, int count, String status, long staleAfter) {
        long now = System.currentTimeMillis();
        d.playTime = playTime;
        d.counter = count;
        d.lastReport = now;
        int maxStreams = c.json.optInt("maxStreams", 0);
        List<JSONObject> others = new ArrayList<>();
        for (Device x : c.devices.values()) {
            if (x != d && "streaming".equals(x.playbackStatus) && now - x.lastReport <= staleAfter) {
                others.add(Json.obj("id", x.id, "name", x.name));
            }
        }
        boolean allowed = !"streaming".equals(status) || maxStreams <= 0 || others.size() < maxStreams;
        d.playbackStatus = allowed ? status : "stopped";
        return Json.obj("playbackSession", Json.obj("allowed", allowed, "maxStreams", maxStreams,
                "deviceList", Json.obj("device", Json.arr(others))));
    }
}
