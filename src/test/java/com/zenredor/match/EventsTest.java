/*
 * Robolectric tests of the events overlay and an event's profile, each starting from a reset
 * backend and a signed-in session reached through MatchScreens. The tests act through the
 * overlay's lists, the profile's buttons and its action sheet dialog. They check the server side
 * through member, which reads the person's container ids from the backend, and the app side
 * through App.data and the logged user. Dialogs are found as the latest one Robolectric has
 * recorded, so each dialog is read right after the action that shows it.
 */
package com.zenredor.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.zenredor.App;
import com.zenredor.DeeplinkingHandlerActivity;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.menu.swipe.Community.CommunityEnterCodeFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.menu.swipe.SwipeFragment;

import localbackend.BackendServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Events ("communities") as Anna sees them: the overlay of her events and the recommended ones
 * with a search by name, joining (a private event asks for its code), switching the event she
 * swipes in, the event's profile with its tiles and her connections there, leaving, deleting the
 * event she owns, sharing, and the welcome when the app was opened from an event's shared link.
 */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    /**
     * Set anew in setUp; member reads the person's memberships from it.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void eventProfileShowsDetailsTilesAndMyConnectionsThere() {
        MainFragmentActivity main = MatchScreens.anna();
        // The event icon is tapped only once the menu holds event 1, the event whose profile is
        // checked below.
        TestDriver.waitUntil("the menu knows the event", () -> App.data.getContainer() != null && App.data.getContainer().getId() == 1);

        main.findViewById(R.id.event_icon_container).performClick();

        View profile = MatchScreens.waitForProfile(main, "Local Expo");
        assertEquals("A trade fair for logistics and robotics.", TestDriver.text(profile, R.id.community_description_tv));
        // The connection count fills in after the profile first shows, so it is polled as text.
        TestDriver.waitUntil("my two connections there are counted", () -> "2".equals(TestDriver.text(profile, R.id.community_profile_connections_number_tv)));
        ViewGroup tiles = profile.findViewById(R.id.community_tile_buttons_gl);
        assertTrue(tiles.isShown());
        // Only the first tile's label is checked.
        assertEquals("Exhibitors", ((TextView) tiles.getChildAt(0).findViewById(R.id.tile_text_tv)).getText().toString());
    }

    @Test
    public void searchJoinAndSwitchToTheJoinedEvent() {
        MainFragmentActivity main = MatchScreens.anna();
        CommunityFilterDialogFragment overlay = MatchScreens.openOverlay(main);
        ((EditText) overlay.getView().findViewById(R.id.community_overlay_search_et)).setText("Retail");

        ListView results = overlay.getView().findViewById(R.id.community_overlay_search_lv);
        // row finds the result by its visible name. Its toggle joins the event, and the membership
        // is confirmed on the server, not on screen.
        MatchScreens.row(results, "Open Retail Forum").findViewById(R.id.list_item_community_toggle_tb).performClick();
        TestDriver.waitUntil("Anna is a member of the forum", () -> member(5));

        overlay.getView().findViewById(R.id.community_overlay_joined_btn).performClick();
        MatchScreens.row(overlay.getView().findViewById(R.id.community_overlay_joined_lv), "Open Retail Forum").performClick();
        View profile = MatchScreens.waitForProfile(main, "Open Retail Forum");
        TestDriver.waitUntil("the profile offers to meet the members", () -> ((TextView) profile.findViewById(R.id.community_swipe_btn)).getText().toString().equals("Meet Members"));
        profile.findViewById(R.id.community_swipe_btn).performClick();
        // The switch of the current event runs before the logged user and App.data are read.
        TestDriver.settle();

        // getCurrentContainerId is cast to int so that the long overload of assertEquals is chosen
        // rather than the Object one.
        assertEquals(5, (int) App.getInstance().getLoggedUser().getCurrentContainerId());
        assertEquals("Open Retail Forum", App.data.getContainer().getName());
    }

    @Test
    public void privateEventAsksForItsCodeAndAWrongCodeIsRefused() {
        MainFragmentActivity main = MatchScreens.anna();
        CommunityFilterDialogFragment overlay = MatchScreens.openOverlay(main);
        overlay.getView().findViewById(R.id.community_overlay_discover_btn).performClick();
        ListView recommended = overlay.getView().findViewById(R.id.community_overlay_discover_lv);
        MatchScreens.row(recommended, "Open Retail Forum");

        MatchScreens.row(recommended, "Founders Circle").findViewById(R.id.list_item_community_toggle_tb).performClick();
        CommunityEnterCodeFragment code = TestDriver.waitForTop(main, CommunityEnterCodeFragment.class);
        TextView error = code.getView().findViewById(R.id.gripenter_error_tv);
        ((EditText) code.getView().findViewById(R.id.gripenter_et)).setText("FOUNDRES");
        // The misspelt code is sent first, so the test sees a refusal before a success.
        code.getView().findViewById(R.id.gripenter_btn).performClick();
        TestDriver.waitUntil("the wrong code is refused", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("This code is not correct, please try again.", error.getText().toString());
        // After the refusal the server still holds no membership in event 3.
        assertFalse(member(3));

        ((EditText) code.getView().findViewById(R.id.gripenter_et)).setText("FOUNDERS");
        code.getView().findViewById(R.id.gripenter_btn).performClick();
        TestDriver.waitUntil("Anna is a member of the circle", () -> member(3));
        // A correct code both joins the event and makes it the current one in the app's logged
        // user.
        TestDriver.waitUntil("the circle is her current event", () -> App.getInstance().getLoggedUser().getCurrentContainerId() == 3);
    }

    @Test
    public void leaveAnEventFromItsProfile() {
        MainFragmentActivity main = MatchScreens.anna();
        CommunityFilterDialogFragment overlay = MatchScreens.openOverlay(main);
        MatchScreens.row(overlay.getView().findViewById(R.id.community_overlay_joined_lv), "Robotics Summit").performClick();
        View profile = MatchScreens.waitForProfile(main, "Robotics Summit");

        Dialog sheet = openSettings(profile);
        // The sheet offers leaving to a member of the event.
        assertTrue(sheet.findViewById(R.id.leave_community).isShown());
        assertFalse("only the owner may delete", sheet.findViewById(R.id.deactivate_community).isShown());
        sheet.findViewById(R.id.leave_community).performClick();
        MatchScreens.confirmLatestDialog();

        TestDriver.waitUntil("Anna left the summit", () -> !member(2));
        // Leaving one event keeps the others; the membership in event 1 stays.
        assertTrue(member(1));
    }

    @Test
    public void ownerSharesAndDeletesHerEvent() {
        MainFragmentActivity main = MatchScreens.anna();
        CommunityFilterDialogFragment overlay = MatchScreens.openOverlay(main);
        ListView joined = overlay.getView().findViewById(R.id.community_overlay_joined_lv);
        MatchScreens.row(joined, "Vienna Logistics Meetup").findViewById(R.id.list_item_community_toggle_tb).performClick();
        MatchScreens.row(joined, "Vienna Logistics Meetup").performClick();
        View profile = MatchScreens.waitForProfile(main, "Vienna Logistics Meetup");

        Dialog sheet = openSettings(profile);
        sheet.findViewById(R.id.invite_network).performClick();
        // The share dialog must appear before it is read as the latest dialog.
        TestDriver.settle();
        Dialog share = ShadowDialog.getLatestDialog();
        assertEquals("Invite your network to grow the Vienna Logistics Meetup community and help them meet new people!",
                TestDriver.text(share.getWindow().getDecorView(), R.id.dialog_nalert_message_tv));
        share.findViewById(R.id.dialog_nalert_right_btn).performClick();
        // The share button started no activity.
        assertNull("without the link service there is no link to share", shadowOf(main).getNextStartedActivity());
        // The left button closes the share dialog before the sheet is opened again.
        share.findViewById(R.id.dialog_nalert_left_btn).performClick();

        sheet = openSettings(profile);
        sheet.findViewById(R.id.deactivate_community).performClick();
        // The first confirmation starts the deletion; once the server has dropped the membership,
        // a second dialog is confirmed as well.
        MatchScreens.confirmLatestDialog();
        TestDriver.waitUntil("the meetup is deleted", () -> !member(4));
        MatchScreens.confirmLatestDialog();
        TestDriver.waitUntil("the profile and the overlay close", () -> !(TestDriver.topFragment(main) instanceof CommunityProfileDialogFragment)
                && !(TestDriver.topFragment(main) instanceof CommunityFilterDialogFragment));
        // With the profile and the overlay closed, the swiping page is on top again.
        assertTrue(TestDriver.topFragment(main) instanceof SwipeFragment);
    }

    @Test
    public void appOpenedForAnEventWelcomesAndJoins() throws JSONException {
        // The launcher activity is only built, not started, and is handed a payload naming event
        // 5. The signed-in launch that follows then shows the welcome for that event.
        Robolectric.buildActivity(DeeplinkingHandlerActivity.class).get().onInitFinished(new JSONObject().put("CommunityProfile", "5"), null);
        MatchScreens.anna();

        // The dialog must be showing and must hold the explain button, so an earlier dialog does
        // not satisfy the wait.
        TestDriver.waitUntil("the welcome shows", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.gripexplain_btn) != null);
        Dialog welcome = ShadowDialog.getLatestDialog();
        assertEquals("Congratulations On Joining The Open Retail Forum Community", TestDriver.text(welcome.getWindow().getDecorView(), R.id.gripexplain_title_tv));
        // Joining happens through the welcome's button; the server membership is awaited before
        // the dialog is expected to close.
        welcome.findViewById(R.id.gripexplain_btn).performClick();

        TestDriver.waitUntil("Anna is a member of the forum", () -> member(5));
        TestDriver.waitUntil("the welcome closes", () -> !welcome.isShowing());
    }

    private boolean member(int cid) {
        // Scans the person's containers array on the server for the id and returns false when it
        // is absent.
        for (JsonElement c : backend.person(101).getAsJsonArray("containers")) {
            if (c.getAsInt() == cid) return true;
        }
        return false;
    }

    /** A tap on the event's picture opens its action sheet. */
    private static Dialog openSettings(View profile) {
        // A tap on the event's picture opens the sheet, which then has time to show before it is
        // read as the latest dialog.
        profile.findViewById(R.id.community_image_layout_ll).performClick();
        TestDriver.settle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }
}
