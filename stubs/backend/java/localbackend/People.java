// Local replacement of the app's backend server, for runs and tests: chat, notifications, the own profile's
// settings (interests, consent, contact sharing, question answers, picture) and the static pages and files.
package localbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localbackend.BackendServer.ApiError;
import localbackend.BackendServer.Raw;
import localbackend.BackendServer.Req;

import static localbackend.Store.lng;
import static localbackend.Store.num;
import static localbackend.Store.str;

final class People {
    private People() {}

    /** A 1x1 PNG, answered for pictures the seed names but does not ship. */
    private static final byte[] PIXEL = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkaGj4DwAFgwJ/lzHu8wAAAABJRU5ErkJggg==");

    static void register(BackendServer s) {
        s.get("chat/latest", People::conversations);
        s.get("chat/thing/{tid}", People::messages);
        s.post("chat/thing/{tid}", People::send);

        s.get("user/notification", r -> {
            String cid = r.q("container_id");
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject n : r.st.notifications) {
                if (num(n, "recipient_id") == r.meId() && (cid == null || cid.equals(str(n, "container_id")))) l.add(n);
            }
            l.sort(Comparator.comparingLong((JsonObject n) -> lng(n, "date_created")).reversed());
            JsonArray out = new JsonArray();
            for (JsonObject n : l) { JsonObject v = n.deepCopy(); v.remove("recipient_id"); out.add(v); }
            return Store.obj("notifications", out);
        });
        s.post("user/notification/{date}", r -> {
            for (JsonObject n : r.st.notifications) {
                if (num(n, "recipient_id") == r.meId() && String.valueOf(lng(n, "date_created")).equals(r.p("date"))) {
                    n.addProperty("read_flag", true);
                    n.addProperty("action_flag", true);
                    return Store.obj("message", "Notification marked");
                }
            }
            throw new ApiError(404, "Notification not found");
        });

        for (String kind : new String[]{"subject", "match"}) {
            s.get("thing/user_id/interest/" + kind, r -> {
                JsonArray l = new JsonArray();
                for (JsonElement w : Store.ints(r.me(), "interest_" + kind)) l.add(Store.obj("word", w.getAsString(), "type", kind));
                return l;
            });
            s.put("thing/user_id/interest/" + kind, r -> {
                JsonObject b = r.json();
                r.me().add("interest_" + kind, b.has("words") ? b.getAsJsonArray("words") : new JsonArray());
                return Store.obj("message", "Saved");
            });
        }
        s.get("user/settings/consent", r -> r.me().has("consent") ? r.me().get("consent") : Store.obj("gdpr_notice", 0));
        s.put("user/settings/consent", r -> {
            JsonObject b = r.json();
            if (num(b, "gdpr_notice") != 1) throw new ApiError(400, "The privacy notice has to be accepted");
            r.me().add("consent", b);
            return b;
        });
        s.get("user/settings/container/{cid}/contact_sharing", r -> {
            JsonObject p = r.me();
            JsonObject c = r.st.container(r.pi("cid"));
            String level = str(p, "contact_sharing") == null ? "private" : str(p, "contact_sharing");
            if (Store.ints(c, "contact_sharing_options").size() == 0) level = "disabled";
            return Store.obj("contact_sharing", level, "user_has_updated", Store.flag(p, "contact_sharing_updated") ? 1 : 0);
        });
        s.patch("user/settings/container/{cid}/contact_sharing", r -> {
            String level = str(r.json(), "contact_sharing");
            boolean offered = false;
            for (JsonElement o : Store.ints(r.st.container(r.pi("cid")), "contact_sharing_options")) offered |= o.getAsString().equals(level);
            if (!offered) throw new ApiError(400, "Sharing level not offered by this event: " + level);
            r.me().addProperty("contact_sharing", level);
            r.me().addProperty("contact_sharing_updated", true);
            return new JsonPrimitive(level);
        });

