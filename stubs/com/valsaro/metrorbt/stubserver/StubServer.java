// Stand-in for the app's REST server (/restapi/...); it also serves the text-to-speech, maps and legacy page stand-ins.
package com.valsaro.metrorbt.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's REST server (the service behind ListenApiUtils.getListenUrl(), paths
 * /restapi/{auth,user,store,ecommerce,legacy}/...), for running and testing the app without it.
 * It keeps accounts, tokens, PINs, slots, groups, statuses, tones, credits, purchases, uploads,
 * holidays, events, notices, play counts and trace logs in memory, starts from the catalog in
 * stubs/catalog.json, and answers in the {"ok","result","errorStat"} envelope the app's parsers
 * read. It also serves placeholder images and audio for the catalog's media URLs, under
 * /v1beta1/ the text-to-speech stand-in ({@link TextToSpeech}), under /maps/api the Places and
 * Geocoding stand-in ({@link PlacesApi}), and the legacy CallerTunes web pages with their
 * greeting upload (LegacyPages).
 *
 * <p>It listens on 127.0.0.1 only. The app reaches it through its DEFAULT_SERVER_ADDR preference
 * set to {@link #baseUrl()}. No SMS is sent: a requested PIN is printed in the log and handed to
 * tests by {@link #lastPinFor(String)}. The server is also the billing side, and every charge
 * (joining, plan changes, credit purchases, resuming a suspension...) is declined as unpaid (a
 * plan bought through Google in-app billing is taken on its purchase's token and payload instead);
 * only the package-private state and methods below, meant for tests in this package under
 * src/test, can add a subscriber or let charges through. No request, file or command-line
 * argument reaches them.
 *
 * <pre>java -cp &lt;classes&gt;:gson.jar com.valsaro.metrorbt.stubserver.StubServer [port] [catalog.json]</pre>
 */
public final class StubServer {
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final String API_PREFIX = "/restapi";

    /** The server's data; package-private for the test controls of this package under src/test. */
    final State state;
    private final Views views;
    private final Map<String, ApiBase.Handler> routes = new LinkedHashMap<>();
    final LegacyPages legacyPages;
    private final PlacesApi places = new PlacesApi();
    private final int requestedPort;
    private HttpServer http;
    private HttpsServer https;
    private TlsFront tlsFront;
    private ExecutorService pool;

    /** A server on a free loopback port, with stubs/catalog.json. */
    public StubServer() throws IOException {
        this(0, null);
    }

    /** A server on the given loopback port (0 = any free port) with the given catalog file (null = stubs/catalog.json). */
    public StubServer(int port, Path catalogFile) throws IOException {
        this.requestedPort = port;
        this.state = new State(Catalog.load(catalogFile));
        this.views = new Views(state);
        new AuthApi(state, views).register(routes);
        new UserApi(state, views).register(routes);
        new StoreApi(state, views).register(routes);
        this.legacyPages = new LegacyPages(state);
    }

    public synchronized StubServer start() throws IOException {
        if (http != null) return this;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.createContext("/v1beta1/", new TextToSpeech());
        http.start();
        state.catalog.setBaseUrl(baseUrl());
        log("listening on " + baseUrl() + " (" + routes.size() + " endpoints)");
        return this;
    }

    public synchronized void stop() {
        if (http == null) return;
        if (tlsFront != null) {
            try {
                tlsFront.stop();
            } catch (IOException ignored) {
                // already closed
            }
            https.stop(0);
            tlsFront = null;
        }
        http.stop(0);
        pool.shutdownNow();
        http = null;
        log("stopped");
    }

    /** Serves https (and http) on a second port with the given TLS context (test control only); returns that https address. */
    synchronized String serveTls(javax.net.ssl.SSLContext tls) throws IOException {
        if (tlsFront == null) {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            https.setExecutor(pool);
            https.createContext("/", this::handle);
            https.start();
            tlsFront = new TlsFront(http.getAddress().getPort(), https.getAddress().getPort());
        }
        return "https://127.0.0.1:" + tlsFront.port();
    }

    /** The address to put in the app's DEFAULT_SERVER_ADDR preference, e.g. http://127.0.0.1:43125 (no trailing slash). */
    public synchronized String baseUrl() {
        if (http == null) throw new IllegalStateException("not started");
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized int port() {
        return http == null ? -1 : http.getAddress().getPort();
    }

    /** The PIN most recently made for the number (any formatting; digits are compared), or null if none is pending. */
    public String lastPinFor(String msisdn) {
        synchronized (state) {
            State.PinRecord rec = state.pins.get(Json.digits(msisdn));
            return rec == null ? null : rec.pin;
        }
    }

    // ---- test-only API: package-private, for tests in com.valsaro.metrorbt.stubserver under src/test ----

    /** Lets every charge go through (true) or declines it as unpaid (false, the default). */
    void setBillingPaid(boolean paid) {
        synchronized (state) {
            state.billingPaid = paid;
        }
    }

    /** Puts an account into a subscription status, e.g. "SUSPENDED" with service billing "ApplePass", or "TRIAL_SUSPENDED". */
    void setSubscriptionStatus(String msisdn, String status, String serviceBillingType) {
        synchronized (state) {
            State.Account a = state.account(msisdn);
            if (a == null) throw new IllegalArgumentException("no account " + msisdn);
            a.status = status;
            if (serviceBillingType != null) a.serviceBillingType = serviceBillingType;
            if (!a.isActive()) a.nextBilling = 0;
        }
    }

    /** Moves the server's clock forward (PIN expiry, status durations, trials and billing dates follow it). */
    void advanceClock(long millis) {
        synchronized (state) {
            state.advanceClock(millis);
        }
    }

    int creditsOf(String msisdn) {
        synchronized (state) {
            State.Account a = state.account(msisdn);
            return a == null ? 0 : a.totalCredit();
        }
    }

    String subscriptionStatusOf(String msisdn) {
        synchronized (state) {
            State.Account a = state.account(msisdn);
            return a == null ? null : a.status;
        }
    }

    List<String> traceLogOf(String msisdn) {
        synchronized (state) {
            State.Account a = state.account(msisdn);
            return a == null ? new ArrayList<>() : new ArrayList<>(a.traceLog);
        }
    }

    List<String> sentMessages() {
        synchronized (state) {
            return new ArrayList<>(state.sentMessages);
        }
    }

    /** The account's recordings (UGC tones), title to audio, in upload order. */
    Map<String, byte[]> recordingsOf(String msisdn) {
        synchronized (state) {
            Map<String, byte[]> recordings = new LinkedHashMap<>();
            State.Account a = state.account(msisdn);
            if (a != null) for (State.Ugc u : a.ugcs.values()) recordings.put(u.title, u.data);
            return recordings;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        try {
            int api = path.indexOf(API_PREFIX + "/");
            if (api >= 0) {
                handleApi(ex, method, path.substring(api + API_PREFIX.length()));
            } else if (path.startsWith("/legacy/")) {
                LegacyPages.Answer answer = legacyPages.handle(ex, method, path);
                log(method + " " + path + " -> " + answer.status);
                send(ex, answer.status, answer.contentType, answer.body);
            } else if (path.startsWith("/maps/api/") && "GET".equals(method)) {
                JsonObject answer = places.answer(path, ex.getRequestURI().getRawQuery());
                if (answer == null) send(ex, 404, "text/plain", ("no such resource: " + path).getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8));
            } else if (path.contains("/media/") && ("GET".equals(method) || "HEAD".equals(method))) {
                handleMedia(ex, path.substring(path.indexOf("/media/") + 1));
            } else {
                send(ex, 404, "text/plain", ("no such resource: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            log("error on " + method + " " + path + ": " + e);
            e.printStackTrace();
            send(ex, 500, "text/plain", ("internal error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void handleApi(HttpExchange ex, String method, String apiPath) throws IOException {
        String route = method + " " + (apiPath.endsWith("/") ? apiPath.substring(0, apiPath.length() - 1) : apiPath);
        ApiBase.Handler handler = routes.get(route);
        if (handler == null) {
            boolean otherMethod = routes.keySet().stream().anyMatch(k -> k.substring(k.indexOf(' ')).equals(route.substring(route.indexOf(' '))));
            send(ex, otherMethod ? 405 : 404, "text/plain", ("no endpoint " + route).getBytes(StandardCharsets.UTF_8));
            log(route + " -> " + (otherMethod ? 405 : 404));
            return;
        }
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        Req req = new Req(method, apiPath, ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), body);
        JsonObject envelope = new JsonObject();
        String outcome;
        synchronized (state) {
            try {
                JsonElement result = handler.handle(req);
                envelope.addProperty("ok", true);
                envelope.add("result", result == null ? JsonNull.INSTANCE : result);
                outcome = "ok";
            } catch (ApiError e) {
                envelope.addProperty("ok", false);
                JsonObject err = new JsonObject();
                err.addProperty("code", e.code);
                err.addProperty("type", e.type);
                err.addProperty("message", e.getMessage());
                err.addProperty("reason", e.reason == null ? "" : e.reason);
                envelope.add("errorStat", err);
                outcome = e.code + " (" + e.getMessage() + ")";
            }
        }
        log(route + " -> " + outcome);
        send(ex, 200, "application/json;charset=UTF-8", GSON.toJson(envelope).getBytes(StandardCharsets.UTF_8));
    }

    /** Placeholders for the catalog's media paths, and the bytes of uploaded recordings and takes. */
    private void handleMedia(HttpExchange ex, String relative) throws IOException {
        byte[] data = null;
        String type = Media.contentTypeOf(relative);
        synchronized (state) {
            if (relative.startsWith("media/ugc/")) {
                String id = relative.substring("media/ugc/".length());
                for (State.Account a : state.accounts.values()) {
                    State.Ugc u = a.ugcs.get(id);
                    if (u != null) {
                        data = u.data;
                        type = u.contentType;
                    }
                }
            } else if (relative.startsWith("media/upload/")) {
                State.Ugc u = state.tempUploads.get(relative.substring("media/upload/".length()));
                if (u != null) {
                    data = u.data;
                    type = u.contentType;
                }
            } else if (state.catalog.mediaPaths.contains(relative)) {
                data = relative.endsWith(".png") ? Media.png(relative) : Media.wav();
            }
        }
        if (data == null) {
            send(ex, 404, "text/plain", ("no media " + relative).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, type, "HEAD".equals(ex.getRequestMethod()) ? null : data);
        }
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    static void log(String message) {
        System.out.println("[stub-server " + LocalTime.now().withNano(0) + "] " + message);
    }

    /** Starts the server alone: {@code StubServer [port] [catalog.json]}; port 0 (the default) picks a free one. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path catalog = args.length > 1 ? Paths.get(args[1]) : null;
        StubServer server = new StubServer(port, catalog).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stand-in REST server running at " + server.baseUrl());
        System.out.println("Set the app's DEFAULT_SERVER_ADDR and TTS_SERVER_ADDR preferences to that address. Ctrl-C stops it.");
    }
}
