/*
 * Drives the app's banner ads against the local backend. setUp starts a signed-in main screen and
 * waits for the More tab ads. Each test then taps a banner, reads the click the backend recorded
 * and checks which screen ends up on top. The click helper counts the backend's ad click records,
 * so each call passes the running number of that test's clicks. tick runs one pass of the ad
 * timer's reload task directly instead of waiting for the clock.
 */
package com.zenredor.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.AdLocation;

import com.google.gson.JsonObject;
import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;
import com.zenredor.ui.BannerAdView;
import com.zenredor.util.ads.AdsTimer;
import com.zenredor.v2.fragments.ProfileMainFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;

/**
 * The event's banner ads at their places (More tab, lists, agenda): they rotate on the ad timer's
 * tick, a click is logged with its place and opens the ad's profile, web page or session.
 */
@RunWith(RobolectricTestRunner.class)
public class BannerAdTest {

    /**
     * Kept so the helpers can read the recorded ad clicks and build expected page addresses from
     * the backend's base address.
     */
    private BackendServer backend;
    private MainFragmentActivity main;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
        main = TestDriver.launchSignedIn("token-anna");
        // Tests start only once the app's data reports ads for the More tab, so the banner
        // visibility check does not race the ad load.
        TestDriver.waitUntil("the event's ads are loaded", () -> App.data.hasContainerAds(AdLocation.MORE_TAB));
    }

    @Test
    public void moreTabAdsRotateOnTheTimersTickAndAClickIsLoggedAndOpensTheAdsProfile() throws Exception {
        MoreScreens.open(main);
        BannerAdView banner = main.findViewById(R.id.banner_ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // With ads loaded, the banner takes the logo's place.
        assertEquals(View.GONE, main.findViewById(R.id.logo_image).getVisibility());

        JsonObject first = click(banner, 1);
        assertEquals("thing", first.get("content_type").getAsString());
        assertEquals("MORE_TAB", first.get("source").getAsString());
        assertEquals(101, first.get("thing_id").getAsInt());
        // linkOf turns the clicked ad's id into the USER_ID that the opened profile must carry.
        assertEquals(linkOf(first), TestDriver.waitForTop(main, ProfileMainFragment.class).getArguments().getLong("USER_ID"));
        MoreScreens.back(main);

        // After one reload pass the same banner shows another ad, so the second click must log a
        // different ad_id.
        tick();
        JsonObject second = click(banner, 2);
        assertNotEquals(first.get("ad_id"), second.get("ad_id"));
        assertEquals(linkOf(second), TestDriver.waitForTop(main, ProfileMainFragment.class).getArguments().getLong("USER_ID"));
    }

    @Test
    public void listAdOpensItsWebPageAndAgendaAdItsSession() {
        MoreScreens.open(main);
        Fragment list = MoreScreens.tapTile(main, "Exhibitors");
        RecyclerView rows = list.getView().findViewById(R.id.attendee_list_rv);
        // The ad sits at adapter position 0. The wait needs both a bound view holder there and a
        // BannerAdView as its item, because the row may not be laid out yet.
        TestDriver.waitUntil("the list's ad row", () -> rows.findViewHolderForAdapterPosition(0) != null
                && rows.findViewHolderForAdapterPosition(0).itemView instanceof BannerAdView);
        // This is the first click of this test, so the helper waits for one record.
        JsonObject listClick = click((BannerAdView) rows.findViewHolderForAdapterPosition(0).itemView, 1);
        assertEquals("LISTS", listClick.get("source").getAsString());
        assertEquals(3, listClick.get("ad_id").getAsInt());
        TileButtonWebViewFragment page = TestDriver.waitForTop(main, TileButtonWebViewFragment.class);
        assertEquals(backend.baseUrl() + "pages/visitor-info.html", page.getArguments().getString("url"));
        MoreScreens.back(main);
        // The first back closes the web page and the second closes the list, which leaves the More
        // tab showing again.
        MoreScreens.back(main);

        main.findViewById(R.id.item_more_event_program_container).performClick();
        TestDriver.waitUntil("the agenda's ad row", () -> agendaAd() != null);
        // This is the second click of this test, so the helper waits until two records exist.
        JsonObject agendaClick = click(agendaAd(), 2);
        assertEquals("EVENT_AGENDA", agendaClick.get("source").getAsString());
        assertEquals("session", agendaClick.get("content_type").getAsString());
        assertEquals("s-101", TestDriver.waitForTop(main, SessionDetailsFragment.class).getArguments().getString("ARGS_SESSION_ID"));
    }

    /** Clicks the banner and returns the click the backend logged (the n-th of the test). */
    private JsonObject click(BannerAdView banner, int n) {
        banner.performClick();
        // The wait ends only when exactly n records exist. This ties each call to one new logged
        // click.
        TestDriver.waitUntil("the click is logged", () -> backend.records("adClicks").size() == n);
        // Records are read in order, so index n - 1 is the click just made.
        return backend.records("adClicks").get(n - 1);
    }

    /** The profile a More tab ad links to: Northwind's ad (1) or Atlas's (4). */
    private static long linkOf(JsonObject click) {
        // For example, ad 1 gives 201 and ad 4 gives 203. Any id other than 1 also gives 203.
        return click.get("ad_id").getAsInt() == 1 ? 201 : 203;
    }

    /** One tick of the ad timer: each registered banner shows its next ad. */
    private static void tick() throws ReflectiveOperationException {
        // The nested timer task is found by its binary name and built through its no-argument
        // constructor. This lets one reload pass run on the test thread at once.
        Constructor<?> task = Class.forName(AdsTimer.class.getName() + "$AdReloadingTimer").getDeclaredConstructor();
        task.setAccessible(true);
        ((Runnable) task.newInstance()).run();
        // Settling lets the banners redraw with their next ads before anything is clicked.
        TestDriver.settle();
    }

    /** The agenda's ad, in the row after the day's sessions (scrolled to). */
    private BannerAdView agendaAd() {
        RecyclerView sessions = main.findViewById(R.id.sessions_recycler);
        // This returns null while the agenda list, its adapter or its rows are missing, so the
        // caller's waitUntil keeps polling.
        if (sessions == null || sessions.getAdapter() == null || sessions.getAdapter().getItemCount() == 0) return null;
        int last = sessions.getAdapter().getItemCount() - 1;
        // The list scrolls first so that the last row is laid out. Without the scroll,
        // findViewHolderForAdapterPosition returns null for a row off screen.
        sessions.scrollToPosition(last);
        RecyclerView.ViewHolder row = sessions.findViewHolderForAdapterPosition(last);
        // A last row that is not a banner also yields null.
        return row != null && row.itemView instanceof BannerAdView ? (BannerAdView) row.itemView : null;
    }
}
