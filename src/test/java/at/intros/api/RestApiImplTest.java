/*
 * Tests RestApiImpl against the shared local backend, which is reset before each test, and against
 * a throwaway HttpServer that gives one fixed answer. Each call reports into a Result, whose await
 * drives the Robolectric main looper until a callback fires or ten seconds pass. The session and
 * data provider are test doubles kept for the whole test. A token set on the session therefore
 * goes with later calls, and obsolete-token signals are counted across calls.
 */
package at.intros.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import at.intros.api.commons.NetworkUtils;
import at.intros.api.exception.NoInternetException;
import at.intros.api.models.UserLogged;
import at.intros.api.models.newlogin.BodyResponseNewLogin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import localbackend.BackendServer;

import okhttp3.logging.HttpLoggingInterceptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The REST client (RestApiImpl with its interceptors and callbacks) against the backend
 * replacement: how refusals, answers and network errors reach the callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RestApiImplTest {

    private final TestSession session = new TestSession();
    private final TestDataProvider provider = new TestDataProvider();
    private RestApi api;

    @Before
    public void setUp() {
        BackendServer backend = BackendServer.shared();
        backend.reset();
        api = client(backend.baseUrl());
    }

    private RestApiImpl client(String baseUrl) {
        Context context = RuntimeEnvironment.getApplication();
        // The lambda asks NetworkUtils each time it is invoked rather than fixing a value here, so
        // a test can turn the network off after setUp has built the client.
        return new RestApiImpl(baseUrl, session, provider, () -> NetworkUtils.isNetworkAvailable(context), false,
                HttpLoggingInterceptor.Logger.DEFAULT);
    }

    @Test
    public void refusalsReachOnErrorWithCodeAndMessage_only401WithTokenMeansObsoleteToken() {
        Result<BodyResponseNewLogin> wrongPassword = new Result<>();
        api.login("anna@example.com", "wrong", wrongPassword);
        wrongPassword.await();
        assertEquals(401, wrongPassword.code);
        assertEquals("Wrong password", wrongPassword.message);
        // A 401 for a call made without a token must not count as an obsolete token.
        assertEquals(0, provider.obsoleteTokens);

        // With a token present, the 401 on getMe is counted once through onObsoleteToken.
        session.token = "expired-token";
        Result<UserLogged> me = new Result<>();
        api.getMe(me);
        me.await();
        assertEquals(401, me.code);
        assertEquals(1, provider.obsoleteTokens);
    }

    @Test
    public void successFalseIn2xxAnswerReachesOnError200() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress for the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"success\":false}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // Status 200 with success false in the body must still reach onError, with code 200.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Result<UserLogged> me = new Result<>();
            client("http://127.0.0.1:" + server.getAddress().getPort() + "/").getMe(me);
            me.await();
            assertEquals(200, me.code);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }

    @Test
    public void withoutNetworkTheCallEndsInOnNetworkErrorWithNoInternetException() {
        Context context = RuntimeEnvironment.getApplication();
        // Clears the active network on Robolectric's ConnectivityManager shadow before the call.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        Result<UserLogged> me = new Result<>();
        api.getMe(me);
        me.await();
        assertTrue(me.error instanceof NoInternetException);
    }

    /** Records what reached the callback; await() runs the main looper until something did. */
    private static class Result<T> implements RestCallback<T> {
        /**
         * code and message stay 0 and null unless onError ran; error stays null unless
         * onNetworkError ran.
         */
        int code;
        String message;
        Throwable error;
        boolean done;

        @Override public void onSuccess(T result) { done = true; }
        @Override public void onError(int code, String message) { this.code = code; this.message = message; done = true; }
        @Override public void onNetworkError(Throwable t) { error = t; done = true; }

        void await() {
            long end = System.currentTimeMillis() + 10_000;
            // Robolectric runs main-looper tasks only when the test idles the looper. Each turn
            // therefore idles it and sleeps 20 ms to let the request progress, stopping once done
            // is set or after ten seconds.
            while (!done && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            assertTrue("no answer reached the callback", done);
        }
    }

    /**
     * isLoggedIn follows the token alone; setLoggedIn changes nothing.
     */
    private static class TestSession implements Session {
        String token;

        @Override public boolean isLoggedIn() { return token != null; }
        @Override public String getAccessToken() { return token; }
        @Override public void setLoggedIn(boolean value) { }
        @Override public void setAccessToken(String value) { token = value; }
    }

    private static class TestDataProvider implements RestDataProvider {
        /**
         * Counts onObsoleteToken calls; the other callbacks do nothing and the getters give fixed
         * values.
         */
        int obsoleteTokens;

        @Override public String getGripVersion() { return "test/1"; }
        @Override public String getLanguage() { return "en-GB"; }
        @Override public String getAppAuthorization() { return "local-app-key"; }
        @Override public void onForbiddenResponse() { }
        @Override public void onNetworkNotAvailable(boolean showMessage) { }
        @Override public void onObsoleteToken() { obsoleteTokens++; }
        @Override public void onNetworkAvailable() { }
    }
}