        s.get("metadata/container/{cid}/type/{type}", r -> {
            JsonArray l = new JsonArray();
            for (JsonObject q : r.st.list("metadata")) {
                if (num(q, "container_id") == r.pi("cid") && num(q, "type_id") == r.pi("type")) { q.remove("values"); l.add(q); }
            }
            return l;
        });
        s.get("metadata/{mid}/container/{cid}/values", r -> question(r).getAsJsonArray("values"));
        s.get("thing/{tid}/metadata/{mid}/values", r -> answers(r));
        s.put("thing/{tid}/metadata/{mid}/values", r -> {
            JsonObject b = r.json();
            JsonArray values = b.has("values") ? b.getAsJsonArray("values") : new JsonArray();
            if (b.has("value")) values.add(b.get("value"));
            answers(r);
            own(r).getAsJsonObject("metadata_values").add(r.p("mid"), values);
            return Store.obj("message", "Saved");
        });
        s.delete("thing/{tid}/metadata/{mid}/values", r -> {
            answers(r);
            own(r).getAsJsonObject("metadata_values").remove(r.p("mid"));
            return Store.obj("message", "Deleted");
        });

        s.post("thing/user_id/picture", People::upload);
        s.open("GET", "pictures/{name}", r -> {
            byte[] b = r.st.pictures.get(r.p("name"));
            if (b == null) throw new ApiError(404, "No such picture");
            return new Raw(200, "image/jpeg", b, null);
        });
        s.open("GET", "pages/{name}", r -> file(r, "pages/" + r.p("name")));
        s.open("GET", "files/{name}", r -> file(r, "files/" + r.p("name")));
        s.open("GET", "files/people/{name}", r -> new Raw(200, "image/png", PIXEL, null));
    }

    /** Adds a notification for a person. */
    static void notify(Store st, int to, int cid, String action, String message, Map<String, String> params) {
        JsonObject p = new JsonObject();
        params.forEach(p::addProperty);
        st.notifications.add(Store.obj("recipient_id", to, "container_id", String.valueOf(cid), "action", action,
                "action_parameters", p, "message", message, "date_created", Math.max(Store.now(), lastNotification(st) + 1),
                "read_flag", false, "broadcast_id", "b-" + st.newId(), "uuid", "n-" + st.newId()));
    }

    /** date_created doubles as the notification's id in the app, so no two share a second. */
    private static long lastNotification(Store st) {
        long last = 0;
        for (JsonObject n : st.notifications) last = Math.max(last, lng(n, "date_created"));
        return last;
    }

    // ---------------------------------------------------------------- chat

    private static boolean between(JsonObject m, int a, int b) {
        return (num(m, "sender_id") == a && num(m, "recipient_id") == b) || (num(m, "sender_id") == b && num(m, "recipient_id") == a);
    }

    /** My conversations, newest first: the last message, unread and total counts; ?search= by name. */
    private static Object conversations(Req r) {
        int me = r.meId();
        Map<Integer, List<JsonObject>> byPerson = new LinkedHashMap<>();
        for (JsonObject m : r.st.messages) {
            if (num(m, "sender_id") != me && num(m, "recipient_id") != me) continue;
            int other = num(m, "sender_id") == me ? num(m, "recipient_id") : num(m, "sender_id");
            if (r.st.people.containsKey(other)) byPerson.computeIfAbsent(other, k -> new ArrayList<>()).add(m);
        }
        List<JsonObject> items = new ArrayList<>();
        for (Map.Entry<Integer, List<JsonObject>> e : byPerson.entrySet()) {
            JsonObject p = r.st.people.get(e.getKey());
            if (!Store.matches(str(p, "name"), r.q("search"))) continue;
            List<JsonObject> l = e.getValue();
            l.sort(Comparator.comparingLong(m -> lng(m, "date_created")));
            JsonObject last = l.get(l.size() - 1);
            int unread = 0;
            for (JsonObject m : l) if (num(m, "recipient_id") == me && num(m, "is_read") == 0) unread++;
            items.add(Store.obj("thing_id", e.getKey(), "name", str(p, "name"), "picture_url", str(p, "picture_url"),
                    "last_message", str(last, "message"), "last_message_date", lng(last, "date_created"),
                    "last_message_is_read", num(last, "is_read"), "new_messages_count", unread, "total_message_count", l.size(),
                    "date_created", lng(l.get(0), "date_created"), "is_arranged", 0, "chat_id", Store.pair(me, e.getKey())));
        }
        items.sort(Comparator.comparingLong((JsonObject c) -> lng(c, "last_message_date")).reversed());
        JsonArray out = new JsonArray();
        Store.page(items, r.page(), Events.pageSize(r.st)).forEach(out::add);
        return out;
    }

    /** The messages with one person, oldest first; with mark_as_read=true those sent to me become read. */
    private static Object messages(Req r) {
        int me = r.meId(), other = r.pi("tid");
        r.st.person(other);
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : r.st.messages) {
            if (!between(m, me, other)) continue;
            if ("true".equals(r.q("mark_as_read")) && num(m, "recipient_id") == me) m.addProperty("is_read", 1);
            l.add(m);
        }
        l.sort(Comparator.comparingLong(m -> lng(m, "date_created")));
        JsonArray out = new JsonArray();
        l.forEach(out::add);
        return out;
    }

    private static Object send(Req r) {
        int me = r.meId(), other = r.pi("tid");
        r.st.person(other);
        String text = str(r.json(), "message");
        if (text == null || text.trim().isEmpty()) throw new ApiError(400, "Empty message");
        JsonObject m = Store.obj("id", r.st.newId(), "sender_id", me, "recipient_id", other, "message", text,
                "date_created", Store.now(), "is_read", 0);
        r.st.messages.add(m);
        return Store.obj("message", "Message sent", "id", num(m, "id"));
    }

    // ---------------------------------------------------------------- profile questions

    private static JsonObject question(Req r) {
        for (JsonObject q : r.st.readOnly("metadata")) if (num(q, "metadata_id") == r.pi("mid")) return q;
        throw new ApiError(404, "Question not found");
    }

    /** The caller's own record for thing/{tid}/... (another person's answers are not writable). */
    private static JsonObject own(Req r) {
        if (r.thing("tid") != r.meId()) throw new ApiError(409, "Only your own answers");
        return r.me();
    }

    private static JsonArray answers(Req r) {
        question(r);
        JsonObject p = r.st.person(r.thing("tid"));
        if (!p.has("metadata_values")) p.add("metadata_values", new JsonObject());
        JsonObject all = p.getAsJsonObject("metadata_values");
        return all.has(r.p("mid")) ? all.getAsJsonArray(r.p("mid")) : new JsonArray();
    }

    // ---------------------------------------------------------------- files

    /** The multipart part "picture": stored and served back under pictures/, and made the profile picture. */
    private static Object upload(Req r) {
        JsonObject p = r.me();
        byte[] body = r.bytes();
        String ct = r.contentType();
        int b = ct.indexOf("boundary=");
        if (b < 0) throw new ApiError(400, "Multipart body expected");
        byte[] boundary = ("--" + ct.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"picture\"");
        if (part < 0) throw new ApiError(400, "No picture part");
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf(new String(boundary, StandardCharsets.ISO_8859_1), start) - 2;
        if (start < 4 || end < start) throw new ApiError(400, "Broken multipart body");
        byte[] image = java.util.Arrays.copyOfRange(body, start, end);
        String name = num(p, "id") + "-" + r.st.newId() + ".jpg";
        r.st.pictures.put(name, image);
        String url = r.st.base + "pictures/" + name;
        p.addProperty("picture_url", url);
        return Store.obj("picture_url", url);
    }

    /** A file shipped beside the seed (stubs/backend/pages, stubs/backend/files). */
    private static Raw file(Req r, String relative) throws IOException {
        Path dir = r.st.seedFile.toAbsolutePath().getParent().resolve(relative.substring(0, relative.indexOf('/'))).normalize();
        Path f = dir.getParent().resolve(relative).normalize();
        if (!f.startsWith(dir) || !Files.isRegularFile(f)) {
            if (relative.endsWith(".png") || relative.endsWith(".jpg")) return new Raw(200, "image/png", PIXEL, null);
            throw new ApiError(404, "No such file: " + relative);
        }
        String n = f.getFileName().toString();
        String type = n.endsWith(".pdf") ? "application/pdf" : n.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
        byte[] bytes = Files.readAllBytes(f);
        if (type.startsWith("text/")) bytes = new String(bytes, StandardCharsets.UTF_8).replace("{base}", r.st.base).getBytes(StandardCharsets.UTF_8);
        return new Raw(200, type, bytes, null);
    }
}
