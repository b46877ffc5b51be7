// Local replacement of the app's backend server, for runs and tests: events (containers), their home feed and
// tutorial cards, matching (swipe answers, connections), lists, search with filters, ads and badge scans.
package localbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import localbackend.BackendServer.ApiError;
import localbackend.BackendServer.Req;

import static localbackend.Store.contains;
import static localbackend.Store.flag;
import static localbackend.Store.ints;
import static localbackend.Store.key;
import static localbackend.Store.matches;
import static localbackend.Store.num;
import static localbackend.Store.str;

final class Events {
    private Events() {}

    /** Keys of an event that stay on the server. */
    private static final String[] PRIVATE = {"ref_code", "hosted_buyer", "allow_chat"};

    static void register(BackendServer s) {
        s.get("thing/user_id/container", r -> {
            JsonArray l = new JsonArray();
            for (JsonElement cid : ints(r.me(), "containers")) l.add(view(r.st, r.st.container(cid.getAsInt()), r.me()));
            return l;
        });
        s.get("container", r -> containers(r, c -> matches(str(c, "name"), r.q("search"))));
        s.get("container/recommended", r -> containers(r, c -> flag(c, "recommended") && !r.st.isMember(r.me(), num(c, "id"))));
        s.get("container/{cid}", r -> view(r.st, r.st.container(r.pi("cid")), r.me()));
        s.put("container/{cid}/thing/user_id", Events::joinEvent);
        s.delete("container/{cid}/thing/user_id", Events::leaveEvent);
        s.delete("container/{cid}", Events::deleteEvent);
        s.post("container/verify/{cid}", Events::verifyCode);
        s.get("container/{cid}/thing/{tid}/mode", r -> {
            JsonObject c = r.st.container(r.pi("cid"));
            return c.has("hosted_buyer") ? c.get("hosted_buyer") : Store.obj("mode", "regular", "phase", "open");
        });
        s.get("userfeed/container/{cid}/thing/user_id", Events::feed);
        s.get("tutorial/cards/index", Events::tutorial);

        s.get("container/{cid}/thing/user_id/match", r -> users(r, stack(r.st, r.me(), r.pi("cid"))));
        s.post("container/{cid}/thing/user_id/match/{answer}/to_thing/{tid}", Events::answer);
        s.post("container/{cid}/thing/user_id/match_manual/{answer}/to_thing/{tid}", Events::answer);
        s.delete("container/{cid}/thing/{me}/match/{answer}/to_thing/{tid}", Events::undoAnswer);
        s.post("container/{cid}/thing/user_id/match_reset", r -> {
            String mine = r.pi("cid") + ":" + r.meId() + ":";
            r.st.answers.entrySet().removeIf(a -> a.getKey().startsWith(mine) && a.getValue().equals("no"));
            return Store.obj("message", "Skipped people are back in your stack");
        });
        s.get("container/{cid}/thing/user_id/mutual", r -> users(r, r.st.connectionsOf(r.meId(), r.pi("cid"))));
        s.get("container/{cid}/thing/user_id/{type}", r -> users(r, Store.page(search(interestList(r, r.p("type")), r.q("search")), r.page(), pageSize(r.st))));
        s.get("container/{cid}/thing/{tid}/match/{to}/status", r -> Store.obj("status", status(r.st, r.pi("cid"), r.thing("tid"), r.thing("to"))));
        s.delete("thing/{tid}/mutual/{to}", r -> {
            if (r.st.connections.remove(Store.pair(r.thing("tid"), r.thing("to"))) == null) throw new ApiError(404, "Not connected");
            return Store.obj("message", "Connection removed");
        });

        s.get("container/{cid}/thing/{tid}", Events::profile);
        s.get("container/{cid}/thing/{tid}/contact_details", Events::contactDetails);
        for (String list : new String[]{"thing/registered/detail", "thing/detail"}) {
            s.get("container/{cid}/" + list, r -> users(r, Store.page(listed(r, false), r.page(), pageSize(r.st))));
            s.get("container/{cid}/" + list.replace("/detail", "/promoted/detail"), r -> users(r, Store.page(listed(r, true), r.page(), pageSize(r.st))));
        }
        s.get("container/{cid}/search", Events::searchEvent);
        s.get("container/{cid}/search/filter/value", r -> valuesOf(r, "filters"));
        s.get("container/{cid}/search/facet/value", r -> valuesOf(r, "facets"));
        s.get("container/{cid}/ad", r -> {
            JsonArray l = new JsonArray();
            for (JsonObject ad : r.st.list("ads")) if (num(ad, "container_id") == r.pi("cid")) l.add(ad);
            return l;
        });
        s.post("container/{cid}/ad/{adId}/thing/{tid}/{contentType}/click", Events::adClick);
        s.post("container/{cid}/thing/{tid}/mutual/scan", Events::scan);
        s.get("user/container/{cid}/scan", r -> Store.obj("scan_id", scanId(r.me())));
    }

