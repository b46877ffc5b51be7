/*
 * Robolectric tests of what the app does at start when a token is already stored, and of the two
 * ways out. setUp stores the same token before every test, so each launch starts as that signed-in
 * user. The tests check which activity TestDriver sees started next, whether the token is still in
 * the shared preferences, and the App.data values that the main data load fills in.
 */
package com.zenredor.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.zenredor.App;
import com.zenredor.DeeplinkingHandlerActivity;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.activities.NewLoginActivity;
import com.zenredor.networking.MainEndpoints;
import com.zenredor.util.Constants;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;

/**
 * The app's start with an access token stored (from an earlier sign-in), offline, and the way back
 * out: logout, and a token the server no longer accepts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Kept only so that each test has a fresh backend; these tests do not read it.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
        // Stored before launch so that the start skips sign-in and goes to the main screen.
        TestDriver.storeToken("token-anna");
    }

    @Test
    public void storedTokenLoadsTheMainDataAndOpensTheMainScreen() {
        // With a token present, the first activity is the main screen and not the sign-in flow.
        Activity main = TestDriver.launch();

        assertTrue(main instanceof MainFragmentActivity);
        // These pieces arrive one after another, and the feed is checked for being non-empty as
        // well as non-null because only then has its answer been applied.
        TestDriver.waitUntil("the event, the hosted-buyer phase and then the feed arrive", () -> App.data.getContainer() != null
                && App.data.getHostedBuyerInfo() != null && App.data.getCurrentUserFeed() != null && !App.data.getCurrentUserFeed().isEmpty());
        // 101 is the id of the account behind the stored token.
        assertEquals(101, (int) App.data.getUser().getId());
        assertEquals(1, App.data.getContainer().getId());
        assertTrue(App.data.isChatEnabled());
        assertEquals("open", App.data.getHostedBuyerInfo().getPhase());
    }

    @Test
    public void withoutNetworkAKnownUserStartsOffline() {
        // An online start and close come first, so the user is already known before the network
        // goes.
        TestDriver.close(TestDriver.launch());
        ConnectivityManager connectivity = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity main = TestDriver.launch();

        assertTrue(main instanceof MainFragmentActivity);
        // Even with no network, the user from the earlier online start is there.
        assertEquals(101, (int) App.data.getUser().getId());
    }

    @Test
    public void logoutForgetsTheUserAndReturnsToTheSignInScreen() {
        MainFragmentActivity main = (MainFragmentActivity) TestDriver.launch();
        // the main data's answers expect a user when they arrive
        TestDriver.letAnswersArrive();
        // The toolbar's More button opens the tab that holds sign-out; that tab appears later,
        // hence the wait.
        main.findViewById(R.id.toolbar_more_fl).performClick();
        TestDriver.waitUntil("the More tab is shown", () -> main.findViewById(R.id.fragment_more_sign_out_fl) != null && main.findViewById(R.id.fragment_more_sign_out_fl).isShown());
        main.findViewById(R.id.fragment_more_sign_out_fl).performClick();
        // Sign-out first asks for confirmation in the latest dialog, whose message is the
        // translated logout text.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(App.data.getTranslation().myProfileLogoutAlert, TestDriver.text(dialog.getWindow().getDecorView(), R.id.dialog_alert_message_tv));
        // The right button confirms.
        dialog.findViewById(R.id.dialog_alert_right_btn).performClick();

        // The token is gone as soon as the user confirms, before any screen change.
        assertFalse(App.getInstance().getSharedPrefs().contains(Constants.ACCESS_TOKEN));
        Activity launcher = TestDriver.next(main);

        // Logout goes back through DeeplinkingHandlerActivity, which then opens NewLoginActivity.
        assertTrue(launcher instanceof DeeplinkingHandlerActivity);
        assertTrue(TestDriver.next(launcher) instanceof NewLoginActivity);
        assertFalse(App.getInstance().getSharedPrefs().contains(Constants.ACCESS_TOKEN));
        // The user held in App.data is cleared as well as the stored token.
        assertNull(App.data.getUser());
    }

    /** The account is deleted on another device; the next load of the main data signs the user out. */
    @Test
    public void tokenNoLongerAcceptedSignsOut() throws Exception {
        MainFragmentActivity main = (MainFragmentActivity) TestDriver.launch();
        // the start's own loads end before the account goes
        TestDriver.letAnswersArrive();
        // The DELETE is sent from outside the app with the same token, as another device would
        // send it.
        HttpURLConnection otherDevice = TestDriver.call("DELETE", "thing/user_id", "token-anna");
        assertEquals(200, otherDevice.getResponseCode());

        // A main data load is started directly, without a relaunch, so the rejected token is met
        // in the running app.
        MainEndpoints.loadMainData();

        // Two activity hops, the launcher and then sign-in, as after a logout.
        assertTrue(TestDriver.next(TestDriver.next(main)) instanceof NewLoginActivity);
        assertFalse(App.getInstance().getSharedPrefs().contains(Constants.ACCESS_TOKEN));
    }
}
