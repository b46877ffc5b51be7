package at.intros.api;

/**
 * The login state the REST client reads; the access token is sent with every call while it is set.
 * Kept as a Java interface so implementations can override the accessors as functions.
 */
public interface Session {

    boolean isLoggedIn();

    /**
     * A null or empty token sends no X-Authorization header.
     */
    String getAccessToken();

    void setLoggedIn(boolean value);

    void setAccessToken(String value);
}
