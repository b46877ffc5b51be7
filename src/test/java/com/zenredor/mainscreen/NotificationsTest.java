/*
 * Signs in as Anna, opens the notifications page from the toolbar and waits for its eight rows
 * before each test. One test taps the newest row and checks both the screen it opens and that the
 * server record, polled through backend.records, gains a true action_flag; the other taps rows 1
 * to 7 and checks where each leads. row() scrolls a position into view and waits for its holder,
 * so rows not yet laid out can be tapped.
 */
package com.zenredor.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonObject;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.NotificationsListFragment;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.chat.ChatFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.menu.more.ListProfileFragment;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;
import com.zenredor.v2.fragments.ProfileMainFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The notifications page: the event's notifications, newest first; a tap marks one on the server
 * and opens what it is about.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private BackendServer backend;
    private MainFragmentActivity main;
    private RecyclerView list;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
        main = TestDriver.launchSignedIn("token-anna");
        View toolbar = main.getMenuFragment().getView().findViewById(R.id.toolbar);
        // Notifications are page 3 of the five-page menu, and the list is read from that page
        // after the toolbar tap.
        MainScreenTest.waitForPages(main.getMenuFragment(), Fragment.class, Fragment.class, Fragment.class,
                NotificationsListFragment.class, Fragment.class);
        toolbar.findViewById(R.id.toolbar_notifications_fl).performClick();
        list = main.getMenuFragment().getMenuViewPagerItem(3).getView().findViewById(R.id.recycler);
        // Eight is the whole list the tests rely on; they address rows 0 to 7 by position.
        TestDriver.waitUntil("the notifications are listed", () -> list.getAdapter().getItemCount() == 8);
    }

    @Test
    public void tapMarksTheNotificationAndOpensWhatItIsAbout() {
        View newest = row(0);
        assertEquals("Ben Carter viewed your profile.", ((TextView) newest.findViewById(R.id.notification_text)).getText().toString());
        // a day old: told by its weekday
        assertTrue(((TextView) newest.findViewById(R.id.notification_date)).getText().toString().matches("\\w+day at \\d\\d:\\d\\d"));

        newest.performClick();

        ProfileMainFragment profile = TestDriver.waitForTop(main, ProfileMainFragment.class);
        assertEquals(102, profile.getArguments().getLong("USER_ID"));
        TestDriver.waitUntil("the server marks the notification", () -> {
            for (JsonObject n : backend.records("notifications")) {
                // Only the record with this uuid decides; a missing or false action_flag keeps the
                // wait going, and so does a list with no such record.
                if ("n-view_profile".equals(n.get("uuid").getAsString())) return n.has("action_flag") && n.get("action_flag").getAsBoolean();
            }
            return false;
        });
    }

    /** Each action opens its own screen (rows newest first). */
    @Test
    public void actionsRouteToTheirScreens() {
        assertOpens(1, ListProfileFragment.class, "BUNDLE_INTERESTED_TYPE", "interested_in_you");
        assertOpens(2, SessionDetailsFragment.class, "ARGS_SESSION_ID", "s-101");
        assertOpens(3, TileButtonWebViewFragment.class, "url", backend.baseUrl() + "pages/visitor-info.html");
        assertOpens(4, ChatFragment.class, "CHAT_ID", 109L);
        assertOpens(5, MeetingFragment.class, MeetingFragment.ARGS_MEETING_ID, "501");
        assertOpens(6, ProfileFragment.class, null, null);

        // The last row switches the menu pager to page 2 instead of pushing a screen, so it is
        // checked by the current item.
        row(7).performClick();
        ViewPager pager = main.getMenuFragment().getView().findViewById(R.id.viewpager);
        assertEquals(2, pager.getCurrentItem());
    }

    private void assertOpens(int position, Class<? extends Fragment> screen, String argument, Object value) {
        MainScreenTest.assertOpens(main, row(position), screen, argument, value);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the row
        // is scrolled to first and the wait covers the layout pass.
        list.scrollToPosition(position);
        TestDriver.waitUntil("row " + position + " is shown", () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
