package at.intros.api;

/**
 * App-specific values the REST client sends with its calls, and the hooks it calls back on
 * connectivity changes and on 401/403 answers. A Java interface, so that Kotlin reads the getters
 * as properties (restDataProvider.appAuthorization) while implementations override the functions.
 */
public interface RestDataProvider {

    String getGripVersion();

    String getLanguage();

    String getAppAuthorization();

    /**
     * Called on every 403, with or without an access token.
     */
    void onForbiddenResponse();

    /**
     * showMessage is true when the call was stopped before going out, and false when it failed on
     * the way.
     */
    void onNetworkNotAvailable(boolean showMessage);

    void onObsoleteToken();

    void onNetworkAvailable();
}
