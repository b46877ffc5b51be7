/*
 * Drives the app under Robolectric from the sign-in screen through onboarding against a local
 * backend, then checks what the backend stored for the signed-in person. signIn fills the
 * two-stage sign-in form and returns the onboarding activity it starts. answer waits for a
 * question step by its title and for the progress overlay to go, runs a StepAction on the step,
 * then presses next. tap picks an option row by its exact text, and the assertions read the
 * backend's person record only after the flow has ended.
 */
package com.zenredor.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.activities.OnboardingFlowActivity;
import com.zenredor.fragments.GdprConsentFragment;
import com.zenredor.fragments.OnboardingContactSharingFragment;
import com.zenredor.fragments.OnboardingMetadataFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Onboarding after a first sign-in: the event's questions, the contact-sharing level with the
 * phone number, then the data consent, which opens the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    /**
     * The backend the app talks to in these tests; its person records are where the values entered
     * in the UI are checked.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        // Taken before each test, so each test reads the same backend the app uses while that test
        // runs.
        backend = TestDriver.backend();
    }

    @Test
    public void firstSignInWalksThroughQuestionsSharingAndConsentToTheMainScreen() {
        // This account has not been onboarded, so signing in lands in onboarding; the cast inside
        // signIn fails if any other activity starts.
        OnboardingFlowActivity onboarding = signIn("greta@example.com", "secret7");

        // Each answer call waits for the step whose title starts with its question, so these calls
        // must follow the app's order of questions; a tapped option is only sent when answer
        // presses next.
        answer(onboarding, "What are you looking for?", step -> tap(step, R.id.available_values_container, "Investors"));
        answer(onboarding, "Company size", step -> tap(step, R.id.available_values_container, "11-50"));
        // This step takes free text: the typed value is added with the add button before answer
        // presses next, and it reaches the backend as a one-element list.
        answer(onboarding, "Your website", step -> {
            ((EditText) step.getView().findViewById(R.id.freeform_edit)).setText("huber.example");
            step.getView().findViewById(R.id.add_button).performClick();
        });

        // The sharing levels load after the step appears, so the click waits until the public
        // option is visible; clicking earlier would hit a hidden view.
        Fragment sharing = TestDriver.waitForTop(onboarding, OnboardingContactSharingFragment.class);
        TestDriver.waitUntil("the event's sharing levels are shown",
                () -> sharing.getView().findViewById(R.id.sharing_settings_value_public).getVisibility() == View.VISIBLE);
        sharing.getView().findViewById(R.id.sharing_settings_value_public).performClick();
        ((EditText) sharing.getView().findViewById(R.id.phone_number)).setText("+43 660 1000107");
        // Next sends the chosen level and the phone number; the assertions below expect the number
        // stored exactly as typed, spaces included.
        sharing.getView().findViewById(R.id.next_button).performClick();

        Fragment consent = TestDriver.waitForTop(onboarding, GdprConsentFragment.class);
        // Consent is the last step, and only its button leads on to the main screen.
        consent.getView().findViewById(R.id.start_networking_button).performClick();

        // TestDriver.next gives the activity started from onboarding, which has to be the main
        // screen.
        assertTrue(TestDriver.next(onboarding) instanceof MainFragmentActivity);
        // Person 107 is the account signed in above; each answer is stored as a JSON array under
        // its question's metadata key, 11 to 13 in the order the questions were answered.
        JsonObject greta = backend.person(107);
        assertEquals("[\"Investors\"]", greta.getAsJsonObject("metadata_values").get("11").toString());
        assertEquals("[\"11-50\"]", greta.getAsJsonObject("metadata_values").get("12").toString());
        assertEquals("[\"huber.example\"]", greta.getAsJsonObject("metadata_values").get("13").toString());
        assertEquals("public", greta.get("contact_sharing").getAsString());
        assertEquals("+43 660 1000107", greta.get("phone_number").getAsString());
        // The consent is stored as the number 1 under gdpr_notice.
        assertEquals(1, greta.getAsJsonObject("consent").get("gdpr_notice").getAsInt());
    }

    /**
     * Rosa's event offers no contact sharing, so that step passes by itself; the consent step then
     * can't be left with back, and only the given consent opens the main screen.
     */
    @Test
    public void consentIsRequiredBeforeOnboardingGoesOnAndSharingIsSkippedWhenTheEventDisablesIt() {
        // No question step is answered here: the test waits directly for consent to be the top
        // step.
        OnboardingFlowActivity onboarding = signIn("rosa@example.com", "secret17");

        Fragment consent = TestDriver.waitForTop(onboarding, GdprConsentFragment.class);
        // With sharing disabled for this event, the skipped step sends nothing, so the record has
        // no contact_sharing field at all.
        assertFalse(backend.person(117).has("contact_sharing"));

        // A complete back press is a down and an up event, and both are dispatched so the activity
        // handles a whole key press.
        onboarding.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        onboarding.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Lets any work queued by the back press run before checking that the activity, the step
        // and the backend are unchanged.
        TestDriver.settle();
        assertFalse(onboarding.isFinishing());
        assertTrue(consent.isVisible());
        // Nothing started yet and no consent stored: back neither left the step nor counted as
        // consent.
        assertFalse(shadowOf(onboarding).peekNextStartedActivity() != null);
        assertFalse(backend.person(117).has("consent"));

        consent.getView().findViewById(R.id.start_networking_button).performClick();
        // The main screen starts asynchronously after the click, so the test polls for a started
        // activity before reading its class name.
        TestDriver.waitUntil("the main screen is opened", () -> shadowOf(onboarding).peekNextStartedActivity() != null);
        assertEquals(MainFragmentActivity.class.getName(), shadowOf(onboarding).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(1, backend.person(117).getAsJsonObject("consent").get("gdpr_notice").getAsInt());
    }

    /** Signs in with email and password on the sign-in screen and returns the onboarding it opens. */
    private static OnboardingFlowActivity signIn(String email, String password) {
        // The sign-in screen asks for the identifier first; next then reveals the password field.
        Activity login = TestDriver.launch();
        ((EditText) login.findViewById(R.id.identifier_edit)).setText(email);
        login.findViewById(R.id.next_button).performClick();
        // The password field only becomes visible after the identifier is sent, so setting its
        // text earlier would fill a hidden field.
        TestDriver.waitUntil("the password is asked for", () -> login.findViewById(R.id.password_edit).getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.next_button).performClick();
        // The second next signs in; the activity it starts is returned as onboarding, and the cast
        // fails if sign-in led anywhere else.
        return (OnboardingFlowActivity) TestDriver.next(login);
    }

    /**
     * The work done on one step between its loading and the press of next, given by callers as a
     * lambda.
     */
    interface StepAction {
        void on(Fragment step);
    }

    /** Waits for the question's step and its options, does the action on it and goes to the next step. */
    static void answer(Activity flow, String question, StepAction action) {
        OnboardingFlowActivity onboarding = (OnboardingFlowActivity) flow;
        // Matches by title prefix, so a title may carry more text after the question; polling
        // continues until the top fragment is a metadata step with that title.
        TestDriver.waitUntil("the step " + question + " is shown", () -> {
            Fragment top = TestDriver.topFragment(onboarding);
            return top instanceof OnboardingMetadataFragment
                    && ((TextView) top.getView().findViewById(R.id.metadata_title)).getText().toString().startsWith(question);
        });
        // Read again after the wait, when the top fragment is known to be the matching step.
        Fragment step = TestDriver.topFragment(onboarding);
        // A step can appear before its options and earlier answers arrive; acting then would tap
        // rows that are not there yet.
        TestDriver.waitUntil("the options and answers of " + question + " are loaded", () -> !busy(onboarding));
        action.on(step);
        step.getView().findViewById(R.id.next_button).performClick();
    }

    /** Whether the screen shows its progress overlay (laid over the content while a step loads). */
    private static boolean busy(Activity activity) {
        // Only direct children of the content frame are checked; one counts as the overlay when it
        // is a visible group whose single child is a progress bar, so a layout with more children
        // never counts.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child instanceof ViewGroup
                    && ((ViewGroup) child).getChildCount() == 1 && ((ViewGroup) child).getChildAt(0) instanceof ProgressBar) {
                return true;
            }
        }
        return false;
    }

    /** Taps the value shown with the text in the container (available or selected values). */
    static void tap(Fragment step, int container, String value) {
        // Rows are compared by the full text of their text1 view; the first equal row is clicked
        // and the search stops.
        ViewGroup values = step.getView().findViewById(container);
        for (int i = 0; i < values.getChildCount(); i++) {
            View row = values.getChildAt(i);
            if (value.equals(((TextView) row.findViewById(android.R.id.text1)).getText().toString())) {
                row.performClick();
                return;
            }
        }
        // No row matched, so the option the test expects is not on screen and the test fails with
        // its value.
        throw new AssertionError(value + " is not shown");
    }
}
