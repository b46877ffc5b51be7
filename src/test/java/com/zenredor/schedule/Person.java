package com.zenredor.schedule;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;

import localbackend.BackendServer;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * One person using the app: started from the launcher with a stored token, up to the main screen,
 * with the views the schedule tests read and tap. close() ends the screen, so that a second person
 * can use the app after the first in the same test.
 */
final class Person {

    final MainFragmentActivity main;

    private Person(MainFragmentActivity main) {
        this.main = main;
    }

    /**
     * The token is stored before the launch, so the app goes straight to the main screen.
     */
    static Person signIn(String token) {
        return new Person(TestDriver.launchSignedIn(token));
    }

    void close() {
        // Finishing and closing end this screen so that the next signIn starts a new one.
        main.finish();
        TestDriver.close(main);
    }

    /** Opens the Meetings tab (my schedule) and waits until its list shows rows. */
    RecyclerView mySchedule() {
        // Each screen method starts from the Meetings tab, so it works from wherever the person
        // is.
        tap(main.findViewById(R.id.toolbar_meetings_fl));
        RecyclerView list = main.findViewById(R.id.scheduled_meetings_list_lv);
        // Rows load asynchronously; a list that stays empty ends the test here with this message.
        TestDriver.waitUntil("my schedule shows rows", () -> list.getChildCount() > 0);
        return list;
    }

    /** Switches the Meetings tab to the event program and waits until its sessions show. */
    RecyclerView eventProgram() {
        tap(main.findViewById(R.id.toolbar_meetings_fl));
        tap(main.findViewById(R.id.event_program_button));
        RecyclerView list = main.findViewById(R.id.sessions_recycler);
        TestDriver.waitUntil("the event program shows sessions", () -> list.getChildCount() > 0);
        return list;
    }

    <T extends Fragment> T top(Class<T> type) {
        T fragment = TestDriver.waitForTop(main, type);
        // Settling after the fragment reaches the top lets its views fill before a test reads
        // them.
        TestDriver.settle();
        return fragment;
    }

    static void tap(View view) {
        view.performClick();
        // Every tap settles, so what the click started has run before the next read or tap.
        TestDriver.settle();
    }

    static String text(View parent, int id) {
        // Trimmed, so assertions ignore whitespace around the text.
        return TestDriver.text(parent, id).trim();
    }

    /** Whether the view is on screen (it and all around it visible). */
    static boolean shown(View parent, int id) {
        View v = parent.findViewById(id);
        // False also when no view with this id is under the parent.
        return v != null && v.isShown();
    }

    /** The list's row that shows the text, or null. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // The first matching row wins, and matching is by prefix: "Meeting: Ines" finds
            // "Meeting: Ines Jung (Jung Handel)".
            if (find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The visible view showing the text (the start of it), or null. */
    static View find(View view, String text) {
        // Only VISIBLE views are searched; an invisible or gone container hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // A prefix match, so an empty text matches the first visible TextView found.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text of one view in each row of the list that has it ("" where it is hidden). */
    static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i).findViewById(id);
            if (v != null) {
                // A hidden view keeps its place as "", while rows without the view are left out,
                // making the list shorter than the row count.
                texts.add(v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString().trim() : "");
            }
        }
        return texts;
    }

    /** The search and filter bar above a list. */
    static View searchBar(View list) {
        // Walks up the ancestors, searching each parent's subtree; the loop ends at the root,
        // whose parent is not a View.
        for (View v = list; v.getParent() instanceof View; v = (View) v.getParent()) {
            View bar = ((View) v.getParent()).findViewById(R.id.search_and_filter_view_switcher);
            if (bar != null) {
                return bar;
            }
        }
        throw new AssertionError("no search bar above the list");
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog is shown", dialog);
        return dialog;
    }

    static View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    /** The meeting as the backend keeps it. */
    static JsonObject meeting(BackendServer backend, int id) {
        for (JsonObject m : backend.records("meetings")) {
            // The first record with the id is returned.
            if (m.get("meeting_id").getAsInt() == id) {
                return m;
            }
        }
        throw new AssertionError("no meeting " + id);
    }

    /** The session as the backend keeps it. */
    static JsonObject session(BackendServer backend, String id) {
        for (JsonObject s : backend.records("sessions")) {
            if (s.get("session_id").getAsString().equals(id)) {
                return s;
            }
        }
        throw new AssertionError("no session " + id);
    }

    /** Whether the person has a place in the session, as the backend keeps it. */
    static boolean attends(BackendServer backend, String session, int person) {
        return contains(session(backend, session).getAsJsonArray("attendee_ids"), person);
    }

    static boolean contains(Iterable<JsonElement> ids, int id) {
        // A record without the array counts as having no ids.
        if (ids != null) {
            for (JsonElement e : ids) {
                if (e.getAsInt() == id) {
                    return true;
                }
            }
        }
        return false;
    }
}