    static int pageSize(Store st) { return num(st.settings, "page_size"); }

    // ---------------------------------------------------------------- events

    /** The event as the app's Container model reads it, seen by the given person. */
    static JsonObject view(Store st, JsonObject c, JsonObject viewer) {
        JsonObject v = c.deepCopy();
        for (String k : PRIVATE) v.remove(k);
        int cid = num(c, "id");
        int me = num(viewer, "id");
        if (st.people.containsKey(num(c, "owner_id"))) v.add("owner", st.user(st.people.get(num(c, "owner_id")), me, 0));
        v.addProperty("has_joined", st.isMember(viewer, cid));
        // the app reads "type" as the access (public, private, password); a code is asked while none was given
        v.addProperty("type", str(c, "default_access"));
        v.addProperty("already_provided_password", mayEnter(st, c, cid, viewer) ? 1 : 0);
        v.addProperty("user_count", st.members(cid).size());
        v.addProperty("connections_count", st.connectionsOf(me, cid).size());
        v.addProperty("unswiped_user_count", stack(st, viewer, cid).size());
        return v;
    }

    private static JsonArray containers(Req r, java.util.function.Predicate<JsonObject> which) {
        JsonArray l = new JsonArray();
        for (JsonObject c : r.st.containers.values()) if (which.test(c)) l.add(view(r.st, c, r.me()));
        return l;
    }

    /** Whether the person may enter the event: it is not private, or they are in it, or they gave its code. */
    private static boolean mayEnter(Store st, JsonObject c, int cid, JsonObject p) {
        return !"private".equals(str(c, "default_access")) || st.isMember(p, cid) || contains(ints(p, "unlocked"), cid);
    }

    /** Makes the person a member of the event and makes it the current one. */
    static void join(JsonObject p, int cid) {
        Store.addIfAbsent(ints(p, "containers"), cid);
        p.addProperty("current_container_id", cid);
    }

    private static Object joinEvent(Req r) {
        JsonObject p = r.me();
        int cid = r.pi("cid");
        JsonObject c = r.st.container(cid);
        if (!mayEnter(r.st, c, cid, p)) throw new ApiError(412, "This event needs its code first");
        join(p, cid);
        return view(r.st, c, p);
    }

    private static Object leaveEvent(Req r) {
        JsonObject p = r.me();
        int cid = r.pi("cid");
        JsonObject c = r.st.container(cid);
        Store.removeAll(ints(p, "containers"), cid);
        if (num(p, "current_container_id") == cid) p.remove("current_container_id");
        return view(r.st, c, p);
    }

    private static Object deleteEvent(Req r) {
        int cid = r.pi("cid");
        if (num(r.st.container(cid), "owner_id") != r.meId()) throw new ApiError(409, "Only the owner can delete this event");
        r.st.containers.remove(cid);
        for (JsonObject p : r.st.people.values()) Store.removeAll(ints(p, "containers"), cid);
        return Store.obj("message", "Event deleted");
    }

