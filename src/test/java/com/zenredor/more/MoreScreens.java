package com.zenredor.more;

import static org.junit.Assert.fail;

import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;

import java.util.ArrayList;
import java.util.List;

/** Steps on the More tab shared by the tests that go through it. */
public final class MoreScreens {

    /**
     * Holds only static steps and is never created.
     */
    private MoreScreens() {
    }

    /** Taps the More tab and waits until the event's tiles are listed. */
    public static void open(MainFragmentActivity main) {
        // The toolbar button is null until the main screen has inflated it, so it is awaited
        // before the click.
        TestDriver.waitUntil("the menu is shown", () -> main.findViewById(R.id.toolbar_more_fl) != null);
        main.findViewById(R.id.toolbar_more_fl).performClick();
        TestDriver.waitUntil("the tiles are listed", () -> {
            RecyclerView tiles = main.findViewById(R.id.fragment_more_community_rv);
            // Tiles count only once the adapter has no pending updates and the spinner is gone.
            // That way tileNames and tapTile see the final set, not a partial one.
            return tiles != null && tiles.getChildCount() > 0 && !tiles.hasPendingAdapterUpdates()
                    && main.findViewById(R.id.fragment_more_loading_pb).getVisibility() == View.GONE;
        });
    }

    static List<String> tileNames(MainFragmentActivity main) {
        RecyclerView tiles = main.findViewById(R.id.fragment_more_community_rv);
        List<String> names = new ArrayList<>();
        // Reads child views, so only the tiles laid out at the moment are named.
        for (int i = 0; i < tiles.getChildCount(); i++) {
            names.add(TestDriver.text(tiles.getChildAt(i), R.id.item_more_extension_tv));
        }
        return names;
    }

    /** Taps the tile with the given name and returns the screen it opens. */
    public static Fragment tapTile(MainFragmentActivity main, String name) {
        RecyclerView tiles = main.findViewById(R.id.fragment_more_community_rv);
        int at = tileNames(main).indexOf(name);
        // fail throws, so the lines below never run with a negative index.
        if (at < 0) fail("no tile " + name + " among " + tileNames(main));
        // Taken before the click so the wait can tell the new screen by identity.
        Fragment before = TestDriver.topFragment(main);
        tiles.getChildAt(at).findViewById(R.id.item_more_extension_fl).performClick();
        TestDriver.waitUntil("the tile opens a screen", () -> TestDriver.topFragment(main) != before);
        return TestDriver.topFragment(main);
    }

    /** Closes the screen on top. */
    static void back(MainFragmentActivity main) {
        // Popped synchronously, so the screen below is on top when this returns; settle then runs
        // what the change posted.
        main.getSupportFragmentManager().popBackStackImmediate();
        TestDriver.settle();
    }
}
