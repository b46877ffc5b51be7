/*
 * Runs Anna's recommendations in Local Expo through the MatchScreens helpers, then checks the
 * outcome on the server through backend.relation and backend.records. MatchScreens.anna sets both
 * first-swipe preferences, so the first interested or skip tap raises a dialog that
 * confirmLatestDialog accepts and whose message names the person. Ids 101 and 102 are Anna and
 * Ben, as the sent message's sender and recipient show. The last test empties a one-person stack
 * of a newly joined forum and checks both buttons the empty stack offers.
 */
package com.zenredor.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.menu.swipe.Community.CommunityFilterDialogFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.menu.swipe.SwipeMatchDialogFragment;

import java.util.List;

import at.intros.api.models.User;
import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Swiping the recommendations of the current event (Anna in Local Expo): interested and skip with
 * the confirmation the first swipe of each kind asks for, a match when the other person said yes
 * before, and the match dialog's message and meeting request.
 */
@RunWith(RobolectricTestRunner.class)
public class SwipeTest {

    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void interestedInSomeoneWhoSaidYesConnectsAndTheMatchDialogSendsTheMessage() {
        SwipeFragment swipe = MatchScreens.openRecommendations(MatchScreens.anna());
        assertEquals("Ben Carter", MatchScreens.topCard(swipe).getName());

        MatchScreens.tapOnTopCard(swipe, R.id.card_interested_button);
        // Ben said yes before, so after the confirmation the interested swipe becomes a match and
        // the match dialog opens.
        assertTrue(MatchScreens.confirmLatestDialog().contains("Ben Carter"));
        SwipeMatchDialogFragment match = waitForMatchDialog(swipe);

        TestDriver.waitUntil("Ben and Anna are connected", () -> "has_connection".equals(backend.relation(1, 101, 102)));
        assertEquals("Clara Diaz", MatchScreens.topCard(swipe).getName());
        EditText message = match.getView().findViewById(R.id.dialog_match_suggested_tv);
        message.setText("Hi Ben, robots at booth B3?");
        match.getView().findViewById(R.id.dialog_fragment_match_message_btn).performClick();
        // The wait needs the recipient as well as a record, since the last record could be another
        // message; lastMessage returns null while none are stored.
        TestDriver.waitUntil("the message reaches Ben", () -> lastMessage() != null && lastMessage().get("recipient_id").getAsInt() == 102);
        assertEquals("Hi Ben, robots at booth B3?", lastMessage().get("message").getAsString());
        assertEquals(101, lastMessage().get("sender_id").getAsInt());
    }

    @Test
    public void matchDialogRequestsAMeetingWhenTheCheckAllowsIt() {
        MainFragmentActivity main = MatchScreens.anna();
        SwipeFragment swipe = MatchScreens.openRecommendations(main);
        MatchScreens.tapOnTopCard(swipe, R.id.card_interested_button);
        MatchScreens.confirmLatestDialog();
        SwipeMatchDialogFragment match = waitForMatchDialog(swipe);
        View request = match.getView().findViewById(R.id.dialog_fragment_match_request_meeting_btn);
        // The click is held back until the button is VISIBLE, which the test takes as the meeting
        // check's answer.
        TestDriver.waitUntil("the meeting check allows a request", () -> request.getVisibility() == View.VISIBLE);

        request.performClick();

        CreateMeetingFragment meeting = TestDriver.waitForTop(main, CreateMeetingFragment.class);
        // The meeting screen receives the whole User as a Serializable under the key user.
        assertEquals("Ben Carter", ((User) meeting.getArguments().getSerializable("user")).getName());
    }

    @Test
    public void skipAsksOnceThenTakesThePersonOffTheStack() {
        SwipeFragment swipe = MatchScreens.openRecommendations(MatchScreens.anna());

        MatchScreens.tapOnTopCard(swipe, R.id.card_skip_button);
        assertTrue(MatchScreens.confirmLatestDialog().contains("Ben Carter"));
        // has_match_no between 101 and 102 is the server's record of Anna skipping Ben.
        TestDriver.waitUntil("the skip is recorded", () -> "has_match_no".equals(backend.relation(1, 101, 102)));
        assertEquals("Clara Diaz", MatchScreens.topCard(swipe).getName());

        // No confirmLatestDialog follows this tap, so the record arriving shows the second skip
        // needed no accepted dialog.
        MatchScreens.tapOnTopCard(swipe, R.id.card_skip_button);
        TestDriver.waitUntil("the second skip is recorded without asking", () -> "has_match_no".equals(backend.relation(1, 101, 103)));
        assertEquals("David Evans", MatchScreens.topCard(swipe).getName());
    }

