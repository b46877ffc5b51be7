// Local replacement of the app's backend server, for runs and tests: events (containers).
package localbackend;

import com.google.gson.JsonObject;

final class Events {
    private Events() {}

    static void register(BackendServer s) {
    }

    /** Makes the person a member of the event and makes it the current one. */
    static void join(JsonObject p, int cid) {
        if (!Store.contains(Store.ints(p, "containers"), cid)) Store.ints(p, "containers").add(cid);
        p.addProperty("current_container_id", cid);
    }
}
