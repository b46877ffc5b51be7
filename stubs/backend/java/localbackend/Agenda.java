// Local replacement of the app's backend server, for runs and tests: the event program (sessions), meetings
// (free slots, requests, status, rescheduling, virtual rooms, ratings) and the personal schedule.
package localbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import localbackend.BackendServer.ApiError;
import localbackend.BackendServer.Req;

import static localbackend.Store.contains;
import static localbackend.Store.ints;
import static localbackend.Store.lng;
import static localbackend.Store.num;
import static localbackend.Store.str;

final class Agenda {
    private Agenda() {}

    static void register(BackendServer s) {
        s.get("session/container/{cid}", r -> {
            JsonArray l = new JsonArray();
            for (JsonObject x : sessionsOf(r.st, r.pi("cid"))) l.add(sessionView(r.st, x, r.meId()));
            return l;
        });
        s.get("session/{sid}", r -> sessionView(r.st, session(r), r.meId()));
        s.put("session/{sid}/attendee/attendee/{tid}", Agenda::attend);
        s.delete("session/{sid}/attendee/attendee/{tid}", r -> {
            JsonArray a = ints(session(r), "attendee_ids");
            Store.removeAll(a, r.thing("tid"));
            return Store.obj("message", "Removed from your schedule");
        });
        s.post("session/{sid}/recommendation/skip", r -> {
            ints(session(r), "skipped_by").add(r.meId());
            return Store.obj("message", "Recommendation hidden");
        });
        s.get("session/{sid}/sponsor", r -> {
            JsonArray l = new JsonArray();
            for (JsonElement sp : session(r).getAsJsonArray("sponsors")) {
                JsonObject p = r.st.people.get(num(sp.getAsJsonObject(), "thing_id"));
                l.add(p != null ? r.st.user(p, r.meId(), 0) : sp);
            }
            return l;
        });
        s.post("session/{sid}/thing/{tid}/feedback", r -> rate(r, "session", str(session(r), "session_id")));

        s.get("schedule/thing/user_id", Agenda::schedule);
        s.get("meeting/thing/user_id", r -> {
            JsonArray l = new JsonArray();
            int me = r.meId();
            String other = r.q("search");
            for (JsonObject m : meetingsOf(r.st, me, 0)) {
                if (other == null || other.isEmpty() || String.valueOf(otherParty(m, me)).equals(other)) l.add(meetingView(r.st, m, me));
            }
            return l;
        });
        s.get("meeting/dates/thing/user_id/to_thing/{tid}", Agenda::dates);
        s.get("meeting/check/thing/user_id/to_thing/{tid}", Agenda::check);
        s.get("container/{cid}/thing/{tid}/meeting/pending_limit", r -> {
            int limit = num(r.st.settings, "pending_meeting_limit");
            if (limit == 0) return Store.obj("pending_meetings_left", "unlimited", "pending_meetings_limit", "unlimited");
            int left = Math.max(0, limit - pendingRequests(r.st, r.thing("tid"), r.pi("cid")));
            return Store.obj("pending_meetings_left", String.valueOf(left), "pending_meetings_limit", String.valueOf(limit));
        });
        s.post("meeting", Agenda::request);
        s.patch("meeting/{mid}", Agenda::reschedule);
        s.patch("meeting/{mid}/thing/{tid}/status", Agenda::setStatus);
        s.post("meeting/{mid}/virtual", r -> {
            JsonObject m = meeting(r);
            m.addProperty("virtual_meeting_id", "room-" + num(m, "meeting_id"));
            m.addProperty("virtual_meeting_url", r.st.base + "pages/video-room.html?room=" + num(m, "meeting_id"));
            return Store.obj("virtual_meeting_id", str(m, "virtual_meeting_id"), "virtual_meeting_url", str(m, "virtual_meeting_url"));
        });
        s.post("meeting/{mid}/thing/{tid}/feedback", r -> rate(r, "meeting", String.valueOf(num(meeting(r), "meeting_id"))));
        s.get("extended_feedback/meeting/container/{cid}", r -> {
            JsonArray l = new JsonArray();
            for (JsonObject f : r.st.list("extended_feedback")) if (num(f, "container_id") == r.pi("cid")) l.add(f);
            return l;
        });
    }

