/*
 * Feeds push messages into the app the two ways they can arrive and checks which screen each one
 * leads to. open hands a JSON payload to the push library as an opened notification and launches
 * the activity it started. receive broadcasts a payload in the Parse format to the app, settles,
 * and returns the single notification posted; tap fires that notification's content intent and
 * returns the started intent, which the tests then launch. Screens are identified by waiting for a
 * fragment class on top of the main activity.
 */
package com.zenredor.push;

import static com.zenredor.TestDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.onesignal.OneSignal;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.activities.NewLoginActivity;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.chat.ChatFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;
import com.zenredor.v2.fragments.ProfileMainFragment;

import localbackend.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Pushes as the platform hands them to the app: a notification opened through the push service
 * (its payload names what to show), and a message in the "com.parse.Data" format broadcast to the
 * app, which posts a notification that the user taps.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * Assigned before each test; only its base url is used, for the web page push.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void openedChatPushOpensTheConversation() throws Exception {
        // The token is stored before the push is opened so the app goes straight to the chat
        // instead of to sign-in.
        TestDriver.storeToken("token-anna");

        // from_thing_id names the sender whose conversation the chat push opens.
        MainFragmentActivity main = open(new JSONObject().put("action", "view_profile").put("type", "chat").put("from_thing_id", 109));

        ChatFragment chat = TestDriver.waitForTop(main, ChatFragment.class);
        TestDriver.waitUntil("Ines's chat is shown", () -> "Ines Jung".equals(text(chat.getView(), R.id.chat_title)));
    }

    @Test
    public void openedPushesOpenTheProfileMeetingSessionOrPageTheyName() throws Exception {
        TestDriver.storeToken("token-anna");

        // Profile pushes with and without a type both land on the profile screen; each assertOpens
        // launches a new activity from its own payload.
        assertOpens(ProfileMainFragment.class, new JSONObject().put("action", "view_profile").put("type", "match").put("connected_thing_id", 102));
        assertOpens(ProfileMainFragment.class, new JSONObject().put("action", "view_profile").put("connected_thing_id", 102));
        assertOpens(MeetingFragment.class, new JSONObject().put("action", "view_meeting").put("meeting_id", 502).put("thing_id", 110));
        assertOpens(SessionDetailsFragment.class, new JSONObject().put("action", "view_session").put("session_id", "s-101"));
        Fragment page = assertOpens(TileButtonWebViewFragment.class, new JSONObject().put("action", "view_website").put("url", backend.baseUrl() + "pages/help.html"));
        // The url from the payload must reach the web view fragment unchanged as its url argument.
        assertEquals(backend.baseUrl() + "pages/help.html", page.getArguments().getString("url"));
    }

    @Test
    public void parseChatPushPostsANotificationThatOpensTheConversation() throws Exception {
        TestDriver.storeToken("token-anna");

        Notification notification = receive(new JSONObject().put("alert", "Ines: Are you at the fair?")
                .put("extra", new JSONObject().put("type", "chat").put("from_user_id", 109).put("unread_count", 2)));

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel the notification names must have been created, otherwise the platform would
        // not show the notification.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        assertEquals("Ines: Are you at the fair?", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The intent the notification starts is launched by the test itself, and it must lead to
        // the main activity with the chat on top.
        MainFragmentActivity main = (MainFragmentActivity) TestDriver.launch(tap(notification));
        ChatFragment chat = TestDriver.waitForTop(main, ChatFragment.class);
        TestDriver.waitUntil("Ines's chat is shown", () -> "Ines Jung".equals(text(chat.getView(), R.id.chat_title)));
    }

    /** Signed out, the tap leads through the sign-in, and then to the profile of the match. */
    @Test
    public void parseMatchPushOpensTheMatchAfterSigningIn() throws Exception {
        Notification notification = receive(new JSONObject().put("alert", "It's a match!")
                .put("extra", new JSONObject().put("type", "match").put("matcher_frontend_user_id", 102)));

        // No token is stored in this test, so the tap leads to the login screen first.
        Activity login = TestDriver.launch(tap(notification));
        assertEquals(NewLoginActivity.class, login.getClass());
        ((EditText) login.findViewById(R.id.identifier_edit)).setText("anna@example.com");
        login.findViewById(R.id.next_button).performClick();
        TestDriver.waitUntil("the password is asked", () -> login.findViewById(R.id.password_edit).isShown());
        ((EditText) login.findViewById(R.id.password_edit)).setText("secret1");
        login.findViewById(R.id.next_button).performClick();
        // After the password step the login hands on to the main activity, which still carries the
        // match target from the notification.
        MainFragmentActivity main = (MainFragmentActivity) TestDriver.next(login);

        ProfileMainFragment profile = TestDriver.waitForTop(main, ProfileMainFragment.class);
        // The profile opened belongs to matcher_frontend_user_id from the push's extra block.
        assertEquals(102, profile.getArguments().getLong("USER_ID"));
    }

    // ------------------------------------------------------------------------------------------

    /** The push service's part: the user opens a notification; the app starts from its launcher. */
    private static MainFragmentActivity open(JSONObject payload) {
        // The push library starts an activity for the opened payload; the test takes that started
        // intent off the queue and launches it.
        OneSignal.deliverOpenedNotification(payload);
        return (MainFragmentActivity) TestDriver.launch(shadowOf(app()).getNextStartedActivity());
    }

    private static Fragment assertOpens(Class<? extends Fragment> screen, JSONObject payload) {
        return TestDriver.waitForTop(open(payload), screen);
    }

    /** The platform's part: the push arrives as a broadcast; returns the notification the app posts. */
    private static Notification receive(JSONObject data) {
        // The intent is limited to the app's own package so only the app's receiver gets the
        // broadcast.
        app().sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app().getPackageName())
                .putExtra("com.parse.Data", data.toString()));
        TestDriver.settle();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification must be posted; none or several fail here before the first one
        // is returned.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /** The user taps the notification: returns the screen it starts. */
    private static Intent tap(Notification notification) throws Exception {
        // Sending the content intent records the started activity on the application shadow
        // instead of showing it.
        notification.contentIntent.send();
        return shadowOf(app()).getNextStartedActivity();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
