// Local replacement of the app's backend server, for runs and tests: it keeps its data in memory (loaded
// from stubs/backend/seed.json), listens on 127.0.0.1 and answers the app's REST calls in the app's envelope
// {"success":true,"data":...} / {"success":false,"data":"message"}. This file: start/stop, the router, requests.
package localbackend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class BackendServer {

    /** Answers one request; returns the envelope's data, or a Raw answer. */
    interface Handler { Object handle(Req r) throws Exception; }

    /** An error answer: a non-2xx status with {"success":false,"data":message}. */
    static final class ApiError extends RuntimeException {
        final int code;
        ApiError(int code, String message) { super(message); this.code = code; }
    }

    /** An answer sent as it is (files, pages, redirects, translation maps). */
    static final class Raw {
        final int status; final String type; final byte[] body; final String location;
        Raw(int status, String type, byte[] body, String location) {
            this.status = status; this.type = type; this.body = body; this.location = location;
        }
        static Raw json(JsonElement e) { return new Raw(200, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8), null); }
        static Raw html(String s) { return new Raw(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8), null); }
        static Raw redirect(String url) { return new Raw(302, "text/plain", new byte[0], url); }
    }

    private static final class Route {
        final String method; final String[] parts; final Handler handler; final boolean open; final int literals;
        Route(String method, String path, Handler handler, boolean open) {
            this.method = method; this.parts = path.split("/"); this.handler = handler; this.open = open;
            int n = 0;
            for (String p : parts) if (!p.startsWith("{")) n++;
            literals = n;
        }
        Map<String, String> match(String method, String[] segs) {
            if (!this.method.equals(method) || segs.length != parts.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) params.put(parts[i].substring(1, parts[i].length() - 1), segs[i]);
                else if (!parts[i].equals(segs[i])) return null;
            }
            return params;
        }
    }

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static BackendServer shared;

    final Store store;
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;
    private final AtomicInteger serving = new AtomicInteger();

    private BackendServer(int port, Path seed) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new Store(seed, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        Accounts.register(this);
        Events.register(this);
        People.register(this);
        Agenda.register(this);
        server.createContext("/", ex -> {
            serving.incrementAndGet();
            try { serve(ex); } finally { serving.decrementAndGet(); }
        });
        server.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; }));
        server.start();
    }

    /** Starts a server on 127.0.0.1:port (0 = any free port) with the store loaded from the seed file. */
    public static BackendServer start(int port, Path seed) {
        try {
            return new BackendServer(port, seed);
        } catch (IOException e) {
            throw new IllegalStateException("backend replacement: cannot listen on port " + port, e);
        }
    }

    /** The one server of this JVM, for tests: started on first use on the configured port. */
    public static synchronized BackendServer shared() {
        if (shared == null) shared = start(configuredPort(), configuredSeed());
        return shared;
    }

    public void stop() { server.stop(0); }

    /** Reloads the seed into the store, so each test starts from the seed. */
    public void reset() { store.load(); }

    /** Picks the sign-in screen the config announces: new_login, sso_saml, sso_oauth or sso_password. */
    public void signIn(String variant) {
        synchronized (store) { store.settings.addProperty("sign_in", variant); }
    }

    public String baseUrl() { return store.base; }

    /** Whether no request is being answered at the moment (a test waits for this before it ends). */
    public boolean idle() { return serving.get() == 0; }

    /** Sets a number among the settings (session_limit, pending_meeting_limit) until the next reset. */
    public void setting(String key, int value) {
        synchronized (store) { store.settings.addProperty(key, value); }
    }

    /** Switches an event's format (in_person, hybrid, virtual) until the next reset. */
    public void eventFormat(int cid, String format) {
        synchronized (store) { store.container(cid).addProperty("format", format); }
    }

    /** What the server recorded, for a test to look at: "mails" (reset links, badge reminders), "adClicks",
     *  "feedback" (ratings), "scans", "messages", "meetings", "sessions" or "notifications"; copies, oldest first. */
    public List<JsonObject> records(String kind) {
        synchronized (store) {
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject o : store.records(kind)) l.add(o.deepCopy());
            return l;
        }
    }

    /** How one person stands to another in an event, as the status route answers it (has_connection, has_match_yes, ...). */
    public String relation(int cid, int from, int to) {
        synchronized (store) { return Events.status(store, cid, from, to); }
    }

    /** A copy of a person's record as the server holds it (private keys included), for a test to look at. */
    public JsonObject person(int id) {
        synchronized (store) { return store.person(id).deepCopy(); }
    }

    static int configuredPort() {
        String p = System.getProperty("backend.port", System.getenv("BACKEND_PORT"));
        return p == null || p.isEmpty() ? 8765 : Integer.parseInt(p.trim());
    }

    static Path configuredSeed() {
        return Paths.get(System.getProperty("backend.seed", "stubs/backend/seed.json"));
    }

    public static void main(String[] args) {
        BackendServer s = start(configuredPort(), configuredSeed());
        String variant = System.getProperty("backend.signin", System.getenv("BACKEND_SIGNIN"));
        if (variant != null && !variant.isEmpty()) s.signIn(variant);
        System.out.println("Backend replacement serving " + s.baseUrl() + " (sign-in: " + s.store.settings.get("sign_in").getAsString() + ")");
    }

    // ---------------------------------------------------------------- routing

    void get(String path, Handler h) { routes.add(new Route("GET", path, h, false)); }
    void post(String path, Handler h) { routes.add(new Route("POST", path, h, false)); }
    void put(String path, Handler h) { routes.add(new Route("PUT", path, h, false)); }
    void patch(String path, Handler h) { routes.add(new Route("PATCH", path, h, false)); }
    void delete(String path, Handler h) { routes.add(new Route("DELETE", path, h, false)); }
    /** A route without the app authorization check (files and pages a browser or WebView loads). */
    void open(String method, String path, Handler h) { routes.add(new Route(method, path, h, true)); }

    private void serve(HttpExchange ex) throws IOException {
        Raw answer;
        try {
            answer = dispatch(ex);
        } catch (ApiError e) {
            answer = error(e.code, e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            answer = error(500, "Server error: " + e);
        }
        if (answer.location != null) ex.getResponseHeaders().add("Location", answer.location);
        ex.getResponseHeaders().add("Content-Type", answer.type);
        ex.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(answer.body); }
    }

    private Raw dispatch(HttpExchange ex) throws Exception {
        String rawPath = ex.getRequestURI().getRawPath().replaceAll("^/+|/+$", "");
        String[] segs = rawPath.split("/");
        for (int i = 0; i < segs.length; i++) segs[i] = URLDecoder.decode(segs[i], StandardCharsets.UTF_8);
        Route best = null;
        Map<String, String> params = null;
        for (Route route : routes) {
            Map<String, String> m = route.match(ex.getRequestMethod(), segs);
            if (m != null && (best == null || route.literals > best.literals)) { best = route; params = m; }
        }
        if (best == null) throw new ApiError(404, "No such endpoint: " + ex.getRequestMethod() + " " + rawPath);
        Req r = new Req(ex, params, store);
        synchronized (store) {
            if (!best.open && !store.appKey().equals(r.authParts().get(0))) throw new ApiError(401, "App authorization missing");
            Object data = best.handler.handle(r);
            if (data instanceof Raw) return (Raw) data;
            JsonObject env = new JsonObject();
            env.addProperty("success", true);
            env.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
            return Raw.json(env);
        }
    }

    private static Raw error(int code, String message) {
        JsonObject env = new JsonObject();
        env.addProperty("success", false);
        env.addProperty("data", message);
        Raw r = Raw.json(env);
        return new Raw(code, r.type, r.body, null);
    }

    // ---------------------------------------------------------------- one request

    static final class Req {
        final String method;
        final Map<String, String> params;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final Store st;
        private final HttpExchange ex;
        private final byte[] body;
        /** The JSON body, parsed at its first use. */
        private JsonObject json;

        Req(HttpExchange ex, Map<String, String> params, Store st) throws IOException {
            this.ex = ex; this.params = params; this.st = st; this.method = ex.getRequestMethod();
            this.body = ex.getRequestBody().readAllBytes();
            parseForm(ex.getRequestURI().getRawQuery(), query);
        }

        private static void parseForm(String raw, Map<String, List<String>> into) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
        }

        String p(String name) { return params.get(name); }
        int pi(String name) {
            try { return Integer.parseInt(params.get(name)); }
            catch (NumberFormatException e) { throw new ApiError(404, "Not found: " + params.get(name)); }
        }
        String q(String name) { List<String> v = query.get(name); return v == null || v.isEmpty() ? null : v.get(0); }
        List<String> qs(String name) { return query.getOrDefault(name, new ArrayList<>()); }
        int page() { String p = q("page"); return p == null || p.isEmpty() ? 1 : Math.max(1, Integer.parseInt(p)); }
        String header(String name) { return ex.getRequestHeaders().getFirst(name); }
        byte[] bytes() { return body; }
        String contentType() { String t = header("Content-Type"); return t == null ? "" : t; }

        JsonObject json() {
            if (json == null) {
                String s = new String(body, StandardCharsets.UTF_8).trim();
                json = s.isEmpty() || !s.startsWith("{") ? new JsonObject() : JsonParser.parseString(s).getAsJsonObject();
            }
            return json;
        }

        /** Fields of an HTML form post (or the query, for a plain link). */
        Map<String, List<String>> form() {
            Map<String, List<String>> f = new LinkedHashMap<>(query);
            if (contentType().startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8), f);
            return f;
        }

        /** The Authorization header split at commas: [app authorization, "Basic ...", "Bearer ..."]. */
        List<String> authParts() {
            List<String> parts = new ArrayList<>();
            String h = header("Authorization");
            if (h != null) for (String s : h.split(",")) parts.add(s.trim());
            if (parts.isEmpty()) parts.add("");
            return parts;
        }

        /** email and password of "Authorization: <app>, Basic base64(email:password)", or null. */
        String[] basic() {
            for (String part : authParts()) {
                if (part.regionMatches(true, 0, "Basic ", 0, 6)) {
                    String s = new String(Base64.getDecoder().decode(part.substring(6).trim()), StandardCharsets.UTF_8);
                    int c = s.indexOf(':');
                    return c < 0 ? new String[]{s, ""} : new String[]{s.substring(0, c), s.substring(c + 1)};
                }
            }
            return null;
        }

        String token() {
            String t = header("X-Authorization");
            if (t != null && !t.trim().isEmpty()) return t.trim();
            for (String part : authParts()) if (part.regionMatches(true, 0, "Bearer ", 0, 7)) return part.substring(7).trim();
            return null;
        }

        /** The caller, from the access token; 401 without a known token. */
        JsonObject me() {
            JsonObject p = st.byToken(token());
            if (p == null) throw new ApiError(401, "Not signed in");
            return p;
        }

        int meId() { return me().get("id").getAsInt(); }

        /** A thing id path parameter; the literal "user_id" is the caller. */
        int thing(String name) { return "user_id".equals(p(name)) ? meId() : pi(name); }
    }
}
