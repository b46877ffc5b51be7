/*
 * Opens another person's profile through a profile deep-link intent for the signed-in account,
 * then checks its details, relations, sessions, contact sharing and connection actions against the
 * local backend. openFromNotification stores the token and launches the main activity with the
 * deep-link extras; loaded waits until the profile fragment is on top and its description is
 * visible; visible reads a view's visibility inside that fragment. Every answer is confirmed on
 * both sides: on screen, and through backend.relation queried with 1, 101 and the other person's
 * id.
 */
package com.zenredor.profile;

import static com.zenredor.TestDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.menu.chat.ChatFragment;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;
import com.zenredor.util.Constants;
import com.zenredor.v2.fragments.ProfileMainFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Another person's profile, opened from a notification and from a related person's row: details,
 * relations, a speaker's sessions, contact details as the person shares them, the connection
 * status with its answers, and the shortcuts of a connection.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherProfileTest {

    /**
     * Assigned before each test; its relation lookups confirm that each answer reached the server.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    /** Ben speaks, shares his details publicly and already said yes to Anna. */
    @Test
    public void profileOfARelatedSpeakerShowsHisDetailsAndAnInterestConnects() {
        // Thing 202 is opened first; its relationship list holds the representatives, and the
        // second profile is reached through one of them.
        MainFragmentActivity main = openFromNotification(202);
        ProfileMainFragment exhibitor = loaded(main);
        RecyclerView relationships = exhibitor.getView().findViewById(R.id.relationship_list_recycler_view);
        // Both the outer relationship list and the nested representatives list must have laid out
        // a child before one can be clicked.
        TestDriver.waitUntil("the representatives are listed", () -> relationships.getChildCount() > 0
                && ((RecyclerView) relationships.getChildAt(0).findViewById(R.id.relation_recycler_view)).getChildCount() > 0);
        RecyclerView representatives = relationships.getChildAt(0).findViewById(R.id.relation_recycler_view);
        representatives.getChildAt(0).findViewById(R.id.item_represent_fl).performClick();

        // A back stack of two entries means the second profile was pushed on top of the first.
        TestDriver.waitUntil("Ben's profile is shown", () -> main.getSupportFragmentManager().getBackStackEntryCount() == 2);
        ProfileMainFragment ben = loaded(main);
        assertEquals("Ben Carter", text(ben.getView(), R.id.txtName));
        assertEquals("CTO", text(ben.getView(), R.id.txtHeadline));
        // The contact rows turn visible later than the description, so they are awaited before
        // their text is read.
        TestDriver.waitUntil("his contact details are shown", () -> visible(ben, R.id.emailContainer) && visible(ben, R.id.phoneNumberContainer));
        assertEquals("ben@example.com", text(ben.getView(), R.id.txtEmail));
        assertEquals("+43 660 1000102", text(ben.getView(), R.id.txtPhoneNumber));
        // The adapter stays null until the sessions are listed, so it is awaited before the count
        // of two is checked.
        TestDriver.waitUntil("the sessions he speaks at are listed",
                () -> ((RecyclerView) ben.getView().findViewById(R.id.speaker_session_list_recycler_view)).getAdapter() != null);
        assertEquals(2, ((RecyclerView) ben.getView().findViewById(R.id.speaker_session_list_recycler_view)).getAdapter().getItemCount());

        // Tapping the picture opens a full-size overlay, and tapping the overlay closes it before
        // the answer buttons are used.
        ben.getView().findViewById(R.id.imgProfilePicture).performClick();
        assertTrue(visible(ben, R.id.fullImageOverlay));
        ben.getView().findViewById(R.id.fullImageOverlay).performClick();

        TestDriver.waitUntil("interested and skip are offered", () -> visible(ben, R.id.skipInterestedContainer));
        // an answer is only sent once the profile's person has loaded
        TestDriver.letAnswersArrive();
        ben.getView().findViewById(R.id.btnInterested).performClick();
        // The backend records has_connection because the other side had already said yes; the
        // match dialog is then found by its class-name tag.
        TestDriver.waitUntil("Ben and Anna are connected", () -> "has_connection".equals(backend.relation(1, 101, 102)));
        TestDriver.waitUntil("the match dialog opens",
                () -> main.getSupportFragmentManager().findFragmentByTag(SwipeMatchDialogFragment.class.getName()) != null);
    }

    /** Jonas is a connection: chat and meeting shortcuts, and the connection can be removed. */
    @Test
    public void connectionOffersChatAndMeetingAndCanBeRemoved() {
        // Thing 110 is already a connection, so the status button shows the connected label
        // instead of interested and skip.
        MainFragmentActivity main = openFromNotification(110);
        ProfileMainFragment jonas = loaded(main);
        TestDriver.waitUntil("the connection is shown", () -> visible(jonas, R.id.btnConnectionStatus));
        assertEquals(App.data.getTranslation().utilConnected, text(jonas.getView(), R.id.btnConnectionStatus));

        jonas.getView().findViewById(R.id.btnMessage).performClick();
        // The chat is keyed by the same id the profile was opened with.
        assertEquals(110L, TestDriver.waitForTop(main, ChatFragment.class).getArguments().getLong(Constants.CHAT_ID));
        // Back returns to the same profile fragment, which is why the captured fragment's views
        // stay usable afterwards.
        main.onBackPressed();
        TestDriver.waitForTop(main, ProfileMainFragment.class);
        jonas.getView().findViewById(R.id.btnRequestMeeting).performClick();
        TestDriver.waitForTop(main, CreateMeetingFragment.class);
        main.onBackPressed();
        TestDriver.waitForTop(main, ProfileMainFragment.class);

        jonas.getView().findViewById(R.id.btnMore).performClick();
        // The more menu is a popup window; clicking its content view picks its entry, which ends
        // the connection, so interested and skip return and the relation reads has_match_none.
        shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().performClick();
        TestDriver.waitUntil("interested and skip are offered again", () -> visible(jonas, R.id.skipInterestedContainer));
        assertEquals("has_match_none", backend.relation(1, 101, 110));
    }

    /**
     * Clara shares with her connections only and isn't one of Anna's: her details stay hidden.
     * A skip shows as such and is undone from the status button.
     */
    @Test
    public void detailsFollowTheSharingLevelAndASkipIsUndone() {
        // Thing 103 shares details only with connections and is not connected to the viewer.
        MainFragmentActivity main = openFromNotification(103);
        ProfileMainFragment clara = loaded(main);
        TestDriver.waitUntil("interested and skip are offered", () -> visible(clara, R.id.skipInterestedContainer));
        // settle drains pending work, so a late update cannot turn the contact rows visible after
        // they were checked.
        TestDriver.settle();
        assertEquals(View.GONE, clara.getView().findViewById(R.id.emailContainer).getVisibility());
        assertEquals(View.GONE, clara.getView().findViewById(R.id.phoneNumberContainer).getVisibility());

        // A skip is stored as has_match_no, and the status button then shows the translated
        // skipped label.
        clara.getView().findViewById(R.id.btnSkip).performClick();
        TestDriver.waitUntil("the skip is shown", () -> visible(clara, R.id.btnConnectionStatus)
                && App.data.getTranslation().connectionStatusSkipped.equals(text(clara.getView(), R.id.btnConnectionStatus)));
        assertEquals("has_match_no", backend.relation(1, 101, 103));

        // Tapping the status asks for confirmation; its positive button undoes the skip back to
        // has_match_none.
        clara.getView().findViewById(R.id.btnConnectionStatus).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestDriver.waitUntil("interested and skip are offered again", () -> visible(clara, R.id.skipInterestedContainer));
        assertEquals("has_match_none", backend.relation(1, 101, 103));

        // after a rotation the profile is shown again
        String name = text(clara.getView(), R.id.txtName);
        // recreate rebuilds the activity as a rotation would; the profile fragment is looked up
        // again because the old instance is gone.
        assertEquals(name, text(loaded(TestDriver.recreate(main)).getView(), R.id.txtName));
    }

    /** Anna, signed in, taps a notification that opens the person's profile. */
    private static MainFragmentActivity openFromNotification(long thingId) {
        // The token is stored first so the launched activity starts signed in instead of at the
        // login.
        TestDriver.storeToken("token-anna");
        // ACTION_MAIN with the deep-link type and id extras mimics the intent a tapped profile
        // notification would carry.
        Intent push = new Intent(Intent.ACTION_MAIN)
                .putExtra(Constants.BUNDLE_DEEPLINK_TYPE, Constants.BUNDLE_TYPE_PROFILE)
                .putExtra(Constants.BUNDLE_ID, thingId);
        return (MainFragmentActivity) TestDriver.launch(push);
    }

    private static ProfileMainFragment loaded(MainFragmentActivity main) {
        // A visible description row is the sign that the profile's data has been bound to the
        // view.
        ProfileMainFragment profile = TestDriver.waitForTop(main, ProfileMainFragment.class);
        TestDriver.waitUntil("the profile is loaded", () -> visible(profile, R.id.descriptionContainer));
        return profile;
    }

    /**
     * Callers may only pass ids present in the profile layout, since the result of findViewById is
     * used without a null check.
     */
    private static boolean visible(ProfileMainFragment profile, int id) {
        return profile.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }
}
