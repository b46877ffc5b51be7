// Local replacement of the app's backend server, for runs and tests.
package localbackend;

final class People {
    private People() {}

    static void register(BackendServer s) {
    }
}
