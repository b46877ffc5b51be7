// Local replacement of the app's backend server, for runs and tests: the in-memory store. load() reads the
// seed file; every answer of the handlers is computed from what is held here.
package localbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    /** Keys of a person that never leave the server as part of a public profile. */
    private static final String[] PRIVATE = {"email", "password", "badge_id", "claimed", "scan_id", "phone_number",
            "containers", "current_container_id", "contact_sharing", "consent", "interest_subject", "interest_match",
            "logged_in_before", "metadata_values", "unlocked", "contact_sharing_updated"};
    private static final Pattern DAY_TIME = Pattern.compile("^@(-?\\d+) (\\d\\d:\\d\\d)$");
    private static final SecureRandom RANDOM = new SecureRandom();

    final Path seedFile;
    final String base;
    JsonObject seed, settings, config, translations, clientTranslations;
    final Map<Integer, JsonObject> people = new LinkedHashMap<>();
    final Map<Integer, JsonObject> containers = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Integer> ssoCodes = new HashMap<>();
    /** "cid:from:to" -> "yes" / "no" (swipe answers). */
    final Map<String, String> answers = new LinkedHashMap<>();
    /** "low:high" (thing ids) -> container id where the two were connected. */
    final Map<String, Integer> connections = new LinkedHashMap<>();
    final List<JsonObject> sessions = new ArrayList<>(), meetings = new ArrayList<>(), messages = new ArrayList<>(),
            notifications = new ArrayList<>(), mails = new ArrayList<>(), adClicks = new ArrayList<>(),
            feedback = new ArrayList<>(), scans = new ArrayList<>();
    final Map<String, byte[]> pictures = new HashMap<>();
    private int nextId;

    Store(Path seedFile, String base) {
        this.seedFile = seedFile;
        this.base = base;
        load();
    }

    synchronized void load() {
        try {
            String text = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
            seed = JsonParser.parseString(text).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("backend replacement: cannot read seed " + seedFile.toAbsolutePath(), e);
        }
        settings = seed.getAsJsonObject("settings");
        seed = (JsonObject) expand(seed, ZoneId.of(str(settings, "timezone")));
        settings = seed.getAsJsonObject("settings");
        config = seed.getAsJsonObject("config");
        translations = seed.getAsJsonObject("translations");
        clientTranslations = seed.getAsJsonObject("client_translations");
        people.clear(); containers.clear(); tokens.clear(); ssoCodes.clear(); answers.clear(); connections.clear();
        for (List<JsonObject> l : List.of(sessions, meetings, messages, notifications, mails, adClicks, feedback, scans)) l.clear();
        pictures.clear();
        nextId = 10000;
        for (JsonObject p : list("people")) {
            if (!p.has("active")) p.addProperty("active", 1);
            people.put(p.get("id").getAsInt(), p);
        }
        for (JsonObject c : list("containers")) containers.put(c.get("id").getAsInt(), c);
        for (Map.Entry<String, JsonElement> t : seed.getAsJsonObject("tokens").entrySet()) tokens.put(t.getKey(), t.getValue().getAsInt());
        for (JsonObject a : list("answers")) answers.put(key(num(a, "container_id"), num(a, "from"), num(a, "to")), str(a, "answer"));
        for (JsonObject c : list("connections")) connect(num(c, "a"), num(c, "b"), num(c, "container_id"));
        sessions.addAll(list("sessions"));
        meetings.addAll(list("meetings"));
        messages.addAll(list("messages"));
        notifications.addAll(list("notifications"));
        scans.addAll(list("scans"));
    }

    List<JsonObject> records(String kind) {
        switch (kind) {
            case "mails": return mails;
            case "adClicks": return adClicks;
            case "feedback": return feedback;
            case "scans": return scans;
            case "messages": return messages;
            case "meetings": return meetings;
            case "sessions": return sessions;
            case "notifications": return notifications;
            default: throw new IllegalArgumentException("No records named " + kind);
        }
    }

    /** Copies of the seed's objects under key. */
    List<JsonObject> list(String key) {
        List<JsonObject> l = new ArrayList<>();
        if (seed.has(key)) for (JsonElement e : seed.getAsJsonArray(key)) l.add(e.getAsJsonObject().deepCopy());
        return l;
    }

    /** The seed's objects under key themselves, not copies: only for lookups that read them and change nothing. */
    List<JsonObject> readOnly(String key) {
        List<JsonObject> l = new ArrayList<>();
        if (seed.has(key)) for (JsonElement e : seed.getAsJsonArray(key)) l.add(e.getAsJsonObject());
        return l;
    }

    /** Replaces "{base}" with the served base URL and "@N HH:mm" (day N from today) with epoch seconds. */
    private JsonElement expand(JsonElement e, ZoneId zone) {
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) o.add(m.getKey(), expand(m.getValue(), zone));
            return o;
        }
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(expand(x, zone));
            return a;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
            String s = e.getAsString();
            Matcher m = DAY_TIME.matcher(s);
            if (m.matches()) {
                return new JsonPrimitive(LocalDate.now(zone).plusDays(Integer.parseInt(m.group(1)))
                        .atTime(LocalTime.parse(m.group(2))).atZone(zone).toEpochSecond());
            }
            return new JsonPrimitive(s.replace("{base}", base));
        }
        return e;
    }

    // ---------------------------------------------------------------- small JSON helpers

    static String str(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static int num(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? 0 : e.getAsInt();
    }

    static long lng(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    static boolean flag(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e != null && !e.isJsonNull() && (e.getAsString().equals("1") || e.getAsString().equals("true"));
    }

    static JsonArray ints(JsonObject o, String k) {
        if (!o.has(k) || !o.get(k).isJsonArray()) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    static boolean contains(JsonArray a, int v) {
        for (JsonElement e : a) if (e.getAsInt() == v) return true;
        return false;
    }

    static void addIfAbsent(JsonArray a, int v) {
        if (!contains(a, v)) a.add(v);
    }

    /** Removes every occurrence of v. */
    static void removeAll(JsonArray a, int v) {
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsInt() == v) a.remove(i);
    }

    static boolean matches(String text, String search) {
        return search == null || search.isEmpty() || (text != null && text.toLowerCase().contains(search.toLowerCase()));
    }

    /** One page of a list (pages count from 1). */
    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.min(all.size(), (page - 1) * size);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + size)));
    }

    /** A JSON object from key, value, key, value, ... (strings, numbers, booleans, JSON; nulls left out). */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    static String key(int cid, int from, int to) { return cid + ":" + from + ":" + to; }

    int newId() { return ++nextId; }

    static long now() { return System.currentTimeMillis() / 1000; }

    String newToken() {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    String appKey() { return str(settings, "app_authorization"); }

    // ---------------------------------------------------------------- people

    JsonObject byToken(String token) { return token == null ? null : people.get(tokens.get(token)); }

    JsonObject byEmail(String email) {
        if (email == null) return null;
        for (JsonObject p : people.values()) if (email.trim().equalsIgnoreCase(str(p, "email"))) return p;
        return null;
    }

    JsonObject byBadge(String badge) {
        if (badge == null) return null;
        for (JsonObject p : people.values()) if (badge.trim().equalsIgnoreCase(str(p, "badge_id"))) return p;
        return null;
    }

    JsonObject person(int id) {
        JsonObject p = people.get(id);
        if (p == null) throw new BackendServer.ApiError(404, "Person " + id + " not found");
        return p;
    }

    String issueToken(JsonObject p) {
        String t = newToken();
        tokens.put(t, num(p, "id"));
        return t;
    }

    boolean isMember(JsonObject p, int cid) { return contains(ints(p, "containers"), cid); }

    /** The person's current event: the one last joined, else the first joined, else the default. */
    int currentContainer(JsonObject p) {
        int cur = num(p, "current_container_id");
        if (cur != 0 && isMember(p, cur)) return cur;
        JsonArray joined = ints(p, "containers");
        return joined.size() > 0 ? joined.get(0).getAsInt() : num(settings, "default_container_id");
    }

    /** The public profile of a person as the app's User model reads it. */
    JsonObject user(JsonObject p, int viewer, int cid) {
        JsonObject u = p.deepCopy();
        for (String k : PRIVATE) u.remove(k);
        int id = num(p, "id");
        u.addProperty("type_category", num(p, "type_id") == 1 ? "user" : str(p, "type_key"));
        if (cid != 0 && viewer != 0 && viewer != id) {
            u.addProperty("did_answer_yes", "yes".equals(answers.get(key(cid, id, viewer))) ? 1 : 0);
            u.addProperty("matched_in_container", connected(viewer, id) ? 1 : 0);
            u.addProperty("can_swipe", 1);
        }
        return u;
    }

    // ---------------------------------------------------------------- containers, answers, connections

    JsonObject container(int cid) {
        JsonObject c = containers.get(cid);
        if (c == null) throw new BackendServer.ApiError(404, "Event " + cid + " not found");
        return c;
    }

    List<JsonObject> members(int cid) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : people.values()) if (isMember(p, cid)) l.add(p);
        return l;
    }

    static String pair(int a, int b) { return Math.min(a, b) + ":" + Math.max(a, b); }

    boolean connected(int a, int b) { return connections.containsKey(pair(a, b)); }

    void connect(int a, int b, int cid) { connections.put(pair(a, b), cid); }

    /** Everyone connected to the person (in one event, or in any when cid is 0). */
    List<JsonObject> connectionsOf(int id, int cid) {
        List<JsonObject> l = new ArrayList<>();
        for (Map.Entry<String, Integer> c : connections.entrySet()) {
            String[] ab = c.getKey().split(":");
            int a = Integer.parseInt(ab[0]), b = Integer.parseInt(ab[1]);
            if ((a == id || b == id) && (cid == 0 || c.getValue() == cid) && people.containsKey(a == id ? b : a)) {
                l.add(people.get(a == id ? b : a));
            }
        }
        return l;
    }
}
