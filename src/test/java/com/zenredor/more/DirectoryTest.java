/*
 * Opens the More tab as a signed-in user and walks two list tiles. One is the member directory,
 * whose search field narrows the rows and whose tap opens a profile. The other is an extension
 * list, whose tap starts a summary activity. Rows are read through the ListView adapter: titles
 * takes the name of User items and the title of every other item, cast to GenericModel.
 */
package com.zenredor.more;

import static com.zenredor.TestDriver.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import at.intros.api.models.GenericModel;
import at.intros.api.models.User;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.util.communities.AttendeeSummaryActivity;
import com.zenredor.v2.fragments.ProfileMainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The event's member directory and a list behind an extension's own URL, opened from More tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryTest {

    private MainFragmentActivity main;

    @Before
    public void setUp() {
        // The backend is started but not kept, because these tests only read what the screens
        // show.
        TestDriver.backend();
        main = TestDriver.launchSignedIn("token-anna");
        MoreScreens.open(main);
    }

    @Test
    public void memberDirectoryNarrowsBySearchAndATapOpensTheMembersProfile() {
        ListView members = list(MoreScreens.tapTile(main, "Members").getView());
        TestDriver.waitUntil("the members are listed", () -> members.getAdapter().getCount() > 0);
        assertEquals("Anna Berger", titles(members).get(0));

        ((EditText) main.findViewById(R.id.attendee_list_search_et)).setText("jung");
        // The wait compares the whole list, so it ends only when the search leaves that single
        // match.
        TestDriver.waitUntil("the search answers", () -> titles(members).equals(List.of("Ines Jung")));

        // After the search, position 0 is the one remaining row.
        shadowOf(members).performItemClick(0);
        assertEquals(109, TestDriver.waitForTop(main, ProfileMainFragment.class).getArguments().getLong("USER_ID"));
    }

    @Test
    public void extensionListOpensTheSummaryOfATappedEntry() {
        ListView entries = list(MoreScreens.tapTile(main, "Speakers and exhibitors").getView());
        TestDriver.waitUntil("the entries are listed", () -> entries.getAdapter().getCount() > 0);
        // The entry is found by title rather than by a fixed index, so the tap does not depend on
        // the order of entries. A missing title gives -1.
        int atlas = titles(entries).indexOf("Atlas Forklifts");

        shadowOf(entries).performItemClick(atlas);
        // peekNextStartedActivity leaves the started intent queued, so TestDriver.next can still
        // take it and bring up the summary screen.
        assertEquals(AttendeeSummaryActivity.class.getName(), shadowOf(main).peekNextStartedActivity().getComponent().getClassName());
        Activity summary = TestDriver.next(main);
        assertEquals("Atlas Forklifts", text(summary.getWindow().getDecorView(), R.id.toolbar_title));
        assertEquals("Booth B9.", text(summary.getWindow().getDecorView(), R.id.attendee_summary_tv));
    }

    private static ListView list(View screen) {
        return screen.findViewById(R.id.attendee_list_lv);
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // An item that is neither a User nor a GenericModel would fail this cast with a
            // ClassCastException.
            titles.add(item instanceof User ? ((User) item).getName() : ((GenericModel) item).getTitle());
        }
        return titles;
    }
}
