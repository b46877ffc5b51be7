/*
 * Drives the event program list for a signed-in user through the static Person helpers and checks
 * what the RecyclerView shows against the backend's session records. The 2000dp tall screen
 * qualifier lets RecyclerView lay out every row of a day as a child, which column and row read.
 * Booking is a tap on a row's calendar icon and is confirmed by polling attends on the backend.
 * Filters open from the search bar returned by Person.searchBar, and each value is picked by its
 * section header and visible text.
 */
package com.zenredor.schedule;

import static com.zenredor.schedule.Person.attends;
import static com.zenredor.schedule.Person.column;
import static com.zenredor.schedule.Person.contains;
import static com.zenredor.schedule.Person.find;
import static com.zenredor.schedule.Person.row;
import static com.zenredor.schedule.Person.session;
import static com.zenredor.schedule.Person.shown;
import static com.zenredor.schedule.Person.tap;
import static com.zenredor.schedule.Person.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.EventFilterFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;

/**
 * The event program (second page of the Meetings tab): sessions by day, search, filters, adding and
 * removing a session to my schedule within the event's session limit, hiding a recommendation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class EventProgramTest {

    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void showsSessionsByDayAndAddsOneToMySchedule() {
        Person anna = Person.signIn("token-anna");
        RecyclerView sessions = anna.eventProgram();
        RecyclerView days = anna.main.findViewById(R.id.calendar_recycler);
        // The day strip holds four days; the tests open only indexes 1 and 2, which hold the
        // sessions checked below.
        assertEquals(4, days.getChildCount());

        tap(days.getChildAt(1));
        assertEquals(Arrays.asList("Opening keynote", "Warehouse robots in practice"), column(sessions, R.id.title));
        assertEquals("Ben Carter (Carter Robotics)", text(row(sessions, "Opening keynote"), R.id.description));
        assertEquals("Northwind Logistics", text(row(sessions, "Opening keynote"), R.id.session_sponsor_name));
        tap(days.getChildAt(2));
        assertEquals(Arrays.asList("Funding rounds explained", "Packaging that ships itself", "Logistics panel (live stream)"),
                column(sessions, R.id.title));
        // The sold-out session carries the no-places disclaimer.
        assertTrue(shown(row(sessions, "Packaging"), R.id.no_places_disclaimer_container));

        // The tap returns before the booking request completes, so the booking is confirmed by
        // polling the backend for attendee 101 on s-103.
        tap(row(sessions, "Funding rounds").findViewById(R.id.calendar_icon_container));
        TestDriver.waitUntil("the session is booked", () -> attends(backend, "s-103", 101));
        tap(anna.main.findViewById(R.id.my_schedule_button));
        RecyclerView mySchedule = anna.main.findViewById(R.id.scheduled_meetings_list_lv);
        // A booked session appears in my schedule without the recommended badge.
        TestDriver.waitUntil("my schedule lists it as booked", () -> row(mySchedule, "Funding rounds") != null
                && !shown(row(mySchedule, "Funding rounds"), R.id.recommended_badge));

        // the other recommendation is hidden from my schedule
        tap(row(mySchedule, "Logistics panel").findViewById(R.id.recommended_skip_button));
        // Skipping removes the row at once; the server's record of the skip, in skipped_by, is
        // only awaited afterwards.
        assertNull(row(mySchedule, "Logistics panel"));
        TestDriver.waitUntil("the server stops recommending it", () -> contains(session(backend, "s-105").getAsJsonArray("skipped_by"), 101));

        tap(anna.main.findViewById(R.id.event_program_button));
        // Back in the program, a second tap on the same icon cancels the booking.
        tap(row(sessions, "Funding rounds").findViewById(R.id.calendar_icon_container));
        TestDriver.waitUntil("the session is given back", () -> !attends(backend, "s-103", 101));
    }

    /** Booking beyond the event's per-person session limit is refused with the limit message. */
    @Test
    public void aSessionBeyondTheLimitIsRefused() {
        Person anna = Person.signIn("token-anna");
        RecyclerView sessions = anna.eventProgram();
        RecyclerView days = anna.main.findViewById(R.id.calendar_recycler);
        tap(days.getChildAt(1));
        tap(row(sessions, "Warehouse robots").findViewById(R.id.calendar_icon_container));
        TestDriver.waitUntil("the second session is booked", () -> attends(backend, "s-102", 101));
        tap(days.getChildAt(2));
        tap(row(sessions, "Funding rounds").findViewById(R.id.calendar_icon_container));
        TestDriver.waitUntil("the third session is booked", () -> attends(backend, "s-103", 101));

        // With the bookings made above, this booking is refused. The limit message appears, s-105
        // is not stored for attendee 101, and the row still shows its calendar icon.
        tap(row(sessions, "Logistics panel").findViewById(R.id.calendar_icon_container));
        TestDriver.waitUntil("the limit message is shown",
                () -> find(anna.main.getWindow().getDecorView(), "Maximum number of attendees reached") != null);
        assertFalse(attends(backend, "s-105", 101));
        assertTrue(shown(row(sessions, "Logistics panel"), R.id.calendar_icon));
    }

    /** Track, location and date filters each narrow the program further; search finds sessions by name. */
    @Test
    public void filtersAndSearchNarrowTheProgram() {
        Person anna = Person.signIn("token-anna");
        RecyclerView sessions = anna.eventProgram();
        View bar = Person.searchBar(sessions);

        EventFilterFragment filter = openFilter(anna, bar);
        // Each pick adds to the earlier ones: Technology leaves three sessions, Hall B then leaves
        // two, and the date leaves one.
        pick(filter, R.id.filter_track_header, R.id.filter_values_track_container, "Technology");
        tap(filter.getView().findViewById(R.id.show_results_button));
        assertEquals(Arrays.asList("Warehouse robots in practice", "Packaging that ships itself", "Robot demo"),
                column(sessions, R.id.title));

        filter = openFilter(anna, bar);
        pick(filter, R.id.filter_location_header, R.id.filter_values_location_container, "Hall B");
        tap(filter.getView().findViewById(R.id.show_results_button));
        assertEquals(Arrays.asList("Warehouse robots in practice", "Robot demo"), column(sessions, R.id.title));

        filter = openFilter(anna, bar);
        // Builds the label of the day after tomorrow in the filter's "EEEE dd, MMM" form with the
        // default locale. It is taken at noon in a fixed zone, so converting to a Date cannot move
        // it to a neighbouring day.
        String dayAfterTomorrow = new SimpleDateFormat("EEEE dd, MMM").format(Date.from(
                LocalDate.now(ZoneId.of("Europe/Vienna")).plusDays(2).atTime(LocalTime.NOON).atZone(ZoneId.of("Europe/Vienna")).toInstant()));
        pick(filter, R.id.filter_date_header, R.id.filter_values_date_container, dayAfterTomorrow);
        tap(filter.getView().findViewById(R.id.show_results_button));
        assertEquals(Arrays.asList("Robot demo"), column(sessions, R.id.title));
        // The bar counts the three active filters.
        assertEquals("3", text(bar, R.id.filter_value_count));
        // a search given up keeps the filters
        tap(bar.findViewById(R.id.schedule_button_search_container));
        tap(bar.findViewById(R.id.schedule_search_cancel_button));
        assertEquals(Arrays.asList("Robot demo"), column(sessions, R.id.title));

        // Filters are cleared first, so the search runs over the whole program; "robot" matches
        // both "Warehouse robots" and "Robot demo", so case is ignored.
        tap(bar.findViewById(R.id.schedule_button_clear_filters));
        tap(bar.findViewById(R.id.schedule_button_search_container));
        ((EditText) bar.findViewById(R.id.schedule_search_edit)).setText("robot");
        TestDriver.settle();
        assertEquals(Arrays.asList("Warehouse robots in practice", "Robot demo"), column(sessions, R.id.title));

        // a session booked from the results shows as booked there
        tap(row(sessions, "Robot demo").findViewById(R.id.calendar_icon_container));
        TestDriver.waitUntil("the session is booked", () -> attends(backend, "s-106", 101));
        // Lets the server's answer reach the list, so the row must show its booked state with the
        // progress indicator hidden.
        TestDriver.letAnswersArrive();
        assertTrue(shown(row(sessions, "Robot demo"), R.id.calendar_icon));
        assertFalse(shown(row(sessions, "Robot demo"), R.id.progress));
    }

    private EventFilterFragment openFilter(Person person, View bar) {
        tap(bar.findViewById(R.id.schedule_button_filters_container));
        // Opening the filter is asynchronous; top waits until the filter fragment is on top.
        return person.top(EventFilterFragment.class);
    }

    /** Opens a section of the filter and ticks one of its values. */
    private void pick(EventFilterFragment filter, int header, int values, String value) {
        tap(filter.getView().findViewById(header));
        // Finds the view carrying the value's text inside the opened section; the tap goes to its
        // parent, the row holding that text.
        View box = find(filter.getView().findViewById(values), value);
        assertNotNull(value + " is offered", box);
        tap((View) box.getParent());
    }
}
