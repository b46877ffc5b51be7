/*
 * Signs in with a token, opens the event program, picks the second day and opens the keynote's
 * details, then checks what the details screen shows. It then gives the place back and books it
 * again, each time waiting both for the backend's attendance record and for the button swap on
 * screen. Finally it taps the speaker to reach a profile. Person's static helpers do the tapping,
 * the row lookup and the text reading.
 */
package com.zenredor.schedule;

import static com.zenredor.schedule.Person.attends;
import static com.zenredor.schedule.Person.row;
import static com.zenredor.schedule.Person.shown;
import static com.zenredor.schedule.Person.tap;
import static com.zenredor.schedule.Person.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.v2.fragments.ProfileMainFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A session's details, opened from the event program: time, tags, speakers, places left, sponsor,
 * giving the place back and booking it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SessionDetailsTest {

    /**
     * A fresh backend replacement from TestDriver for each test; attends checks its attendance
     * records.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void showsTheSessionAndBooksItAgainAfterGivingItBack() {
        Person anna = Person.signIn("token-anna");
        RecyclerView sessions = anna.eventProgram();
        RecyclerView days = anna.main.findViewById(R.id.calendar_recycler);
        // Picks the second entry of the day strip; the keynote row is looked up only after this
        // day is chosen.
        tap(days.getChildAt(1));
        tap(row(sessions, "Opening keynote"));
        SessionDetailsFragment details = anna.top(SessionDetailsFragment.class);
        View screen = details.getView();
        // Every field assertion below runs only once the sponsor container is visible, so none of
        // them reads the screen earlier.
        TestDriver.waitUntil("the sponsor is shown", () -> shown(screen, R.id.session_sponsor_container));

        assertEquals("Opening keynote", text(screen, R.id.title));
        assertEquals("09:00 - 10:00", text(screen, R.id.time));
        assertEquals("Hall A", text(screen, R.id.location));
        assertEquals("Main stage", text(screen, R.id.track_name));
        ViewGroup tags = screen.findViewById(R.id.tags_container);
        assertEquals(1, tags.getChildCount());
        assertEquals("Main stage", text(tags.getChildAt(0), R.id.tag_text));
        assertEquals("99+", text(screen, R.id.places_left_icon_text));
        assertEquals("Northwind Logistics", text(screen, R.id.session_sponsor_name));
        ViewGroup speakers = screen.findViewById(R.id.speakers_container);
        assertEquals(1, speakers.getChildCount());
        assertEquals("Ben Carter", text(speakers.getChildAt(0), R.id.name));

        tap(screen.findViewById(R.id.remove_from_schedule_button));
        // Both waits matter: the first checks that the backend dropped user 101 from session
        // s-101, the second that the screen swapped its button, after which the remove button must
        // be hidden.
        TestDriver.waitUntil("the place is given back", () -> !attends(backend, "s-101", 101));
        TestDriver.waitUntil("the screen offers to book it", () -> shown(screen, R.id.add_to_schedule_button));
        assertFalse(shown(screen, R.id.remove_from_schedule_button));
        tap(screen.findViewById(R.id.add_to_schedule_button));
        TestDriver.waitUntil("the session is booked again", () -> attends(backend, "s-101", 101));
        TestDriver.waitUntil("the screen offers to give it back", () -> shown(screen, R.id.remove_from_schedule_button));

        // The speaker row is still the first child of the container after rebooking, and tapping
        // it opens the profile of user 102.
        tap(speakers.getChildAt(0));
        ProfileMainFragment profile = anna.top(ProfileMainFragment.class);
        assertEquals(102, profile.getArguments().getLong("USER_ID"));
    }
}
