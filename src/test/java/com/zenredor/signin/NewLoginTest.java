/*
 * Drives the new login screens from app launch to the main screen or to an error message, with the
 * expected texts taken from the app's own translation so the checks follow its wording. Each test
 * types and clicks through Screens, waits for views or backend records via TestDriver, and follows
 * started activities with TestDriver.next. Success is judged by the activity opened, the signed-in
 * user and container ids and the stored access token. Refusals are judged by the error text and by
 * no activity having been started. The backend's mail records show what the app asked it to send.
 */
package com.zenredor.signin;

import static com.zenredor.signin.Screens.submit;
import static com.zenredor.signin.Screens.text;
import static com.zenredor.signin.Screens.type;
import static com.zenredor.signin.Screens.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.activities.NewLoginActivity;
import com.zenredor.activities.NewLoginBadgeReminderActivity;
import com.zenredor.activities.NewLoginCreateAccountActivity;
import com.zenredor.util.Constants;
import com.zenredor.util.model.Translation;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The new login from the app's start against the backend replacement: email and password, badge id
 * with account creation, and the badge reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class NewLoginTest {

    private BackendServer backend;
    private NewLoginActivity login;
    private Translation texts;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
        // The cast fails if TestDriver.launch yields a first screen other than the new login.
        login = (NewLoginActivity) TestDriver.launch();
        // Messages are compared against these loaded translations, with placeholders such as
        // [name] and [email] filled in by the test itself.
        texts = App.data.getTranslation();
    }

    @Test
    public void emailAndPasswordSignInOpensTheMainScreen() {
        submit(login, R.id.identifier_edit, "anna@example.com", R.id.next_button);
        TestDriver.waitUntil("the password step", () -> visible(login, R.id.password_edit));
        assertEquals(texts.newLoginPasswordGreeting.replace("[name]", "Anna"), text(login, R.id.greeting_text));

        login.findViewById(R.id.forgot_password_button).performClick();
        // Waits until the backend has recorded the reset mail, matched by subject and recipient,
        // before the password step goes on.
        TestDriver.waitUntil("the reset link is mailed", () -> mailed("password_reset", "anna@example.com") != null);

        submit(login, R.id.password_edit, "secret1", R.id.next_button);
        Activity main = TestDriver.next(login);

        assertTrue(main instanceof MainFragmentActivity);
        assertEquals(101, (int) App.data.getUser().getId());
        assertEquals(1, App.data.getContainer().getId());
        // The container id 1 and the stored access token show that the session was set up, not
        // just that an activity started.
        assertTrue(App.getInstance().getSharedPrefs().contains(Constants.ACCESS_TOKEN));
    }

    @Test
    public void unknownEmailAndWrongPasswordAreRefused() {
        submit(login, R.id.identifier_edit, "nobody@example.com", R.id.next_button);
        TestDriver.waitUntil("the not-found message", () -> visible(login, R.id.error_text));
        assertEquals(texts.loginEmailContainerError.replace("[email]", "nobody@example.com"), text(login, R.id.error_text));

        // The same login screen accepts a new identifier after the refusal without being
        // relaunched.
        submit(login, R.id.identifier_edit, "anna@example.com", R.id.next_button);
        TestDriver.waitUntil("the password step", () -> visible(login, R.id.password_edit));
        submit(login, R.id.password_edit, "wrong", R.id.next_button);
        TestDriver.waitUntil("the wrong-password message", () -> visible(login, R.id.error_text));

        assertEquals(texts.loginPasswordInvalid, text(login, R.id.error_text));
        // getNextStartedActivity returns null only when neither refusal started an activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void unclaimedBadgeCreatesAnAccountAndOpensTheMainScreen() {
        submit(login, R.id.identifier_edit, "B-1005", R.id.next_button);
        NewLoginCreateAccountActivity create = (NewLoginCreateAccountActivity) TestDriver.next(login);
        type(create, R.id.email_edit, "eva@example.com");
        // A five-character password keeps the create button disabled, while the seven-character
        // one below lets the click create the account.
        type(create, R.id.password_edit, "short");
        assertFalse(create.findViewById(R.id.create_account_button).isEnabled());
        submit(create, R.id.password_edit, "secret5", R.id.create_account_button);
        Activity main = TestDriver.next(create);

        assertTrue(main instanceof MainFragmentActivity);
        // The backend stores the new person as 105, with the typed email and the badge id that was
        // used.
        JsonObject eva = backend.person(105);
        assertEquals("eva@example.com", eva.get("email").getAsString());
        assertEquals("B-1005", eva.get("badge_id").getAsString());
        assertEquals(105, (int) App.data.getUser().getId());
    }

    @Test
    public void unknownAndClaimedBadgesAreRefused() {
        submit(login, R.id.identifier_edit, "B-9999", R.id.next_button);
        TestDriver.waitUntil("the unknown-badge message", () -> visible(login, R.id.error_text));
        assertEquals(texts.loginBadgeError1, text(login, R.id.error_text));

        // B-1001 is a known badge that is already claimed, so it gets the second badge error
        // rather than the first.
        submit(login, R.id.identifier_edit, "B-1001", R.id.next_button);
        TestDriver.waitUntil("the claimed-badge message", () -> visible(login, R.id.error_text));
        assertEquals(texts.loginBadgeError2, text(login, R.id.error_text));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void badgeReminderMailsTheBadgeIdOrSaysTheEmailIsUnknown() {
        login.findViewById(R.id.badge_reminder_button).performClick();
        NewLoginBadgeReminderActivity reminder = (NewLoginBadgeReminderActivity) TestDriver.next(login);

        submit(reminder, R.id.email_edit, "nobody@example.com", R.id.toolbar_request_button);
        TestDriver.waitUntil("the not-found message", () -> visible(reminder, R.id.error_text));
        assertEquals(texts.loginEmailContainerError.replace("[email]", "nobody@example.com"), text(reminder, R.id.error_text));

        submit(reminder, R.id.email_edit, "david@example.com", R.id.toolbar_request_button);
        TestDriver.waitUntil("the badge id is mailed", () -> mailed("badge_id", "david@example.com") != null);
        // The reminder mail's text is the badge id itself, B-1004 for this address.
        assertEquals("B-1004", mailed("badge_id", "david@example.com").get("text").getAsString());
        // The description switches to the link title only once the request has gone through.
        TestDriver.waitUntil("the sent text", () -> texts.newLoginUserEmailLinkTitle.equals(text(reminder, R.id.description_text)));
    }

    /**
     * Scans the backend's mail records in order and returns the first whose subject and recipient
     * both match, or null if none does; a record without a subject or to field makes the lookup
     * throw.
     */
    private JsonObject mailed(String subject, String to) {
        for (JsonObject mail : backend.records("mails")) {
            if (subject.equals(mail.get("subject").getAsString()) && to.equals(mail.get("to").getAsString())) {
                return mail;
            }
        }
        return null;
    }
}