    @Test
    public void emptyStackOffersSwipeAgainAndSwitch() {
        MainFragmentActivity main = MatchScreens.anna();
        CommunityFilterDialogFragment overlay = MatchScreens.openOverlay(main);
        // The forum is joined from the discover list, then opened from the joined list; its
        // profile's swipe button reads Meet Members once the join has gone through.
        overlay.getView().findViewById(R.id.community_overlay_discover_btn).performClick();
        MatchScreens.row(overlay.getView().findViewById(R.id.community_overlay_discover_lv), "Open Retail Forum")
                .findViewById(R.id.list_item_community_toggle_tb).performClick();
        overlay.getView().findViewById(R.id.community_overlay_joined_btn).performClick();
        MatchScreens.row(overlay.getView().findViewById(R.id.community_overlay_joined_lv), "Open Retail Forum").performClick();
        View profile = MatchScreens.waitForProfile(main, "Open Retail Forum");
        TestDriver.waitUntil("the forum is joined", () -> ((TextView) profile.findViewById(R.id.community_swipe_btn)).getText().toString().equals("Meet Members"));
        profile.findViewById(R.id.community_swipe_btn).performClick();
        SwipeFragment home = (SwipeFragment) main.getMenuFragment().getMenuViewPagerItem(0);
        // Meet Members lands on menu page 0, whose stack must hold exactly the forum's one member.
        TestDriver.waitUntil("the home page stacks the forum's one member", () -> home.getView() != null && MatchScreens.fling(home).isShown()
                && MatchScreens.fling(home).getAdapter().getCount() == 1 && "Mira Novak".equals(MatchScreens.topCard(home).getName()));

        // a stack of one asks for more cards; a load still on its way would bring the skipped member back
        TestDriver.letAnswersArrive();
        MatchScreens.tapOnTopCard(home, R.id.card_skip_button);
        MatchScreens.confirmLatestDialog();
        View swipeAgain = home.getView().findViewById(R.id.fragment_menu_swipe_again_overlay_communities_btn);
        // With the only card skipped the adapter is empty and both overlay buttons show: swipe
        // again and switch.
        TestDriver.waitUntil("the empty stack offers to swipe again", () -> MatchScreens.fling(home).getAdapter().getCount() == 0 && swipeAgain.isShown());
        assertTrue(home.getView().findViewById(R.id.fragment_menu_swipe_no_more_overlay_communities_btn).isShown());

        swipeAgain.performClick();
        TestDriver.waitUntil("the skipped member is back", () -> MatchScreens.fling(home).getAdapter().getCount() == 1 && MatchScreens.fling(home).isShown());
        // Swiping again sets Anna's relation to member 113 back to has_match_none and stacks that
        // member again.
        assertEquals("has_match_none", backend.relation(5, 101, 113));

        home.getView().findViewById(R.id.fragment_menu_swipe_no_more_overlay_communities_btn).performClick();
        // The no-more button reopens the events overlay.
        TestDriver.waitForTop(main, CommunityFilterDialogFragment.class);
    }

    private static SwipeMatchDialogFragment waitForMatchDialog(SwipeFragment swipe) {
        // The match dialog is a child of the swipe fragment tagged with its class name; the wait
        // also needs its view, which the text check below reads.
        String tag = SwipeMatchDialogFragment.class.getName();
        TestDriver.waitUntil("the match dialog opens", () -> swipe.getChildFragmentManager().findFragmentByTag(tag) != null
                && swipe.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        SwipeMatchDialogFragment match = (SwipeMatchDialogFragment) swipe.getChildFragmentManager().findFragmentByTag(tag);
        assertTrue(TestDriver.text(match.getView(), R.id.dialog_fragment_match_text3_tv).contains("Ben Carter"));
        return match;
    }

    private JsonObject lastMessage() {
        List<JsonObject> messages = backend.records("messages");
        // Records are taken in stored order, the last one as the newest, and null when there are
        // none.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }
}
