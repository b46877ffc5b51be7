/*
 * Covers the single sign-on paths, where backend.signIn picks the variant and so decides whether
 * TestDriver.launch opens the user name and password form or the web sign-in screen. The form
 * tests type credentials and check the started activity and the stored session. The web tests play
 * the browser themselves: they fetch the provider page over HTTP, post its form, and hand the
 * redirect URL to the web view client as if the page had navigated there. One further test starts
 * the SSO screen with a token the server refuses and waits for its spinner to go.
 */
package com.zenredor.signin;

import static com.zenredor.signin.Screens.type;
import static com.zenredor.signin.Screens.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.activities.BadgeRetrievalActivity;
import com.zenredor.login.SSOLoginFragmentDialog;
import com.zenredor.sso.SSOActivity;
import com.zenredor.sso.SSOLoginPassActivity;
import com.zenredor.util.Constants;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Single sign-on from the app's start: the SSO user name and password form, and the web sign-in
 * where the identity provider (a stand-in page of the backend replacement) sends the browser back
 * to the callback URL with a token.
 */
@RunWith(RobolectricTestRunner.class)
public class SsoTest {

    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void ssoUserNameAndPasswordSignInOpensTheMainScreen() {
        // With the sso_password variant, launch opens SSOLoginPassActivity, so the cast below
        // holds.
        backend.signIn("sso_password");
        SSOLoginPassActivity form = (SSOLoginPassActivity) TestDriver.launch();

        type(form, R.id.email, "anna@example.com");
        type(form, R.id.password, "secret1");
        form.findViewById(R.id.btn_login).performClick();

        // (the main screen itself is not built here: without the home feed it opens on the swipe
        // cards, whose GIF spinner needs a native library)
        TestDriver.waitUntil("the main screen is opened", () -> shadowOf(form).peekNextStartedActivity() != null);
        // peekNextStartedActivity waited without consuming the intent; getNextStartedActivity now
        // takes it, and only its class name is compared.
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals(101, (int) App.data.getUser().getId());
        assertTrue(App.getInstance().getSharedPrefs().contains(Constants.ACCESS_TOKEN));
    }

    @Test
    public void badgeRecoveryLinkOpensTheConfiguredPage() {
        backend.signIn("sso_password");
        SSOLoginPassActivity form = (SSOLoginPassActivity) TestDriver.launch();
        assertTrue(visible(form, R.id.badge_retrieve_button));

        form.findViewById(R.id.badge_retrieve_button).performClick();
        Activity page = TestDriver.next(form);

        assertTrue(page instanceof BadgeRetrievalActivity);
        WebView web = page.findViewById(R.id.webview);
        // The web view must have loaded the recovery page under the backend's base URL.
        assertEquals(backend.baseUrl() + "pages/badge-recovery.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webSsoWithSamlSignsInWithTheCallbackToken() throws Exception {
        webSso("sso_saml");
    }

    @Test
    public void webSsoWithTheProvidersOwnPageSignsInWithTheCallbackCode() throws Exception {
        webSso("sso_oauth");
    }

    /** The SSO screen's own auto-login with a token the server refuses takes its spinner down again. */
    @Test
    public void ssoScreenWithARefusedTokenTakesTheSpinnerDown() {
        backend.signIn("sso_saml");
        // A first launch with the sso_saml variant is closed again, then token-gone is stored. The
        // SSOActivity built next therefore starts with a saved token and runs its own auto-login.
        TestDriver.close(TestDriver.launch());
        TestDriver.storeToken("token-gone");

        SSOActivity sso = TestDriver.show(Robolectric.buildActivity(SSOActivity.class));

        // Passes once no shown child of the content view is a group whose first child is a
        // ProgressBar.
        TestDriver.waitUntil("the spinner is taken down", () -> !spinnerShown(sso));
    }

    private void webSso(String variant) throws Exception {
        backend.signIn(variant);
        SSOActivity sso = (SSOActivity) TestDriver.launch();
        sso.findViewById(R.id.btn_login).performClick();
        // Settles pending work so the dialog fragment is attached before it is looked up by tag; a
        // missing fragment would give null and fail at getView.
        TestDriver.settle();
        SSOLoginFragmentDialog dialog = (SSOLoginFragmentDialog) sso.getSupportFragmentManager().findFragmentByTag("SSOLoginFragmentDialog");
        WebView web = dialog.getView().findViewById(R.id.fragment_login_wv);
        // A last loaded URL on the dialog's web view means it has been pointed at the identity
        // provider.
        TestDriver.waitUntil("the identity provider's page is asked for", () -> shadowOf(web).getLastLoadedUrl() != null);

        String callback = signInAtIdentityProvider(shadowOf(web).getLastLoadedUrl(), "anna@example.com", "secret1");
        // The callback URL from the provider's redirect is offered to the dialog's client. It must
        // return true, meaning the client handles the URL itself instead of letting the web view
        // load it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(callback)));
        Activity main = TestDriver.next(sso);

        assertTrue(main instanceof MainFragmentActivity);
        assertEquals(101, (int) App.data.getUser().getId());
        assertTrue(App.getInstance().getSharedPrefs().contains(Constants.ACCESS_TOKEN));
    }

    /**
     * The browser's part: opens the identity provider's page, sends its form with the credentials
     * and returns where the provider redirects to.
     */
    private static String signInAtIdentityProvider(String page, String email, String password) throws Exception {
        String html;
        try (Scanner scanner = new Scanner(new URL(page).openStream(), "UTF-8")) {
            // The \A delimiter matches only at the input's start, so next returns the whole page
            // as one token.
            html = scanner.useDelimiter("\\A").next();
        }
        // Takes the first form tag's double-quoted action attribute; a page without one fails the
        // assertTrue.
        Matcher action = Pattern.compile("<form[^>]*action=\"([^\"]+)\"").matcher(html);
        assertTrue(action.find());
        HttpURLConnection form = (HttpURLConnection) new URL(action.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header, the callback URL, stay
        // readable.
        form.setInstanceFollowRedirects(false);
        form.setRequestMethod("POST");
        form.setDoOutput(true);
        form.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = form.getOutputStream()) {
            out.write(("email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, form.getResponseCode());
        return form.getHeaderField("Location");
    }

    /**
     * Looks only at direct children of the content view. A child counts when it is shown, is a
     * ViewGroup and has a ProgressBar first, which an empty group never has because getChildAt
     * returns null there.
     */
    private static boolean spinnerShown(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.isShown() && child instanceof ViewGroup && ((ViewGroup) child).getChildAt(0) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }

    /**
     * A minimal request for a main-frame GET redirect with no headers, matching the provider's 302
     * that a browser would follow.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return true;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