    /** Unlocks a private event by its code; the answer's id is the event to join. */
    private static Object verifyCode(Req r) {
        int cid = r.pi("cid");
        JsonObject c = r.st.container(cid);
        String code = str(r.json(), "ref_code");
        if (code == null || !code.trim().equalsIgnoreCase(str(c, "ref_code"))) throw new ApiError(404, "Code incorrect");
        JsonObject p = r.me();
        Store.addIfAbsent(ints(p, "unlocked"), cid);
        return Store.obj("id", cid, "name", str(c, "name"));
    }

    // ---------------------------------------------------------------- home feed and tutorial

    private static Object feed(Req r) {
        int cid = r.pi("cid");
        JsonObject me = r.me();
        JsonArray blocks = new JsonArray();
        for (JsonObject b : r.st.list("feed")) {
            if (num(b, "container_id") != cid) continue;
            String from = str(b, "items_from");
            b.remove("container_id");
            b.remove("items_from");
            if (from != null) {
                JsonArray items = new JsonArray();
                for (JsonObject item : feedItems(r, me, cid, from)) items.add(item);
                b.add("items", items);
            }
            if ("show_scan_id".equals(str(b, "primary_action"))) b.addProperty("scan_id", scanId(me));
            b.addProperty("item_count", b.has("items") ? b.getAsJsonArray("items").size() : 0);
            blocks.add(b);
        }
        return blocks;
    }

    private static List<JsonObject> feedItems(Req r, JsonObject me, int cid, String from) {
        List<JsonObject> items = new ArrayList<>();
        int meId = num(me, "id");
        switch (from) {
            case "recommendations": case "interested_in_you": case "connections": {
                List<JsonObject> people = from.equals("recommendations") ? stack(r.st, me, cid)
                        : from.equals("connections") ? r.st.connectionsOf(meId, cid) : interestList(r, from);
                for (JsonObject p : people.subList(0, Math.min(3, people.size()))) {
                    items.add(Store.obj("id", String.valueOf(num(p, "id")), "thing_id", num(p, "id"), "name", str(p, "name"),
                            "headline", str(p, "headline"), "picture_url", str(p, "picture_url"), "type_id", num(p, "type_id"),
                            "content_type", "thing_native"));
                }
                break;
            }
            case "meetings_pending": case "meetings_accepted": {
                // the event is looked up at the first meeting shown (a feed of a deleted event without meetings still answers)
                JsonObject c = null;
                for (JsonObject m : Agenda.meetingsOf(r.st, meId, cid)) {
                    if (!str(m, "status").equals(from.substring(9))) continue;
                    boolean mine = num(m, "requestor_id") == meId;
                    int other = Agenda.otherParty(m, meId);
                    JsonObject p = r.st.person(other);
                    if (c == null) c = r.st.container(cid);
                    items.add(Store.obj("id", String.valueOf(num(m, "meeting_id")), "thing_id", other, "type", "meeting",
                            "title", str(p, "name"), "picture_url", str(p, "picture_url"),
                            "meeting_status", from.equals("meetings_pending") ? (mine ? "pending_them" : "pending_me") : "accepted",
                            "requestor_id", String.valueOf(num(m, "requestor_id")), "recipient_id", String.valueOf(num(m, "recipient_id")),
                            "date_start", Store.lng(m, "date_start"), "date_end", Store.lng(m, "date_end"),
                            "timezone", str(c, "timezone"), "content_type", "meeting"));
                }
                break;
            }
            case "sessions_mine":
                for (JsonObject x : r.st.sessions) {
                    if (num(x, "container_id") != cid || !contains(ints(x, "attendee_ids"), meId)) continue;
                    // thing_id is set so that the feed's row click does not read the session id as a number
                    items.add(Store.obj("id", str(x, "session_id"), "thing_id", meId, "name", str(x, "name"), "type", "session",
                            "content_type", "session", "date_start", Store.lng(x, "date_start"), "date_end", Store.lng(x, "date_end"),
                            "timezone", str(x, "timezone"), "color", str(x, "color")));
                }
                break;
            default:
                throw new ApiError(500, "Unknown feed source " + from);
        }
        return items;
    }

