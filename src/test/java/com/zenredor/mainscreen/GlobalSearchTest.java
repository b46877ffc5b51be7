package com.zenredor.mainscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.GlobalSearchFragment;
import com.zenredor.menu.swipe.SwipeFragment;
import com.zenredor.v2.fragments.ProfileMainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The search bar of the main screen: people of the current event found by name, headline or
 * company, a page at a time; a tap opens the person.
 */
@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    @Before
    public void setUp() {
        TestDriver.backend();
    }

    @Test
    public void findsPeoplePageByPageAndOpensOne() {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-tomas");
        MainScreenTest.waitForPages(main.getMenuFragment(), SwipeFragment.class, Fragment.class, Fragment.class, Fragment.class);
        EditText search = main.getMenuFragment().getView().findViewById(R.id.global_search);

        // Focus alone opens the results; their list exists only once the wait below passes.
        search.requestFocus();
        TestDriver.waitUntil("the results open under the search bar", () -> GlobalSearchFragment.getInstance().getView() != null);
        RecyclerView results = GlobalSearchFragment.getInstance().getView().findViewById(R.id.recycler);
        search.setText("xyz");
        // its empty page, arriving late, would end the paging of the next search
        TestDriver.letAnswersArrive();
        assertEquals(0, results.getAdapter().getItemCount());

        // twelve people of the port fair work in or for the port: ten on the first page
        search.setText("port");
        // Ten rows is a full first page; the wait also needs laid-out rows and no pending layout,
        // or the scroll below would move nothing.
        TestDriver.waitUntil("the first page is listed", () -> results.getAdapter().getItemCount() == 10
                && results.getChildCount() > 0 && !results.isLayoutRequested());
        // Far beyond ten rows, so the list reaches its end and the remaining two people are
        // loaded.
        results.scrollBy(0, 100000);
        TestDriver.waitUntil("the next page is added", () -> results.getAdapter().getItemCount() == 12);

        // Row 0 may have been recycled during the scroll, so it is brought back and waited for
        // before it is read.
        results.scrollToPosition(0);
        TestDriver.waitUntil("the first row is shown", () -> results.findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder first = results.findViewHolderForAdapterPosition(0);
        assertEquals("Adam Pohl", ((TextView) first.itemView.findViewById(R.id.name)).getText().toString());
        first.itemView.performClick();
        ProfileMainFragment profile = TestDriver.waitForTop(main, ProfileMainFragment.class);
        assertEquals(125, profile.getArguments().getLong("USER_ID"));

        // back to the results, and back again closes them
        main.onBackPressed();
        TestDriver.waitForTop(main, GlobalSearchFragment.class);
        main.onBackPressed();
        TestDriver.settle();
        assertFalse(GlobalSearchFragment.getInstance().isAdded());
        assertEquals("", search.getText().toString());
    }
}
