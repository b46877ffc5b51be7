// Local replacement of the app's backend server, for runs and tests.
package localbackend;

final class Agenda {
    private Agenda() {}

    static void register(BackendServer s) {
    }
}