    private static Object tutorial(Req r) {
        String lang = r.q("lang") == null ? "en" : r.q("lang").substring(0, 2);
        JsonArray cards = new JsonArray();
        for (JsonObject card : r.st.list("tutorial_cards")) {
            JsonArray tr = new JsonArray();
            for (JsonElement t : card.getAsJsonArray("translations")) {
                if (str(t.getAsJsonObject(), "location_code").startsWith(lang)) tr.add(t);
            }
            if (tr.size() > 0) card.add("translations", tr);
            cards.add(card);
        }
        return cards;
    }

    // ---------------------------------------------------------------- matching

    private static JsonArray users(Req r, List<JsonObject> people) {
        JsonArray l = new JsonArray();
        int cid = r.params.containsKey("cid") ? r.pi("cid") : 0;
        for (JsonObject p : people) l.add(r.st.user(p, r.meId(), cid));
        return l;
    }

    static boolean isAttendee(JsonObject p) { return num(p, "type_id") == 1; }

    /** The swipe stack: attendees of the event the person has not answered and is not connected to;
     *  those who said yes to the person first. */
    static List<JsonObject> stack(Store st, JsonObject me, int cid) {
        int meId = num(me, "id");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : st.members(cid)) {
            int id = num(p, "id");
            if (id != meId && isAttendee(p) && !st.answers.containsKey(key(cid, meId, id)) && !st.connected(meId, id)) l.add(p);
        }
        l.sort(Comparator.comparing(p -> !"yes".equals(st.answers.get(key(cid, num(p, "id"), meId)))));
        return l;
    }

    private static Object answer(Req r) {
        int cid = r.pi("cid"), me = r.meId(), to = r.pi("tid");
        String answer = r.p("answer");
        if (!answer.equals("yes") && !answer.equals("no")) throw new ApiError(400, "Answer is yes or no");
        r.st.container(cid);
        r.st.person(to);
        r.st.answers.put(key(cid, me, to), answer);
        boolean match = answer.equals("yes") && "yes".equals(r.st.answers.get(key(cid, to, me)));
        if (match && !r.st.connected(me, to)) {
            r.st.connect(me, to, cid);
            People.notify(r.st, to, cid, "view_profile", str(r.st.person(me), "name") + " is now connected with you", Map.of("thing_id", String.valueOf(me)));
        }
        return Store.obj("answer", answer, "is_match", match);
    }

    private static Object undoAnswer(Req r) {
        int cid = r.pi("cid"), me = r.thing("me"), to = r.pi("tid");
        if (me != r.meId()) throw new ApiError(409, "Not your answer");
        if (!r.p("answer").equals(r.st.answers.get(key(cid, me, to)))) throw new ApiError(404, "No such answer");
        r.st.answers.remove(key(cid, me, to));
        if (r.p("answer").equals("yes")) r.st.connections.remove(Store.pair(me, to));
        return Store.obj("message", "Answer undone");
    }

    static String status(Store st, int cid, int me, int other) {
        if (st.connected(me, other)) return "has_connection";
        String a = st.answers.get(key(cid, me, other));
        return a == null ? "has_match_none" : a.equals("yes") ? "has_match_yes" : "has_match_no";
    }

    /** The people in one relation to the caller in the event: interested, interested_in_you, skipped, scanned, scanned_you. */
    private static List<JsonObject> interestList(Req r, String type) {
        int cid = r.pi("cid"), me = r.meId();
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : r.st.people.values()) {
            int id = num(p, "id");
            if (id == me) continue;
            String mine = r.st.answers.get(key(cid, me, id)), theirs = r.st.answers.get(key(cid, id, me));
            boolean in;
            switch (type) {
                case "interested": in = "yes".equals(mine) && !r.st.connected(me, id); break;
                case "interested_in_you": in = "yes".equals(theirs) && mine == null && !r.st.connected(me, id); break;
                case "skipped": in = "no".equals(mine); break;
                case "scanned": in = scanned(r.st, cid, me, id); break;
                case "scanned_you": in = scanned(r.st, cid, id, me); break;
                default: throw new ApiError(404, "No such list: " + type);
            }
            if (in) l.add(p);
        }
        return l;
    }

    private static boolean scanned(Store st, int cid, int by, int whom) {
        for (JsonObject s : st.scans) if (num(s, "container_id") == cid && num(s, "by") == by && num(s, "thing_id") == whom) return true;
        return false;
    }

    private static List<JsonObject> search(List<JsonObject> l, String text) {
        if (text == null || text.isEmpty()) return l;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject p : l) {
            if (matches(str(p, "name"), text) || matches(str(p, "headline"), text) || matches(str(p, "company_name"), text)) out.add(p);
        }
        return out;
    }

    // ---------------------------------------------------------------- profiles

    private static Object profile(Req r) {
        int cid = r.pi("cid"), me = r.meId();
        JsonObject p = r.st.person(r.thing("tid"));
        JsonObject u = r.st.user(p, me, cid);
        JsonArray sessions = Agenda.speakerSessions(r.st, num(p, "id"), me);
        if (sessions.size() > 0) u.add("sessions", Store.obj("sessions", sessions));
        u.add("connectionWithUser", Store.obj("status", status(r.st, cid, me, num(p, "id"))));
        return u;
    }

    /** Email and phone number as the person's sharing level allows: public, connections only, or none. */
    private static Object contactDetails(Req r) {
        int me = r.meId();
        JsonObject p = r.st.person(r.thing("tid"));
        int id = num(p, "id");
        String sharing = str(p, "contact_sharing") == null ? "private" : str(p, "contact_sharing");
        boolean connected = r.st.connected(me, id);
        boolean shown = id == me || sharing.equals("public") || (sharing.equals("connection") && connected);
        JsonObject o = Store.obj("thing_id", id, "contact_sharing", sharing, "is_connection", connected ? 1 : 0);
        if (shown) {
            o.addProperty("email", str(p, "email"));
            o.addProperty("phone_number", str(p, "phone_number"));
        }
        return o;
    }

    // ---------------------------------------------------------------- lists and search

    /** Things of the event for a list URL: ?type_id=, search, only promoted ones for the promoted twin. */
    private static List<JsonObject> listed(Req r, boolean promoted) {
        int cid = r.pi("cid");
        String type = r.q("type_id");
        String level = r.q("promotion_level");
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject p : r.st.members(cid)) {
            if (type == null ? !isAttendee(p) : !List.of(type.split(",")).contains(String.valueOf(num(p, "type_id")))) continue;
            if (promoted && (num(p, "promoted") != 1 || (level != null && !level.equals(str(p, "promotion_level"))))) continue;
            l.add(p);
        }
        l = search(l, r.q("search"));
        l.sort(Comparator.comparing(p -> str(p, "name")));
        return l;
    }

    /** container/{cid}/search: search text, filters "key:v1|v2" (repeated), facets, sort key, paging. */
    private static Object searchEvent(Req r) {
        int cid = r.pi("cid");
        List<JsonObject> l = new ArrayList<>();
        String type = r.q("type_id");
        for (JsonObject p : search(r.st.members(cid), r.q("search"))) {
            if (type != null && !List.of(type.split(",")).contains(String.valueOf(num(p, "type_id")))) continue;
            if (accepts(p, r.qs("filters"), false) && accepts(p, r.qs("facets"), true)) l.add(p);
        }
        String sort = r.q("sort");
        Comparator<JsonObject> byName = Comparator.comparing(p -> String.valueOf(str(p, "name")).toLowerCase());
        l.sort(sort == null ? byName : Comparator.comparing((JsonObject p) -> str(p, sort) == null ? "" : str(p, sort).toLowerCase()).thenComparing(byName));
        return users(r, Store.page(l, r.page(), pageSize(r.st)));
    }

    /** Whether a thing has, for every "key:v1|v2", one of the values (facets are looked up in its "facets" map). */
    private static boolean accepts(JsonObject p, List<String> conditions, boolean facet) {
        for (String c : conditions) {
            int colon = c.indexOf(':');
            if (colon < 0) continue;
            String k = c.substring(0, colon);
            JsonObject holder = facet ? (p.has("facets") ? p.getAsJsonObject("facets") : new JsonObject()) : p;
            JsonElement v = holder.get(k);
            boolean found = false;
            for (String want : c.substring(colon + 1).split("\\|")) {
                if (v == null) break;
                if (v.isJsonArray()) { for (JsonElement e : v.getAsJsonArray()) found |= e.getAsString().equalsIgnoreCase(want); }
                else found |= v.getAsString().equalsIgnoreCase(want);
            }
            if (!found) return false;
        }
        return true;
    }

    /** Filter or facet definitions of the event, with the count of things for each value. */
    private static Object valuesOf(Req r, String which) {
        int cid = r.pi("cid");
        List<String> types = r.q("type_id") == null ? null : List.of(r.q("type_id").split(","));
        JsonArray out = new JsonArray();
        for (JsonObject f : r.st.list(which)) {
            if (num(f, "container_id") != cid) continue;
            f.remove("container_id");
            String k = which.equals("filters") ? str(f, "search_filter_key") : str(f, "facet");
            for (JsonElement value : f.getAsJsonArray("values")) {
                JsonObject v = value.getAsJsonObject();
                int n = 0;
                for (JsonObject p : r.st.members(cid)) {
                    if ((types == null || types.contains(String.valueOf(num(p, "type_id")))) && accepts(p, List.of(k + ":" + str(v, "value")), which.equals("facets"))) n++;
                }
                v.addProperty("count", n);
            }
            out.add(f);
        }
        return out;
    }

    private static Object adClick(Req r) {
        long ad = Long.parseLong(r.p("adId"));
        boolean known = false;
        for (JsonObject a : r.st.readOnly("ads")) known |= Store.lng(a, "id") == ad && num(a, "container_id") == r.pi("cid");
        if (!known) throw new ApiError(404, "No such ad");
        r.st.adClicks.add(Store.obj("ad_id", ad, "thing_id", r.thing("tid"), "content_type", r.p("contentType"), "source", r.q("source")));
        return Store.obj("message", "Click logged");
    }

    // ---------------------------------------------------------------- badge scans

    static String scanId(JsonObject p) { return str(p, "scan_id") != null ? str(p, "scan_id") : "S-" + num(p, "id"); }

    /** A scanned badge id or scan id: records the scan, connects the two people, answers with the person
     *  (an empty list for a code nobody has). */
    private static Object scan(Req r) {
        int cid = r.pi("cid"), me = r.thing("tid");
        if (me != r.meId()) throw new ApiError(409, "Scans are made by the caller");
        String code = str(r.json(), "scan_id");
        JsonArray l = new JsonArray();
        for (JsonObject p : r.st.people.values()) {
            int id = num(p, "id");
            if (code == null || id == me || !(code.trim().equalsIgnoreCase(scanId(p)) || code.trim().equalsIgnoreCase(str(p, "badge_id")))) continue;
            if (!scanned(r.st, cid, me, id)) r.st.scans.add(Store.obj("container_id", cid, "by", me, "thing_id", id, "date_created", Store.now()));
            if (!r.st.connected(me, id)) r.st.connect(me, id, cid);
            l.add(Store.obj("scan_id", code.trim(), "name", str(p, "name"), "thing_id", id));
        }
        return l;
    }
}
