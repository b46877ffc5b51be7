/*
 * Drives the tutorial's three cards in both places they appear: over the swipe page on Tomas's
 * first visit, and as a TutorialActivity opened from the More page for Anna. Both paths share
 * goThroughTheCards, which skips, marks interested and skips again while checking each card's
 * progress bar. HomeFeedTest reuses goThroughTheTutorialOver for the tutorial that its
 * recommendations card brings up.
 */
package com.zenredor.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.menu.more.MoreFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.tutorial.TutorialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tutorial cards: shown over the swipe page on its first visit and from More; each is skipped
 * or marked interested, the bar shows how far along the tutorial is, and after the last one the
 * real cards are there.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Before
    public void setUp() {
        TestDriver.backend();
    }

    @Test
    public void firstVisitOfTheSwipePageShowsTheTutorialThenTheCards() {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-tomas");
        // For Tomas the swipe page is page 0, and the tutorial container is looked up inside that
        // page's view.
        MainScreenTest.waitForPages(main.getMenuFragment(), SwipeFragment.class, Fragment.class, Fragment.class, Fragment.class);
        View swipePage = main.getMenuFragment().getMenuViewPagerItem(0).getView();

        goThroughTheTutorialOver(swipePage);

        SwipeFlingAdapterView cards = swipePage.findViewById(R.id.fragment_menu_swipe_fling_sf);
        // A non-empty fling view after the tutorial shows the people's cards have taken its place.
        TestDriver.waitUntil("the people of the event are shown", () -> cards.getChildCount() > 0);
    }

    @Test
    public void moreOpensTheTutorialOnItsOwnScreen() {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        MainScreenTest.waitForPages(main.getMenuFragment(), Fragment.class, Fragment.class, Fragment.class, Fragment.class,
                MoreFragment.class);
        // More is page 4 of Anna's menu; the toolbar tap comes before the tutorial entry on that
        // page is clicked.
        main.getMenuFragment().getView().findViewById(R.id.toolbar_more_fl).performClick();
        main.getMenuFragment().getMenuViewPagerItem(4).getView().findViewById(R.id.fragment_more_tutorial_fl).performClick();

        Activity tutorial = TestDriver.next(main);
        assertTrue(tutorial instanceof TutorialActivity);
        goThroughTheCards(tutorial.findViewById(R.id.activity_tutorial_sfav));

        // Going through the last card finishes the tutorial activity.
        assertTrue(tutorial.isFinishing());
    }

    /** Waits for the tutorial over the swipe page, goes through its cards and checks that it is gone. */
    static void goThroughTheTutorialOver(View swipePage) {
        View tutorial = swipePage.findViewById(R.id.fragment_menu_swipe_tutorial_fl);
        TestDriver.waitUntil("the tutorial cards are shown", () -> tutorial.findViewById(R.id.activity_tutorial_sfav) != null);
        goThroughTheCards(tutorial.findViewById(R.id.activity_tutorial_sfav));
        // The container itself must be hidden once the third card has left.
        assertEquals(View.GONE, tutorial.getVisibility());
    }

    /** Skips the first card, is interested in the second, skips the third. */
    private static void goThroughTheCards(SwipeFlingAdapterView cards) {
        String[] names = {"Ben Carter", "Clara Diaz", "Jonas Klein"};
        int[] buttons = {R.id.card_skip_button, R.id.card_interested_button, R.id.card_skip_button};
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            TestDriver.waitUntil(name + "'s card is on top", () -> cards.getSelectedView() != null
                    && name.equals(((TextView) cards.getSelectedView().findViewById(R.id.card_name_tv)).getText().toString()));
            View card = cards.getSelectedView();
            // Progress is 100 / 3 in int arithmetic, which is 33, times the card's place: 33, 66
            // and 99 for the three cards, so the bar never reads 100 here.
            assertEquals(100 / 3 * (i + 1), ((ProgressBar) card.findViewById(R.id.card_progressbar)).getProgress());
            card.findViewById(buttons[i]).performClick();
            // Compares by identity with the card just tapped, so the next round does not read the
            // old card before it is replaced.
            TestDriver.waitUntil(name + "'s card is gone", () -> cards.getSelectedView() != card);
        }
    }
}
