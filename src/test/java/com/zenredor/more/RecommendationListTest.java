/*
 * Checks the More tab's relation lists. Each row opens a ListProfileFragment; open waits for the
 * list's progress bar to disappear, and names reads the names straight from its
 * RecommendationAdapter. One test searches a list and taps the remaining row into a profile. The
 * other opens each relation in turn, going back between them, and compares whom each one lists.
 */
package com.zenredor.more;

import static com.zenredor.TestDriver.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.menu.more.ListProfileFragment;
import com.zenredor.menu.more.RecommendationAdapter;
import com.zenredor.v2.fragments.ProfileMainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The people in one relation to me (interested in me, my interested and skipped, scanned and
 * scanned by) listed from the More tab, searched, and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class RecommendationListTest {

    private MainFragmentActivity main;

    @Before
    public void setUp() {
        // The backend is started but not kept, because results are read from the screens alone.
        TestDriver.backend();
        main = TestDriver.launchSignedIn("token-anna");
        MoreScreens.open(main);
    }

    @Test
    public void interestedInYouListsWhoSaidYesNarrowsBySearchAndATapOpensTheProfile() {
        ListProfileFragment list = open(R.id.fragment_more_rec_interstedinyou_fl);
        // The expected title is taken from the app's loaded translations, so the check holds for
        // whatever wording they carry.
        assertEquals(App.data.getTranslation().homeInterestedInYou, text(list.getView(), R.id.list_profile_title_tv));
        assertEquals(List.of("Ben Carter", "Clara Diaz"), names(list));

        ((EditText) list.getView().findViewById(R.id.list_profile_search_et)).setText("clar");
        // The search is awaited by row count, and then the one remaining name is checked.
        TestDriver.waitUntil("the search answers", () -> names(list).size() == 1);
        assertEquals(List.of("Clara Diaz"), names(list));

        RecyclerView rv = list.getView().findViewById(R.id.list_profile_rv);
        // The row is tapped through its view holder, which exists only once the RecyclerView has
        // laid out position 0.
        TestDriver.waitUntil("the row is laid out", () -> rv.findViewHolderForAdapterPosition(0) != null);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_expanded_list_fl).performClick();
        assertEquals(103, TestDriver.waitForTop(main, ProfileMainFragment.class).getArguments().getLong("USER_ID"));
    }

    @Test
    public void eachRowListsItsOwnRelation() {
        assertEquals(List.of("Greta Huber"), names(open(R.id.fragment_more_rec_interested_fl)));
        // Going back between opens returns to the More tab, so the next row's view can be found on
        // the main screen again.
        MoreScreens.back(main);
        assertEquals(List.of("Henrik Ivanov"), names(open(R.id.fragment_more_rec_skipped_fl)));
        MoreScreens.back(main);
        // Ben scanned my badge; I have scanned nobody
        assertEquals(List.of("Ben Carter"), names(open(R.id.fragment_more_scan_scannedlist_fl)));
        MoreScreens.back(main);
        ListProfileFragment scanned = open(R.id.fragment_more_scan_list_fl);
        assertEquals(App.data.getTranslation().scannedListLabel, text(scanned.getView(), R.id.list_profile_title_tv));
        // An empty relation still opens its own titled screen with no rows.
        assertEquals(List.of(), names(scanned));
    }

    private ListProfileFragment open(int row) {
        main.findViewById(row).performClick();
        ListProfileFragment list = TestDriver.waitForTop(main, ListProfileFragment.class);
        // Loading is judged by the progress bar rather than by rows appearing, so the empty
        // scanned list also counts as loaded.
        TestDriver.waitUntil("the list is loaded", () -> list.getView().findViewById(R.id.list_profile_progress).getVisibility() == View.GONE);
        return list;
    }

    private static List<String> names(ListProfileFragment list) {
        RecyclerView rv = list.getView().findViewById(R.id.list_profile_rv);
        // The cast expects the list's adapter to be a RecommendationAdapter.
        RecommendationAdapter adapter = (RecommendationAdapter) rv.getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }
}
