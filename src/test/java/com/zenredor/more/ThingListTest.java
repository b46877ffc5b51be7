/*
 * Exercises the ListExpandedFragment opened from More tiles against the local backend. openList
 * taps a tile and waits until the adapter holds more than one item, because position 0 is the ad
 * row. rows then reads titles from position 1 onward, so every expected list leaves the ad out.
 * The filter and sort tests open their pickers on top of the list and read it again once its row
 * count changes. choose finds a filter block and a value by their shown text.
 */
package com.zenredor.more;

import static com.zenredor.TestDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.AdLocation;
import at.intros.api.models.GenericModel;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.ListFilterFragment;
import com.zenredor.fragments.SortFragment;
import com.zenredor.lists.ListExpandedFragment;
import com.zenredor.v2.fragments.ProfileMainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's lists of exhibitors, products and attendees opened from a More tile: featured items
 * first, search, filters and sort through the event's search, paging, and a tap opening the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class ThingListTest {

    private MainFragmentActivity main;

    @Before
    public void setUp() {
        TestDriver.backend();
        main = TestDriver.launchSignedIn("token-anna");
        // the lists carry the event's ad in their first row
        TestDriver.waitUntil("the event's ads are loaded", () -> App.data.hasContainerAds(AdLocation.LISTS));
        MoreScreens.open(main);
    }

    @Test
    public void exhibitorListShowsTheFeaturedExhibitorFirstAndATapOpensTheProfile() {
        ListExpandedFragment list = openList("Exhibitors");

        // The featured exhibitor heads the list and also appears in its normal place, so the same
        // title occurs twice.
        assertEquals(List.of("Northwind Logistics", "Atlas Forklifts", "Blue Crate Packaging", "Carter Robotics", "Northwind Logistics"),
                rows(list));
        RecyclerView rv = list.getView().findViewById(R.id.attendee_list_rv);
        // Position 1 is the first row below the ad, which is the featured one.
        TestDriver.waitUntil("the rows are laid out", () -> rv.findViewHolderForAdapterPosition(1) != null);
        View featured = rv.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Northwind Logistics", text(featured, R.id.item_expanded_list_top_tv));
        // Only the featured row is expected to show the badge.
        assertEquals(View.VISIBLE, featured.findViewById(R.id.badge_featured).getVisibility());

        featured.findViewById(R.id.item_expanded_list_fl).performClick();
        ProfileMainFragment profile = TestDriver.waitForTop(main, ProfileMainFragment.class);
        assertEquals(201, profile.getArguments().getLong("USER_ID"));
    }

    @Test
    public void searchNarrowsTheListAndCancellingBringsItBack() {
        ListExpandedFragment list = openList("Products");
        View root = list.getView();

        // The search bar is opened before anything is typed into its field.
        root.findViewById(R.id.schedule_button_search_container).performClick();
        ((EditText) root.findViewById(R.id.schedule_search_edit)).setText("shel");
        TestDriver.waitUntil("the search answers", () -> rows(list).size() == 1);
        assertEquals(List.of("Smart Shelf"), rows(list));

        root.findViewById(R.id.schedule_search_cancel_button).performClick();
        // After cancelling, the full list is checked right after settling rather than through a
        // wait. All four products must therefore be back once pending work has run.
        TestDriver.settle();
        assertEquals(List.of("Autonomous Cart AC-2", "Autonomous Cart AC-2", "Pallet Scanner", "Smart Shelf"), rows(list));
    }

    @Test
    public void filtersNarrowTheListToThingsWithEveryChosenValue() {
        ListExpandedFragment list = openList("Exhibitors");
        View root = list.getView();
        // the filter screen lists the event's filter keys and facets as loaded when it opens
        TestDriver.letAnswersArrive();

        root.findViewById(R.id.schedule_button_filters_container).performClick();
        ListFilterFragment filters = TestDriver.waitForTop(main, ListFilterFragment.class);
        // The Location block is opened and one value is ticked.
        choose(filters, "Location", "Hall A");
        filters.getView().findViewById(R.id.show_results_button).performClick();
        // The list is read again once the filter leaves two rows.
        TestDriver.waitUntil("the filtered list", () -> rows(list).size() == 2);
        assertEquals(List.of("Blue Crate Packaging", "Northwind Logistics"), rows(list));
        // The counter on the filters button shows how many values are chosen, here one.
        assertEquals("1", text(root, R.id.filter_value_count));

        root.findViewById(R.id.schedule_button_filters_container).performClick();
        filters = TestDriver.waitForTop(main, ListFilterFragment.class);
        // The second pick adds to the first. Only the row that has both values remains, so the
        // count drops from 2 to 1.
        choose(filters, "Industry", "Logistics");
        filters.getView().findViewById(R.id.show_results_button).performClick();
        TestDriver.waitUntil("the list filtered twice", () -> rows(list).size() == 1);
        assertEquals(List.of("Northwind Logistics"), rows(list));
    }

    @Test
    public void sortingByAFilterKeyOrdersTheListByItsValues() {
        ListExpandedFragment list = openList("Exhibitors");
        View root = list.getView();
        // At least two filter keys must have arrived, because the sort screen's third child is
        // used below.
        TestDriver.waitUntil("the event's filter keys arrive", () -> App.data.getAvailableFilters().size() >= 2);

        root.findViewById(R.id.sort_button_container).performClick();
        SortFragment sort = TestDriver.waitForTop(main, SortFragment.class);
        ViewGroup keys = sort.getView().findViewById(R.id.sort_items_container);
        // Index 2 is checked by its label before the tap, so a change in key order fails here
        // instead of silently sorting by another key.
        assertEquals("Industry", text(keys.getChildAt(2), R.id.filter_value_checkbox));
        keys.getChildAt(2).performClick();
        sort.getView().findViewById(R.id.show_results_button).performClick();

        // the sorted list comes from the event's search, without the featured row on top
        TestDriver.waitUntil("the sorted list", () -> rows(list).size() == 4);
        // Logistics, Logistics, Retail, Robotics
        assertEquals(List.of("Atlas Forklifts", "Northwind Logistics", "Blue Crate Packaging", "Carter Robotics"), rows(list));
        // The sort button's label joins the translated "sort by" text with the chosen key's name.
        assertEquals(App.data.getTranslation().utilSortBy + ": Industry", text(root, R.id.sort_button));
    }

    @Test
    public void scrollingToTheEndOfTheAttendeeListLoadsTheNextPage() {
        ListExpandedFragment list = openList("Attendees");
        // the event's 16 attendees come 10 to a page, by name
        assertEquals(10, rows(list).size());

        RecyclerView rv = list.getView().findViewById(R.id.attendee_list_rv);
        // A scroll far past the content reaches the list's end, which is where the next page is
        // asked for.
        rv.scrollBy(0, 100000);
        TestDriver.waitUntil("the second page", () -> rows(list).size() > 10);
        // The name checked sorts beyond the first ten, so it can only come from the second page.
        assertTrue(rows(list).contains("Paul Quinn"));
    }

    private ListExpandedFragment openList(String tile) {
        ListExpandedFragment list = (ListExpandedFragment) MoreScreens.tapTile(main, tile);
        // The count must exceed 1 because the ad row alone counts as one item. A list holding only
        // the ad keeps the wait going.
        TestDriver.waitUntil("the list is loaded", () -> list.listExpandedAdapter.getItemCount() > 1);
        return list;
    }

    /** Titles of the list's rows below its ad row. */
    private static List<String> rows(ListExpandedFragment list) {
        List<String> titles = new ArrayList<>();
        // Counting starts at 1 to skip the ad row. An adapter with just the ad row gives an empty
        // list.
        for (int i = 1; i < list.listExpandedAdapter.getItemCount(); i++) {
            GenericModel item = list.listExpandedAdapter.getItem(i);
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** Opens the filter's block and ticks the value. */
    private static void choose(ListFilterFragment filters, String filter, String value) {
        ViewGroup blocks = filters.getView().findViewById(R.id.filters_container);
        for (int b = 0; b < blocks.getChildCount(); b++) {
            View block = blocks.getChildAt(b);
            // Blocks are matched by their shown name, and any other block is skipped.
            if (!text(block, R.id.filter_item_name).equals(filter)) continue;
            // The header is tapped first to open the block and show its values.
            block.findViewById(R.id.filter_header).performClick();
            ViewGroup values = block.findViewById(R.id.filter_items_container);
            for (int i = 0; i < values.getChildCount(); i++) {
                if (((TextView) values.getChildAt(i).findViewById(R.id.filter_value_checkbox)).getText().toString().equals(value)) {
                    values.getChildAt(i).performClick();
                    // The method returns at the first match, so only the first block with that
                    // name and value is used.
                    return;
                }
            }
        }
        // This is reached when no block has the name or the named block lacks the value.
        throw new AssertionError("no value " + value + " in " + filter);
    }
}
