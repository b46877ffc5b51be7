/*
 * Signs in as Anna, waits for her five-page menu with the feed first, and checks that each card
 * and some rows inside cards open their screen. card() looks a card up by its title on every call
 * instead of keeping a view, and returns null while it is absent, so setUp can poll for it; row()
 * fails the test instead. Card taps go through the card's homefeed_item_button_container. Cards
 * that only switch the menu pager are checked by its current page and undone with backHome.
 */
package com.zenredor.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.BarcodeScanPDF417Fragment;
import com.zenredor.fragments.ProfileQRCodeFragment;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.fragments.UserfeedFragment;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.menu.MenuFragment;
import com.zenredor.menu.chat.list.ChatListFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.menu.more.ListProfileFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.refactored.ui.ExpoFPFragment;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;
import com.zenredor.v2.fragments.ProfileMainFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home feed of an event that has one: the server's cards in order, and every card and row
 * opening its screen; the recommendations end the tutorial that they show.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {

    private BackendServer backend;
    private MainFragmentActivity main;
    private UserfeedFragment feed;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
        main = TestDriver.launchSignedIn("token-anna");
        MainScreenTest.waitForPages(main.getMenuFragment(), UserfeedFragment.class, Fragment.class, Fragment.class,
                Fragment.class, Fragment.class);
        // The feed is page 0 of the menu pager; the cast holds because waitForPages was given
        // UserfeedFragment for that position.
        feed = (UserfeedFragment) main.getMenuFragment().getMenuViewPagerItem(0);
        // The Floor plan card serves as the sign that the cards are drawn; card returns null until
        // then, so the wait keeps polling.
        TestDriver.waitUntil("the feed shows its cards", () -> card("Floor plan") != null);
    }

    @Test
    public void cardsAndRowsOpenTheirScreens() {
        ViewGroup cards = feed.getView().findViewById(R.id.feeditems_container);
        assertEquals("Recommended for you", title(cards.getChildAt(0)));
        // Only the first card's place is checked, but the count pins the feed to 14 cards, so a
        // card added or dropped by the server data fails here.
        assertEquals(14, cards.getChildCount());

        tap("Recommended for you");
        // The recommendations card brings up the swipe page with its tutorial over it, and the
        // tutorial is gone through before back returns to the menu.
        TutorialTest.goThroughTheTutorialOver(TestDriver.waitForTop(main, SwipeFragment.class).getView());
        main.onBackPressed();
        TestDriver.waitForTop(main, MenuFragment.class);
        // Cards with an argument name one bundle key and its value; null, null is passed where no
        // argument is compared.
        assertOpens("Exhibitors", ListExpandedFragment.class, "url", backend.baseUrl() + "container/1/thing/registered/detail?type_id=3");
        assertOpens("Interested in you", ListProfileFragment.class, "BUNDLE_INTERESTED_TYPE", "interested_in_you");
        assertOpens("Your interested list", ListProfileFragment.class, "BUNDLE_INTERESTED_TYPE", "interested");
        assertOpens("Your skipped list", ListProfileFragment.class, "BUNDLE_INTERESTED_TYPE", "skipped");
        assertOpens("Badges you scanned", ListProfileFragment.class, "BUNDLE_INTERESTED_TYPE", "scanned");
        assertOpens("Who scanned you", ListProfileFragment.class, "BUNDLE_INTERESTED_TYPE", "scanned_you");
        assertOpens("Your chats", ChatListFragment.class, null, null);
        assertOpens("My QR code", ProfileQRCodeFragment.class, ProfileQRCodeFragment.ARGS_SCAN_ID, "S-101");
        assertOpens("Visitor information", TileButtonWebViewFragment.class, "url", backend.baseUrl() + "pages/visitor-info.html");
        assertOpens("Floor plan", ExpoFPFragment.class, "url", backend.baseUrl() + "pages/floorplan.html");
        assertOpens("Scan a badge", BarcodeScanPDF417Fragment.class, null, null);

        ViewPager pager = main.getMenuFragment().getView().findViewById(R.id.viewpager);
        // Meeting requests and Your sessions push no screen; both switch the menu pager to page 2,
        // so the check is the current item, and backHome returns to page 0 before the next tap.
        tap("Meeting requests");
        assertEquals(2, pager.getCurrentItem());
        backHome();
        tap("Your sessions");
        assertEquals(2, pager.getCurrentItem());
        // Page 2 is read after the sessions tap, because that card also picks which tab of the
        // page is shown.
        ViewSwitcher tabs = main.getMenuFragment().getMenuViewPagerItem(2).getView().findViewById(R.id.view_switcher);
        assertEquals("the event program tab", 1, tabs.getDisplayedChild());
        backHome();

        // Rows are found inside their card's extended container; row fails when the title is
        // missing, so a renamed row stops the test here rather than at a null click.
        MainScreenTest.assertOpens(main, row("Recommended for you", "Ben Carter"), ProfileMainFragment.class, "USER_ID", 102L);
        Fragment meeting = MainScreenTest.assertOpens(main, row("Meeting requests", "Ines Jung"), MeetingFragment.class,
                MeetingFragment.ARGS_MEETING_ID, "501");
        // The meeting screen gets a second argument besides the meeting id, read from the fragment
        // that assertOpens returns.
        assertEquals("109", meeting.getArguments().getString(MeetingFragment.ARGS_MEETING_THING_ID));
        MainScreenTest.assertOpens(main, row("Your sessions", "Opening keynote"), SessionDetailsFragment.class, "ARGS_SESSION_ID", "s-101");
    }

    private void assertOpens(String cardTitle, Class<? extends Fragment> screen, String argument, Object value) {
        MainScreenTest.assertOpens(main, card(cardTitle).findViewById(R.id.homefeed_item_button_container), screen, argument, value);
    }

    /** Back from a menu page to the feed; the schedule's first-visit explanation is closed first. */
    private void backHome() {
        ViewGroup overlay = main.getMenuFragment().getView().findViewById(R.id.overlay_container);
        // An empty container means no explanation is up and the click is skipped; otherwise only
        // the first child's button is clicked.
        if (overlay.getChildCount() > 0) overlay.getChildAt(0).findViewById(R.id.overlay_button).performClick();
        main.onBackPressed();
        assertEquals(0, ((ViewPager) main.getMenuFragment().getView().findViewById(R.id.viewpager)).getCurrentItem());
    }

    /** The feed's card with this title, as shown now (the feed is redrawn when the event's data arrives). */
    private View card(String cardTitle) {
        ViewGroup cards = feed.getView().findViewById(R.id.feeditems_container);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cardTitle.equals(title(cards.getChildAt(i)))) return cards.getChildAt(i);
        }
        return null;
    }

    private View row(String cardTitle, String rowTitle) {
        ViewGroup rows = card(cardTitle).findViewById(R.id.userfeed_item_extended_container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView title = rows.getChildAt(i).findViewById(R.id.item_title);
            if (title != null && rowTitle.equals(title.getText().toString())) return rows.getChildAt(i);
        }
        fail("no row " + rowTitle + " under " + cardTitle);
        return null;
    }

    private static String title(View card) {
        return TestDriver.text(card, R.id.userfeed_item_text);
    }

    private void tap(String cardTitle) {
        // There is no null check, so the card must already be shown or this throws
        // NullPointerException.
        card(cardTitle).findViewById(R.id.homefeed_item_button_container).performClick();
    }
}
