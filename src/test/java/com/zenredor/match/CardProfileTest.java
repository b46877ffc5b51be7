/*
 * Drives the card profile of another user in Robolectric against the local backend. One test opens
 * it by tapping the selected card of the swiped stack. Another opens it directly by user id in a
 * connected state and removes that connection. A third checks the reasons-to-meet adapter's row
 * visibility with no screen at all. Each screen test signs in through MatchScreens and waits for
 * DetailedProfileFragment to reach the top before reading any of its views.
 */
package com.zenredor.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import at.intros.api.models.Rtm;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.menu.profile.detailed.DetailedProfileFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.util.adapters.RTMListAdapter;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The card profile of another person (MainFragmentActivity.showProfileDialog): a tap on a card of
 * the stack shows the person with the answers their connection state allows; a connection can be
 * removed there.
 */
@RunWith(RobolectricTestRunner.class)
public class CardProfileTest {

    private BackendServer backend;

    @Before
    public void setUp() {
        // Runs before each test, so each test starts from the backend TestDriver hands out; the
        // removal test later reads relations from this same instance.
        backend = TestDriver.backend();
    }

    @Test
    public void tapOnACardShowsThePersonWithTheAnswersTheirStateAllows() {
        MainFragmentActivity main = MatchScreens.anna();
        SwipeFragment swipe = MatchScreens.openRecommendations(main);

        // the stack reads taps from touches
        TestDriver.touch(MatchScreens.fling(swipe).getSelectedView());

        // The profile opens asynchronously, so the test waits until the fragment is on top and
        // keeps its root view for every later lookup.
        View profile = TestDriver.waitForTop(main, DetailedProfileFragment.class).getView();
        TestDriver.waitUntil("the profile shows Ben", () -> "Ben Carter".equals(TestDriver.text(profile, R.id.include_profile_view_fullname_tv)));
        assertEquals("CTO", TestDriver.text(profile, R.id.profile_headline_description_tv));
        // With no answer given yet, the swipe buttons show in place of the message and remove
        // buttons, and the next assertion requires both of those to be hidden.
        TestDriver.waitUntil("not answered yet: interested and skip are offered", () -> profile.findViewById(R.id.swipe_buttons_fl).isShown());
        assertTrue(!profile.findViewById(R.id.send_message_fl).isShown() && !profile.findViewById(R.id.layout_card_remove_handshake_btn).isShown());
    }

    @Test
    public void removeAConnectionFromTheCardProfile() {
        MainFragmentActivity main = MatchScreens.anna();
        // Opens user 109's profile without going through the stack; the wait below checks that
        // these arguments give the connected layout, with both the message and remove buttons
        // shown.
        MainFragmentActivity.showProfileDialog(109, null, null, true, true, false, "Right", "Right");
        View profile = TestDriver.waitForTop(main, DetailedProfileFragment.class).getView();
        View remove = profile.findViewById(R.id.layout_card_remove_handshake_btn);
        TestDriver.waitUntil("connected: the message button and the remove button show", () -> remove.isShown()
                && profile.findViewById(R.id.send_message_fl).isShown());
        // Ines asked Anna for a meeting: Anna may decline or accept it
        TestDriver.waitUntil("Ines's request is shown", () -> profile.findViewById(R.id.profile_meeting_header_tv).isShown());
        // The expected header is built from the loaded translation with its [user_name]
        // placeholder replaced, so the check follows whichever translation is loaded rather than a
        // fixed sentence.
        assertEquals(App.data.getTranslation().meetingsPendingMeetingForYou.replace("[user_name]", "Ines Jung"),
                TestDriver.text(profile, R.id.profile_meeting_header_tv));
        assertEquals(App.data.getTranslation().meetingsDeclineButton, TestDriver.text(profile, R.id.profile_meeting_left_btn));

        // Removal asks for confirmation first; the test confirms the newest dialog before waiting
        // for the backend to change.
        remove.performClick();
        MatchScreens.confirmLatestDialog();

        // The backend relation of user 101 to 109 must drop to has_match_none.
        TestDriver.waitUntil("Anna and Ines are no longer connected", () -> "has_match_none".equals(backend.relation(1, 101, 109)));
        TestDriver.waitUntil("the profile closes", () -> !(TestDriver.topFragment(main) instanceof DetailedProfileFragment));
        // The relation of user 101 to 110 stays has_connection, so the removal touched only the
        // one connection.
        assertEquals("has_connection", backend.relation(1, 101, 110));
    }

    /** A reasons-to-meet row made below the list's bottom is hidden, and shows again when it is reused higher up. */
    @Test
    public void aReusedReasonToMeetRowShowsAtItsNewPosition() {
        RTMListAdapter adapter = new RTMListAdapter(App.getInstance(), "FullProfile");
        adapter.addElements(Arrays.asList(new Rtm("Looking for", "Partners", false), new Rtm("Offering", "Robots", false)));
        FrameLayout list = new FrameLayout(App.getInstance());
        // Gives the parent a 300 by 100 pixel frame, so the list has a bottom edge at 100 that
        // rows are placed against.
        list.layout(0, 0, 300, 100);

        // Position 1, built with no view to reuse, falls below that bottom and gets a GONE label.
        // Passing the same row back as the convertView for position 0 must set the label VISIBLE
        // again; this fails if the adapter only ever hides a label.
        View row = adapter.getView(1, null, list);
        assertEquals(View.GONE, row.findViewById(R.id.rtm_label_tv).getVisibility());
        assertEquals(View.VISIBLE, adapter.getView(0, row, list).findViewById(R.id.rtm_label_tv).getVisibility());
    }
}