    // ---------------------------------------------------------------- sessions

    static List<JsonObject> sessionsOf(Store st, int cid) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject x : st.sessions) if (num(x, "container_id") == cid) l.add(x);
        l.sort(Comparator.comparingLong(x -> lng(x, "date_start")));
        return l;
    }

    private static JsonObject session(Req r) {
        for (JsonObject x : r.st.sessions) if (r.p("sid").equals(str(x, "session_id"))) return x;
        throw new ApiError(404, "Session not found");
    }

    /** The last rating the person gave the meeting or session, or null. */
    private static JsonObject feedback(Store st, String kind, String id, int thing) {
        JsonObject last = null;
        for (JsonObject f : st.feedback) {
            if (kind.equals(str(f, "kind")) && id.equals(str(f, "id")) && num(f, "thing_id") == thing) last = f;
        }
        return last;
    }

    private static Integer rating(Store st, String kind, String id, int thing) {
        JsonObject last = feedback(st, kind, id, thing);
        return last == null ? null : num(last, "rating");
    }

    /** The session as the app's EventProgramItem reads it, for one viewer. */
    static JsonObject sessionView(Store st, JsonObject x, int me) {
        JsonObject v = x.deepCopy();
        v.remove("attendee_ids");
        v.remove("speaker_ids");
        v.remove("skipped_by");
        JsonArray speakers = new JsonArray();
        for (JsonElement id : ints(x, "speaker_ids")) if (st.people.containsKey(id.getAsInt())) speakers.add(st.user(st.people.get(id.getAsInt()), me, 0));
        v.add("speakers", speakers);
        v.addProperty("is_attending", contains(ints(x, "attendee_ids"), me) ? 1 : 0);
        v.addProperty("participants_current", ints(x, "attendee_ids").size());
        if (contains(ints(x, "skipped_by"), me)) v.addProperty("is_recommended", 0);
        Integer rating = rating(st, "session", str(x, "session_id"), me);
        v.addProperty("feedback", rating == null ? -1 : rating);
        return v;
    }

    /** The sessions a person speaks at. */
    static JsonArray speakerSessions(Store st, int speaker, int me) {
        JsonArray l = new JsonArray();
        for (JsonObject x : st.sessions) if (contains(ints(x, "speaker_ids"), speaker)) l.add(sessionView(st, x, me));
        return l;
    }

    /** Books a session: a full session or the event's per-person session limit gives 409. */
    private static Object attend(Req r) {
        JsonObject x = session(r);
        int me = r.thing("tid");
        JsonArray a = ints(x, "attendee_ids");
        if (contains(a, me)) return Store.obj("message", "Already in your schedule");
        if (num(x, "max_participants") > 0 && a.size() >= num(x, "max_participants")) throw new ApiError(409, "This session is full");
        int booked = 0;
        for (JsonObject other : sessionsOf(r.st, num(x, "container_id"))) if (contains(ints(other, "attendee_ids"), me)) booked++;
        if (booked >= num(r.st.settings, "session_limit")) throw new ApiError(409, "Session limit reached");
        a.add(me);
        return Store.obj("message", "Added to your schedule");
    }

    private static Object rate(Req r, String kind, String id) {
        JsonObject b = r.json();
        if (!b.has("rating")) throw new ApiError(400, "Missing rating");
        r.st.feedback.add(Store.obj("kind", kind, "id", id, "thing_id", r.thing("tid"), "rating", num(b, "rating"),
                "extended_feedback_ids", b.has("extended_feedback_ids") ? b.get("extended_feedback_ids") : new JsonArray()));
        return Store.obj("message", "Thank you for your feedback");
    }

    // ---------------------------------------------------------------- meetings

    static int otherParty(JsonObject m, int me) { return num(m, "requestor_id") == me ? num(m, "recipient_id") : num(m, "requestor_id"); }

    /** The person's meetings (in one event, or in all when cid is 0), earliest first. */
    static List<JsonObject> meetingsOf(Store st, int me, int cid) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject m : st.meetings) {
            if ((num(m, "requestor_id") == me || num(m, "recipient_id") == me) && (cid == 0 || num(m, "container_id") == cid)) l.add(m);
        }
        l.sort(Comparator.comparingLong(m -> lng(m, "date_start")));
        return l;
    }

    private static JsonObject meeting(Req r) {
        for (JsonObject m : r.st.meetings) if (String.valueOf(num(m, "meeting_id")).equals(r.p("mid"))) return m;
        throw new ApiError(404, "Meeting not found");
    }

    private static JsonObject location(Store st, int id) {
        for (JsonObject l : st.readOnly("locations")) if (num(l, "location_id") == id) return l;
        return null;
    }

    private static JsonObject slot(Store st, int id) {
        for (JsonObject s : st.readOnly("slots")) if (num(s, "slot_id") == id) return s;
        throw new ApiError(404, "Slot not found");
    }

    /** The meeting as the app's Meeting model reads it, for one viewer. */
    static JsonObject meetingView(Store st, JsonObject m, int me) {
        JsonObject v = m.deepCopy();
        JsonObject c = st.containers.get(num(m, "container_id"));
        v.addProperty("event_name", str(c, "name"));
        v.addProperty("timezone", str(c, "timezone"));
        v.addProperty("date_format", str(c, "date_format"));
        v.addProperty("time_format", str(c, "time_format"));
        v.addProperty("type", "regular");
        v.addProperty("date_start_timestamp", lng(m, "date_start"));
        v.addProperty("date_end_timestamp", lng(m, "date_end"));
        JsonObject loc = location(st, num(m, "location_id"));
        if (loc != null) v.addProperty("location", str(loc, "location_name"));
        JsonArray attendees = new JsonArray();
        for (String role : new String[]{"requestor", "recipient", "organizer"}) {
            JsonObject p = st.people.get(num(m, role + "_id"));
            if (p == null) continue;
            v.addProperty(role, str(p, "name"));
            v.addProperty(role + "_image", str(p, "picture_url"));
            v.addProperty(role + "_company_name", str(p, "company_name"));
            v.addProperty(role + "_headline", str(p, "headline"));
            v.addProperty(role + "_job_title", str(p, "job_title"));
            v.addProperty(role + "_location", str(p, "location"));
            if (role.equals("organizer")) continue;
            JsonObject given = feedback(st, "meeting", String.valueOf(num(m, "meeting_id")), num(p, "id"));
            JsonArray chosen = given == null ? new JsonArray() : given.getAsJsonArray("extended_feedback_ids"), labels = new JsonArray();
            for (JsonElement id : chosen) {
                for (JsonObject item : st.readOnly("extended_feedback")) if (num(item, "extended_feedback_id") == id.getAsInt()) labels.add(str(item, "label"));
            }
            attendees.add(Store.obj("thing_id", String.valueOf(num(p, "id")), "name", str(p, "name"), "picture_url", str(p, "picture_url"),
                    "company_name", str(p, "company_name"), "headline", str(p, "headline"), "job_title", str(p, "job_title"),
                    "type_id", num(p, "type_id"), "status", role.equals("requestor") ? "accepted" : str(m, "status"),
                    "feedback", given == null ? null : num(given, "rating"), "extended_feedback_id", chosen,
                    "extended_feedback", labels, "seen", true));
        }
        v.add("attendees", attendees);
        return v;
    }

    private static int pendingRequests(Store st, int me, int cid) {
        int n = 0;
        for (JsonObject m : meetingsOf(st, me, cid)) if (num(m, "requestor_id") == me && "pending".equals(str(m, "status"))) n++;
        return n;
    }

    /** Whether the person's pending requests in the event reached the pending_meeting_limit setting (0: no limit). */
    private static boolean pendingLimitHit(Store st, int me, int cid) {
        int limit = num(st.settings, "pending_meeting_limit");
        return limit > 0 && pendingRequests(st, me, cid) >= limit;
    }

    /** Whether someone has an accepted meeting in the slot (a meeting being rescheduled does not count). */
    private static boolean busy(Store st, int person, JsonObject slot, List<String> except) {
        for (JsonObject m : meetingsOf(st, person, 0)) {
            if (!"accepted".equals(str(m, "status")) || except.contains(String.valueOf(num(m, "meeting_id")))) continue;
            if (lng(m, "date_start") < lng(slot, "date_end") && lng(slot, "date_start") < lng(m, "date_end")) return true;
        }
        return false;
    }

    private static boolean locationTaken(Store st, JsonObject slot, int location, List<String> except) {
        for (JsonObject m : st.meetings) {
            if (num(m, "slot_id") == num(slot, "slot_id") && num(m, "location_id") == location && !"declined".equals(str(m, "status"))
                    && !except.contains(String.valueOf(num(m, "meeting_id")))) return true;
        }
        return false;
    }

    private static List<String> ids(String commaSeparated) {
        List<String> l = new ArrayList<>();
        if (commaSeparated != null) for (String s : commaSeparated.split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
        return l;
    }

    /** Events both people are in (narrowed to allowed_containers when given). */
    private static List<Integer> sharedEvents(Req r, JsonObject me, JsonObject other) {
        List<String> allowed = ids(r.q("allowed_containers"));
        List<Integer> l = new ArrayList<>();
        for (JsonElement cid : ints(me, "containers")) {
            if (r.st.isMember(other, cid.getAsInt()) && (allowed.isEmpty() || allowed.contains(cid.getAsString()))) l.add(cid.getAsInt());
        }
        return l;
    }

    /** Free dates, times and locations with a person: the event's future slots where neither has an
     *  accepted meeting, with the locations still free then. */
    private static Object dates(Req r) {
        JsonObject me = r.me(), other = r.st.person(r.pi("tid"));
        List<String> except = ids(r.q("meeting_ids"));
        Map<String, JsonObject> days = new LinkedHashMap<>();
        List<JsonObject> slots = r.st.readOnly("slots");
        slots.sort(Comparator.comparingLong(x -> lng(x, "date_start")));
        for (int cid : sharedEvents(r, me, other)) {
            JsonObject c = r.st.container(cid);
            ZoneId zone = ZoneId.of(r.q("tz") != null && !r.q("tz").isEmpty() ? r.q("tz") : str(c, "timezone"));
            for (JsonObject slot : slots) {
                if (num(slot, "container_id") != cid || lng(slot, "date_start") < Store.now()) continue;
                if (busy(r.st, num(me, "id"), slot, except) || busy(r.st, num(other, "id"), slot, except)) continue;
                JsonArray locations = new JsonArray();
                for (JsonObject loc : r.st.readOnly("locations")) {
                    if (num(loc, "container_id") == cid && !locationTaken(r.st, slot, num(loc, "location_id"), except)) {
                        locations.add(Store.obj("location_name", str(loc, "location_name"), "location_id", num(loc, "location_id"),
                                "slot_id", num(slot, "slot_id"), "container_id", cid));
                    }
                }
                if (locations.size() == 0) continue;
                ZonedDateTime start = Instant.ofEpochSecond(lng(slot, "date_start")).atZone(zone);
                ZonedDateTime end = Instant.ofEpochSecond(lng(slot, "date_end")).atZone(zone);
                String date = start.toLocalDate().toString();
                JsonObject day = days.computeIfAbsent(date, d -> Store.obj("date", d,
                        "date_long", start.toLocalDate().atStartOfDay(zone).toEpochSecond(), "timeslots", new JsonArray()));
                DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
                day.getAsJsonArray("timeslots").add(Store.obj("time_start", start.format(hm), "time_end", end.format(hm),
                        "timezone", zone.getId(), "locations", locations));
            }
        }
        JsonArray l = new JsonArray();
        days.values().forEach(l::add);
        return l;
    }

    private static Object check(Req r) {
        JsonObject me = r.me(), other = r.st.person(r.pi("tid"));
        boolean available = num(other, "can_meet") == 1 && num(other, "id") != num(me, "id") && !sharedEvents(r, me, other).isEmpty();
        return Store.obj("meeting_available", available, "pending_limit_hit", pendingLimitHit(r.st, num(me, "id"), r.st.currentContainer(me)));
    }

    /** Puts the meeting into the slot and location of the body (409 when the slot is no longer free). */
    private static void place(Req r, JsonObject m, JsonObject body, List<String> except) {
        JsonObject slot = slot(r.st, num(body, "slot_id"));
        int location = num(body, "location_id");
        if (location(r.st, location) == null) throw new ApiError(404, "Location not found");
        if (locationTaken(r.st, slot, location, except) || busy(r.st, num(m, "requestor_id"), slot, except)
                || busy(r.st, num(m, "recipient_id"), slot, except)) throw new ApiError(409, "This time is no longer free");
        m.addProperty("slot_id", num(slot, "slot_id"));
        m.addProperty("location_id", location);
        m.addProperty("date_start", lng(slot, "date_start"));
        m.addProperty("date_end", lng(slot, "date_end"));
        if (str(body, "message") != null) m.addProperty("message", str(body, "message"));
        m.addProperty("last_modified_date", Store.now());
    }

    private static Object request(Req r) {
        JsonObject b = r.json();
        int me = r.meId();
        int cid = num(b, "container_id");
        r.st.container(cid);
        int other = 0;
        for (JsonElement id : b.has("attendee_ids") ? b.getAsJsonArray("attendee_ids") : new JsonArray()) if (id.getAsInt() != me) other = id.getAsInt();
        r.st.person(other);
        if (pendingLimitHit(r.st, me, cid)) throw new ApiError(400, "Pending meetings limit reached");
        int id = r.st.newId();
        JsonObject m = Store.obj("meeting_id", id, "container_id", cid, "requestor_id", me, "recipient_id", other,
                "organizer_id", me, "status", "pending", "date_created", Store.now());
        place(r, m, b, List.of());
        r.st.meetings.add(m);
        People.notify(r.st, other, cid, "view_meeting", str(r.st.person(me), "name") + " asked you for a meeting",
                Map.of("meeting_id", String.valueOf(id), "meeting_thing_id", String.valueOf(me)));
        return Store.obj("meeting_id", id);
    }

    /** Moves a meeting to another slot; the other party then has to accept it again. */
    private static Object reschedule(Req r) {
        JsonObject m = meeting(r);
        int me = r.meId();
        if (num(m, "requestor_id") != me && num(m, "recipient_id") != me) throw new ApiError(404, "Meeting not found");
        place(r, m, r.json(), List.of(String.valueOf(num(m, "meeting_id"))));
        int other = otherParty(m, me);
        m.addProperty("requestor_id", me);
        m.addProperty("recipient_id", other);
        m.addProperty("status", "pending");
        People.notify(r.st, other, num(m, "container_id"), "view_meeting", str(r.st.person(me), "name") + " moved your meeting",
                Map.of("meeting_id", String.valueOf(num(m, "meeting_id")), "meeting_thing_id", String.valueOf(me)));
        return Store.obj("message", "Meeting moved");
    }

    /** Accepts or declines (the requestor's decline cancels) a meeting. */
    private static Object setStatus(Req r) {
        JsonObject m = meeting(r);
        int me = r.thing("tid");
        if (me != r.meId() || (num(m, "requestor_id") != me && num(m, "recipient_id") != me)) throw new ApiError(404, "Meeting not found");
        String status = str(r.json(), "status");
        if (!"accepted".equals(status) && !"declined".equals(status)) throw new ApiError(400, "Status is accepted or declined");
        if (status.equals("accepted") && num(m, "recipient_id") != me) throw new ApiError(409, "Only the invited person can accept");
        m.addProperty("status", status);
        m.addProperty("last_modified_date", Store.now());
        People.notify(r.st, otherParty(m, me), num(m, "container_id"), "view_meeting", str(r.st.person(me), "name") + " " + status + " your meeting",
                Map.of("meeting_id", String.valueOf(num(m, "meeting_id")), "meeting_thing_id", String.valueOf(me)));
        return Store.obj("message", "Meeting " + status);
    }

    // ---------------------------------------------------------------- schedule

    /** My meetings, booked sessions, sessions recommended to me (not skipped) and meetings arranged outside the
     *  app (seed "external_meetings", type team_meeting) of the event, as the app's ScheduleItem reads them,
     *  earliest first. */
    private static Object schedule(Req r) {
        int me = r.meId();
        int cid = Integer.parseInt(r.q("container_id"));
        JsonObject c = r.st.container(cid);
        List<JsonObject> items = new ArrayList<>();
        for (JsonObject m : meetingsOf(r.st, me, cid)) {
            JsonObject v = meetingView(r.st, m, me);
            JsonObject other = r.st.people.get(otherParty(m, me));
            v.addProperty("id", String.valueOf(num(m, "meeting_id")));
            v.addProperty("type", "meeting");
            v.addProperty("meeting_type", "regular");
            v.addProperty("is_requestor", num(m, "requestor_id") == me ? 1 : 0);
            v.addProperty("is_organizer", num(m, "organizer_id") == me ? 1 : 0);
            v.addProperty("title", other == null ? "" : str(other, "name"));
            v.addProperty("title_company_name", other == null ? "" : str(other, "company_name"));
            v.addProperty("picture_url", other == null ? "" : str(other, "picture_url"));
            items.add(v);
        }
        for (JsonObject x : sessionsOf(r.st, cid)) {
            boolean recommended = num(c, "session_recommendations_active") == 1 && num(x, "is_recommended") == 1
                    && !contains(ints(x, "skipped_by"), me);
            if (!contains(ints(x, "attendee_ids"), me) && !recommended) continue;
            JsonObject v = sessionView(r.st, x, me);
            JsonArray speakers = new JsonArray();
            for (JsonElement sp : v.getAsJsonArray("speakers")) {
                JsonObject p = sp.getAsJsonObject();
                speakers.add(Store.obj("id", num(p, "id"), "name", str(p, "name"), "company_name", str(p, "company_name"),
                        "headline", str(p, "headline"), "picture_url", str(p, "picture_url")));
            }
            v.add("speakers", speakers);
            v.remove("tags");
            v.addProperty("id", str(x, "session_id"));
            v.addProperty("type", "session");
            v.addProperty("title", str(x, "name"));
            v.addProperty("location", str(x, "session_location"));
            v.addProperty("status", "accepted");
            v.addProperty("date_format", str(c, "date_format"));
            v.addProperty("time_format", str(c, "time_format"));
            v.addProperty("date_start_timestamp", lng(x, "date_start"));
            v.addProperty("date_end_timestamp", lng(x, "date_end"));
            items.add(v);
        }
        for (JsonObject x : r.st.list("external_meetings")) {
            if (num(x, "container_id") != cid || !contains(ints(x, "thing_ids"), me)) continue;
            x.remove("thing_ids");
            x.addProperty("type", "team_meeting");
            x.addProperty("status", "accepted");
            x.addProperty("timezone", str(c, "timezone"));
            x.addProperty("date_format", str(c, "date_format"));
            x.addProperty("time_format", str(c, "time_format"));
            x.addProperty("date_start_timestamp", lng(x, "date_start"));
            x.addProperty("date_end_timestamp", lng(x, "date_end"));
            items.add(x);
        }
        items.sort(Comparator.comparingLong(x -> lng(x, "date_start")));
        JsonArray l = new JsonArray();
        items.forEach(l::add);
        return l;
    }
}
