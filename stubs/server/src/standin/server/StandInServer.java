/*
 * Stand-in (test double) for every server the app talks to over HTTP and that is not available here: the
 * back office ("/xtv-ws-client/...", its boot-parameter query, promo banners, branding theme), the
 * recordings server ("/rs/"), the multiscreen server ("/MSCS/"), the analytics endpoint ("/AnalyticsWS/...")
 * and the image and streaming servers ("/images/", "/media/"). One plain-HTTP server on 127.0.0.1, with
 * its content computed from a data file (stubs/server/data.json). The app reaches it by the login address
 * "http://127.0.0.1:<port>".
 *
 * Start: java -cp <classes>:<android-all jar (org.json)> standin.server.StandInServer [port] [data file]
 * (port 0 = any free port; also -Dstandin.server.port / -Dstandin.server.data). In a test:
 * StandInServer s = new StandInServer(0).start(); ... s.getAddress() ...; s.stop();
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;

public final class StandInServer {
    public static final String PORT_PROPERTY = "standin.server.port";
    public static final String DATA_PROPERTY = "standin.server.data";
    public static final String DEFAULT_DATA = "stubs/server/data.json";

    private final int requestedPort;
    private final Path dataFile;
    private HttpServer server;
    private ExecutorService executor;
    private MultiscreenService multiscreen;
    private volatile boolean verbose;
    private final List<String> served = new ArrayList<>();

    /** Port from -Dstandin.server.port (default 0 = any free port), data from -Dstandin.server.data. */
    public StandInServer() {
        this(Integer.getInteger(PORT_PROPERTY, 0));
    }

    public StandInServer(int port) {
        this(port, Paths.get(System.getProperty(DATA_PROPERTY, DEFAULT_DATA)));
    }

    public StandInServer(int port, Path dataFile) {
        this.requestedPort = port;
        this.dataFile = dataFile;
    }

    /** Loads the data file and starts listening on 127.0.0.1; the programme guide is laid out from now. */
    public synchronized StandInServer start() throws IOException {
        if (server != null) {
            return this;
        }
        Catalog catalog = new Catalog(dataFile);
        Accounts accounts;
        try {
            accounts = new Accounts(catalog);
        } catch (JSONException e) {
            throw new IOException("bad data file " + dataFile + ": " + e.getMessage(), e);
        }
        multiscreen = new MultiscreenService(catalog);
        List<Http.Service> services = Arrays.asList(
                new EdgeService(catalog, accounts, multiscreen),
                new ContentService(catalog, accounts),
                new RecordingsService(catalog, accounts),
                multiscreen,
                new AnalyticsService(catalog),
                new MediaService(catalog));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", exchange -> serve(exchange, services));
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            multiscreen.close();
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port listened on (the free port chosen when started with 0). */
    public synchronized int getPort() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return server.getAddress().getPort();
    }

    /** The address to give the app as its server: "http://127.0.0.1:<port>". */
    public String getAddress() {
        return "http://127.0.0.1:" + getPort();
    }

    /** Registers a plain stand-in screen of a customer with the multiscreen server; type is a screen type, e.g. "STB". */
    public synchronized StandInScreen screen(String customerId, String deviceId, String name, String type) {
        return new StandInScreen(multiscreen, customerId, deviceId, name, type);
    }

    /**
     * The requests served so far, oldest first, each as "METHOD path -> status", followed by a line break and
     * the request body when it has one.
     */
    public List<String> requests() {
        synchronized (served) {
            return new ArrayList<>(served);
        }
    }

    public StandInServer setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this;
    }

    private void serve(HttpExchange exchange, List<Http.Service> services) throws IOException {
        Http.Response response = null;
        String body = "";
        try {
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.isEmpty() ? "" : v.get(0)));
            Http.Request request = new Http.Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestURI().getRawQuery(), headers, Http.readAll(exchange.getRequestBody()));
            body = request.body;
            for (Http.Service service : services) {
                response = service.handle(request);
                if (response != null) {
                    break;
                }
            }
            if (response == null) {
                response = Http.Response.text(404, "no such resource " + request.path);
            }
        } catch (Exception e) {
            response = Http.Response.text(500, "stand-in server error: " + e);
            if (verbose) {
                e.printStackTrace();
            }
        }
        if (verbose) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + response.status);
        }
        synchronized (served) {
            served.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " -> " + response.status
                    + (body.isEmpty() ? "" : "\n" + body));
        }
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        // One request per connection: a client never sends on a kept-alive connection that a stopped server closed.
        exchange.getResponseHeaders().set("Connection", "close");
        response.headers.forEach((k, v) -> exchange.getResponseHeaders().add(k, v));
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    /** Arguments: [port] [data file]; prints the address and serves until killed, logging each request. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger(PORT_PROPERTY, 0);
        StandInServer s = args.length > 1 ? new StandInServer(port, Paths.get(args[1])) : new StandInServer(port);
        s.setVerbose(true).start();
        System.out.println("stand-in server listening on " + s.getAddress() + " (data " + s.dataFile.toAbsolutePath() + ")");
    }
}
