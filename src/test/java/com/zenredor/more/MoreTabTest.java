/*
 * Drives the More tab of a signed-in main activity under Robolectric against the local backend,
 * checking what the tab shows and what each entry opens. Each test launches with a stored token,
 * opens the tab through MoreScreens, then clicks views and waits on TestDriver until the top
 * fragment or the next started activity changes. The private tap helper remembers the top fragment
 * before clicking and usually goes back afterwards, so the next click starts from the tab again.
 * webPage narrows an opened screen to the web view fragment and reads its url argument.
 */
package com.zenredor.more;

import static com.zenredor.TestDriver.text;
import static com.zenredor.more.MoreScreens.back;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.activities.NewLoginActivity;
import com.zenredor.fragments.BarcodeScanPDF417Fragment;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.menu.profile.AboutFragment;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;
import com.zenredor.tutorial.TutorialActivity;
import com.zenredor.util.communities.TileButtonListViewFragment;
import com.zenredor.util.communities.TileButtonMemberListFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The More tab: my profile and event rows, the event's tiles and the general entries, and deleting
 * the account (signing out from it is StartTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    /**
     * Assigned before each test; its base url is the prefix of the expected tile urls, since the
     * server's address is only known at run time.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void moreTabShowsMeTheEventAndItsTilesAndEachEntryOpensItsScreen() {
        // The token signs in as the fixture account whose name and event the first assertions
        // read.
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        MoreScreens.open(main);

        assertEquals("Anna Berger", text(main.getWindow().getDecorView(), R.id.your_profile_name));
        assertEquals("Local Expo", text(main.getWindow().getDecorView(), R.id.fagment_more_community_name_tv));
        // the event's badge-scan setting turns on the scan section instead of becoming a tile
        assertEquals(List.of("Exhibitors", "Products", "Attendees", "Members", "Speakers and exhibitors", "Floor plan",
                "Event guide", "Visitor information"), MoreScreens.tileNames(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_more_scan_scan_fl).getVisibility());
        // Only the prefix is compared, so anything the label adds after the version number does
        // not fail the check.
        assertTrue(text(main.getWindow().getDecorView(), R.id.fragment_more_version_number).startsWith("v10.0.16"));

        // Each tap pops the opened screen again, so every one of these clicks starts from the More
        // tab.
        assertTrue(tap(main, R.id.your_profile_container) instanceof ProfileFragment);
        assertTrue(tap(main, R.id.item_more_community_fl) instanceof CommunityProfileDialogFragment);
        assertTrue(tap(main, R.id.switch_event_container) instanceof CommunityFilterDialogFragment);
        assertTrue(tap(main, R.id.fragment_more_scan_scan_fl) instanceof BarcodeScanPDF417Fragment);
        Fragment about = tap(main, R.id.fragment_more_about_us_fl);
        assertEquals(App.data.getTranslation().aboutAboutUsBody, text(about.getView(), R.id.about_us_body_tv));
        back(main);
        assertEquals("https://feedback-forms.example/to/FEEDBACK_FORM_ID", webPage(tap(main, R.id.fragment_more_user_feedback_fl)));
        assertEquals("https://events-vendor.example/privacy-policy/", webPage(tap(main, R.id.privacy_policy_container)));
        assertEquals("https://events-vendor.example/acceptable-use-policy/", webPage(tap(main, R.id.usage_policy_container)));

        Fragment exhibitors = MoreScreens.tapTile(main, "Exhibitors");
        // The url argument joins the backend's base url with the tile's path and its type_id
        // query, so the tile must point at the local server.
        assertEquals(backend.baseUrl() + "container/1/thing/registered/detail?type_id=3", exhibitors.getArguments().getString("url"));
        assertTrue(exhibitors instanceof ListExpandedFragment);
        // Unlike the local tap helper, tapTile leaves the screen open, so each tile check is
        // followed by an explicit back.
        back(main);
        assertTrue(MoreScreens.tapTile(main, "Members") instanceof TileButtonMemberListFragment);
        back(main);
        assertTrue(MoreScreens.tapTile(main, "Speakers and exhibitors") instanceof TileButtonListViewFragment);
        back(main);
        assertEquals(backend.baseUrl() + "pages/visitor-info.html", webPage(MoreScreens.tapTile(main, "Visitor information")));
        back(main);

        // Tutorial and share start activities rather than fragments, so they are read from the
        // shadow's queue of started intents.
        main.findViewById(R.id.fragment_more_tutorial_fl).performClick();
        assertEquals(TutorialActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.fragment_more_shareapp_fl).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, share.getAction());
        // Only the end of the data string is checked: the share intent must carry the u query
        // parameter naming the vendor site.
        assertTrue(share.getDataString().endsWith("?u=https://events-vendor.example"));
    }

    @Test
    public void deletingTheAccountAfterConfirmingRemovesItSoItCanNoLongerSignIn() {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        MoreScreens.open(main);

        // cancelling keeps the account
        main.findViewById(R.id.fragment_more_delete_button).performClick();
        // The left button of the confirm dialog cancels; settle runs pending work so that an
        // activity started by mistake would show up in the peek below.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_alert_left_btn).performClick();
        TestDriver.settle();
        // peek leaves the started-activity queue as it is; null means the cancel started no
        // screen.
        assertNull(shadowOf(main).peekNextStartedActivity());

        main.findViewById(R.id.fragment_more_delete_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The prompt is compared with the loaded translation rather than a literal, so the test
        // follows whatever language the app loaded.
        assertEquals(App.data.getTranslation().editProfileConfirmDeleteAccount, text(dialog.getWindow().getDecorView(), R.id.dialog_alert_message_tv));
        dialog.findViewById(R.id.dialog_alert_right_btn).performClick();

        // Two hops: the confirmed delete starts one activity, which in turn leads to the login
        // screen.
        Activity login = TestDriver.next(TestDriver.next(main));
        assertTrue(login instanceof NewLoginActivity);
        // Entering the deleted account's email and pressing next must bring up the error text
        // instead of the password step, which shows the backend no longer knows it.
        login.<android.widget.EditText>findViewById(R.id.identifier_edit).setText("anna@example.com");
        login.findViewById(R.id.next_button).performClick();
        TestDriver.waitUntil("the sign-in screen answers", () -> login.findViewById(R.id.error_text).getVisibility() == View.VISIBLE);
        // The expected error is the translation with its [email] placeholder replaced by the
        // address that was entered.
        assertEquals(App.data.getTranslation().loginEmailContainerError.replace("[email]", "anna@example.com"),
                text(login.getWindow().getDecorView(), R.id.error_text));
    }

    /** A search asked again from the keyboard keeps its results, in both kinds of list. */
    @Test
    public void aSearchAskedAgainFromTheKeyboardKeepsItsResults() {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        MoreScreens.open(main);
        // Both tiles open a list screen with the same attendee_list ids, so one loop covers both
        // kinds of list.
        for (String tile : List.of("Speakers and exhibitors", "Members")) {
            View list = MoreScreens.tapTile(main, tile).getView();
            ListView results = list.findViewById(R.id.attendee_list_lv);
            TestDriver.waitUntil(tile + " are listed", () -> results.getCount() > 0);
            // The full count taken before searching is the upper bound the narrowed result must
            // stay under.
            int all = results.getCount();
            EditText search = list.findViewById(R.id.attendee_list_search_et);
            search.setText("ben");
            // Waiting for a count strictly between zero and all shows the search both ran and
            // matched something.
            TestDriver.waitUntil("the search narrows " + tile, () -> results.getCount() > 0 && results.getCount() < all);
            int found = results.getCount();

            // Submitting the same query from the keyboard's search action must neither empty nor
            // reset the filtered list.
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            // Any request set off by the action is let through before the count is compared, so a
            // late reload would still be caught.
            TestDriver.letAnswersArrive();
            assertEquals(found, results.getCount());
            back(main);
        }
    }

    /** Taps the view and returns the screen it opens. */
    private static Fragment tap(MainFragmentActivity main, int id) {
        // Kept by identity so the wait can tell when a different fragment is on top.
        Fragment before = TestDriver.topFragment(main);
        main.findViewById(id).performClick();
        TestDriver.waitUntil("a screen opens", () -> TestDriver.topFragment(main) != before);
        Fragment opened = TestDriver.topFragment(main);
        // The About screen is left open so the caller can read its view and then go back itself;
        // every other screen is popped at once.
        if (!(opened instanceof AboutFragment)) {
            back(main);
        }
        return opened;
    }

    /**
     * Fails the test unless the screen is the web view fragment, then returns the url it was
     * opened with.
     */
    private static String webPage(Fragment page) {
        assertTrue(page instanceof TileButtonWebViewFragment);
        return page.getArguments().getString("url");
    }
}
