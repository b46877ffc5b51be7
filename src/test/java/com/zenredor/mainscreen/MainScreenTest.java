/*
 * Robolectric tests of the main screen's menu under different events. Each test resets the
 * backend, launches the app signed in with a stored token, and uses waitForPages to wait until the
 * menu's pager holds the expected page classes in order. The current event decides which pages
 * exist. makeCurrentEvent switches that event on the server with a raw PUT before launch, so the
 * app loads it at start. Toolbar slot clicks are then checked against pager indexes, which shift
 * when a page is missing, and back presses are checked against the pager, the overlay and the top
 * fragment.
 */
package com.zenredor.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import at.intros.api.models.Container;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.HostedBuyerInfoFragment;
import com.zenredor.fragments.NotificationsListFragment;
import com.zenredor.fragments.ScheduleFragment;
import com.zenredor.fragments.UserfeedFragment;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.chat.list.ChatListFragment;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.profile.ProfileFragment;
import com.zenredor.menu.swipe.Community.CommunityProfileDialogFragment;
import com.zenredor.menu.swipe.SwipeFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen after sign-in: which pages its pager holds for the current event, the bottom
 * toolbar switching them, the unread dots, the profile and event icons and the back key.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs before each test, so the server and the process-wide state start from the seed and an
     * earlier test's screens cannot react.
     */
    @Before
    public void setUp() {
        TestDriver.backend();
    }

    @Test
    public void toolbarSwitchesPagesDotsIconsAndBackWork() {
        // The expected pages fix the indexes used below: feed 0, chats 1, schedule 2,
        // notifications 3, more 4.
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        MenuFragment menu = main.getMenuFragment();
        ViewPager pager = waitForPages(menu, UserfeedFragment.class, ChatListFragment.class, ScheduleFragment.class,
                NotificationsListFragment.class, MoreFragment.class);
        View toolbar = menu.getView().findViewById(R.id.toolbar);

        // Anna has an unread message and a meeting request to answer
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.toolbar_unread_chats_indicator).getVisibility());
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.toolbar_unread_meetings_indicator).getVisibility());

        // The schedule slot is tapped only once the program has been loaded into App.data.
        TestDriver.waitUntil("the event program has arrived", () -> !App.data.isEventProgramEmpty());
        toolbar.findViewById(R.id.toolbar_meetings_fl).performClick();
        // The meetings slot leads to the schedule page, at index 2.
        assertEquals(2, pager.getCurrentItem());
        // the first visit of the schedule explains it over the menu; back waits until it is closed
        ViewGroup overlay = menu.getView().findViewById(R.id.overlay_container);
        main.onBackPressed();
        assertEquals(2, pager.getCurrentItem());
        // The overlay's own button closes it, which leaves its container with no children.
        overlay.findViewById(R.id.overlay_button).performClick();
        assertEquals(0, overlay.getChildCount());
        View notificationsDot = toolbar.findViewById(R.id.toolbar_unread_notifications_indicator);
        // The notifications dot appears only after its data arrives, so it is waited for rather
        // than asserted at once.
        TestDriver.waitUntil("the unread notifications dot shows", () -> notificationsDot.getVisibility() == View.VISIBLE);
        toolbar.findViewById(R.id.toolbar_notifications_fl).performClick();
        assertEquals(3, pager.getCurrentItem());
        // Opening the notifications page clears the dot immediately, with no wait.
        assertEquals(View.GONE, notificationsDot.getVisibility());
        toolbar.findViewById(R.id.toolbar_more_fl).performClick();
        assertEquals(4, pager.getCurrentItem());
        toolbar.findViewById(R.id.toolbar_chats_fl).performClick();
        assertEquals(1, pager.getCurrentItem());

        // Back from chats goes to page 0, not to More, the page visited just before.
        main.onBackPressed();
        assertEquals(0, pager.getCurrentItem());

        // The profile icon puts ProfileFragment over the menu, and back removes it so the menu is
        // on top again.
        menu.getView().findViewById(R.id.profile_icon_container).performClick();
        TestDriver.waitForTop(main, ProfileFragment.class);
        main.onBackPressed();
        TestDriver.waitForTop(main, MenuFragment.class);

        menu.getView().findViewById(R.id.event_icon_container).performClick();
        CommunityProfileDialogFragment event = TestDriver.waitForTop(main, CommunityProfileDialogFragment.class);
        // The event profile receives the current event as a serialized Container under the key
        // container; here that is the seeded event with id 1.
        assertEquals(1, ((Container) event.getArguments().getSerializable("container")).getId());
        assertEquals("only the owner sees the reference code", View.GONE, event.getView().findViewById(R.id.community_reference_code_ll).getVisibility());
        main.onBackPressed();
        TestDriver.waitForTop(main, MenuFragment.class);

        // Back with only the menu left finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * An event without chat: no chats page and no chats slot, yet every other slot reaches its own
     * page, and going to More leaves the notifications unread.
     */
    @Test
    public void eventWithoutChatHasNoChatsPage() {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-tomas");
        MenuFragment menu = main.getMenuFragment();
        // Without a chat page the indexes shift down: swipe 0, schedule 1, notifications 2, more
        // 3.
        ViewPager pager = waitForPages(menu, SwipeFragment.class, ScheduleFragment.class, NotificationsListFragment.class,
                MoreFragment.class);
        View toolbar = menu.getView().findViewById(R.id.toolbar);
        // The slot of the missing page is hidden.
        assertEquals(View.GONE, toolbar.findViewById(R.id.toolbar_chats_fl).getVisibility());

        toolbar.findViewById(R.id.toolbar_meetings_fl).performClick();
        // The meetings slot still leads to the schedule page, now at index 1.
        assertEquals(1, pager.getCurrentItem());
        View notificationsDot = toolbar.findViewById(R.id.toolbar_unread_notifications_indicator);
        TestDriver.waitUntil("the unread notifications dot shows", () -> notificationsDot.getVisibility() == View.VISIBLE);
        toolbar.findViewById(R.id.toolbar_more_fl).performClick();
        assertEquals(3, pager.getCurrentItem());
        // Unlike the notifications page, More leaves the dot showing.
        assertEquals(View.VISIBLE, notificationsDot.getVisibility());
        toolbar.findViewById(R.id.toolbar_notifications_fl).performClick();
        assertEquals(2, pager.getCurrentItem());
        // The notifications slot maps to index 2 here and clears the dot once it is reached.
        assertEquals(View.GONE, notificationsDot.getVisibility());
    }

    /**
     * Before a hosted-buyer event opens, four placeholders and More; the event icon and the search
     * are hidden, and More is still reached although the event has no chat.
     */
    @Test
    public void hostedBuyerEventBeforeItOpensShowsPlaceholdersAndMore() throws Exception {
        // The event is switched on the server before launch, so the app loads it at start.
        makeCurrentEvent("token-anna", 2);
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        MenuFragment menu = main.getMenuFragment();
        // Four placeholder pages plus More make five, so More is at index 4 even though there is
        // no chat page.
        ViewPager pager = waitForPages(menu, HostedBuyerInfoFragment.class, HostedBuyerInfoFragment.class,
                HostedBuyerInfoFragment.class, HostedBuyerInfoFragment.class, MoreFragment.class);
        // INVISIBLE, unlike GONE, keeps the space of the icon and the search in the header.
        assertEquals(View.INVISIBLE, menu.getView().findViewById(R.id.event_icon_container).getVisibility());
        assertEquals(View.INVISIBLE, menu.getView().findViewById(R.id.search_top_container).getVisibility());

        menu.getView().findViewById(R.id.toolbar_more_fl).performClick();
        assertEquals(4, pager.getCurrentItem());
    }

    @Test
    public void eventWithChatButNoFeedStartsOnSwiping() throws Exception {
        // Event 4 leads to the swiping page first, with the other four pages in the five-page
        // order.
        makeCurrentEvent("token-anna", 4);
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        waitForPages(main.getMenuFragment(), SwipeFragment.class, ChatListFragment.class, ScheduleFragment.class,
                NotificationsListFragment.class, MoreFragment.class);
    }

    /**
     * Waits until the menu's pager holds pages of these classes (the adapter is rebuilt as the
     * event's data arrives) and returns the pager.
     */
    @SafeVarargs
    static ViewPager waitForPages(MenuFragment menu, Class<? extends Fragment>... pages) {
        // The menu's view must already exist, since getView is dereferenced at once.
        ViewPager pager = menu.getView().findViewById(R.id.viewpager);
        TestDriver.waitUntil("the pager holds " + pages.length + " pages of the expected kinds", () -> {
            // The adapter is read on every round because it may be replaced as data arrives. The
            // count is checked first, so a shorter adapter fails before a missing position is
            // asked for.
            if (pager.getAdapter() == null || pager.getAdapter().getCount() != pages.length) return false;
            for (int i = 0; i < pages.length; i++) {
                // Classes are matched with isInstance, so a subclass of an expected page also
                // matches, and the same class may appear more than once, as the placeholders do.
                if (!pages[i].isInstance(menu.getMenuViewPagerItem(i))) return false;
            }
            return true;
        });
        return pager;
    }

    /**
     * Taps the view, checks that it opens the screen (with the argument's value, given one), goes
     * back to the menu and returns the screen.
     */
    static Fragment assertOpens(MainFragmentActivity main, View tapped, Class<? extends Fragment> screen, String argument, Object value) {
        // The argument check is skipped when argument is null; otherwise value is compared by
        // equals with that entry of the fragment's arguments.
        tapped.performClick();
        Fragment opened = TestDriver.waitForTop(main, screen);
        if (argument != null) assertEquals(value, opened.getArguments().get(argument));
        // Back must bring the menu back on top before this returns, so the next call starts from
        // the menu.
        main.onBackPressed();
        TestDriver.waitForTop(main, MenuFragment.class);
        return opened;
    }

    /** Makes the event the person's current one on the server, as joining it does. */
    static void makeCurrentEvent(String token, int eventId) throws Exception {
        // getResponseCode sends the PUT, which has no body, and the server must answer 200.
        assertEquals(200, TestDriver.call("PUT", "container/" + eventId + "/thing/user_id", token).getResponseCode());
    }
}
