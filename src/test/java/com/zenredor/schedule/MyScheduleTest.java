/*
 * Checks the my schedule list of signed-in users against the backend's meeting records, using the
 * static Person helpers. The tests cover row order and day headers, answering a meeting request
 * from its row, the same meeting seen from the other account, and narrowing the list by filter and
 * search. Sign-ins run one after another, and each Person is closed before the next one signs in.
 * The tall screen qualifier keeps all six rows laid out as children, which column and dateShown
 * read.
 */
package com.zenredor.schedule;

import static com.zenredor.schedule.Person.column;
import static com.zenredor.schedule.Person.dialogView;
import static com.zenredor.schedule.Person.meeting;
import static com.zenredor.schedule.Person.row;
import static com.zenredor.schedule.Person.shown;
import static com.zenredor.schedule.Person.tap;
import static com.zenredor.schedule.Person.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.ScheduleFilterFragment;
import com.zenredor.menu.meetings.MeetingFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * My schedule (the Meetings tab): meetings, booked and recommended sessions and meetings arranged
 * outside the app, by day; answering a request, which both people then see; filters and search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class MyScheduleTest {

    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void listsMeetingsAndSessionsByDayAndAcceptsARequest() {
        Person anna = Person.signIn("token-anna");
        RecyclerView list = anna.mySchedule();

        // Sessions, arranged meetings and meeting requests are merged into one list, in this
        // order.
        assertEquals(Arrays.asList("Opening keynote", "Booth briefing with the Northwind team", "Funding rounds explained",
                "Meeting: Ines Jung (Jung Handel)", "Logistics panel (live stream)", "Meeting: Jonas Klein (Klein Drones)"),
                column(list, R.id.meeting_header_tv));
        // a day's date stands above its first row only
        assertEquals(Arrays.asList(true, true, false, false, false, true), dateShown(list));
        // Only the meeting request's badge carries text; every other row gives an empty string.
        assertEquals(Arrays.asList("", "", "", "Pending", "", ""), column(list, R.id.pending_badge));
        assertTrue(shown(row(list, "Funding rounds"), R.id.recommended_badge));

        // Tapping a meeting arranged outside the app opens a dialog with its title and contact
        // email.
        tap(row(list, "Booth briefing"));
        assertEquals("Booth briefing with the Northwind team", text(dialogView(), R.id.title));
        assertEquals("team@northwind.example", text(dialogView(), R.id.email_text));

        tap(row(list, "Meeting: Ines").findViewById(R.id.meeting_accept_button));
        // Accepting from the row sets meeting 501's status to accepted on the backend.
        TestDriver.waitUntil("the request is accepted", () -> "accepted".equals(meeting(backend, 501).get("status").getAsString()));
        TestDriver.waitUntil("the row shows it scheduled", () -> !shown(row(list, "Meeting: Ines"), R.id.pending_badge));
        // Once the request is answered, the row's accept and decline buttons are gone.
        assertFalse(shown(row(list, "Meeting: Ines"), R.id.buttons_container));
    }

    /** Accepted, the request is scheduled for both; cancelled by either, it leaves both schedules. */
    @Test
    public void acceptingAndCancellingMoveTheMeetingInBothSchedules() {
        Person anna = Person.signIn("token-anna");
        RecyclerView list = anna.mySchedule();
        tap(row(list, "Meeting: Ines").findViewById(R.id.meeting_accept_button));
        TestDriver.waitUntil("the request is accepted", () -> "accepted".equals(meeting(backend, 501).get("status").getAsString()));
        // Closed before the other account signs in, so only one user's activity is running.
        anna.close();

        Person ines = Person.signIn("token-ines");
        RecyclerView inesList = ines.mySchedule();
        TestDriver.waitUntil("Ines's schedule lists the meeting", () -> row(inesList, "Meeting: Anna") != null);
        assertFalse(shown(row(inesList, "Meeting: Anna"), R.id.pending_badge));
        tap(row(inesList, "Meeting: Anna"));
        MeetingFragment meeting = ines.top(MeetingFragment.class);
        TestDriver.waitUntil("the meeting is shown", () -> text(meeting.getView(), R.id.status).equals("Scheduled"));
        tap(meeting.getView().findViewById(R.id.meeting_cancel_button));
        // Cancelling the scheduled meeting stores it as declined and removes it from this
        // schedule.
        TestDriver.waitUntil("the meeting is cancelled", () -> "declined".equals(meeting(backend, 501).get("status").getAsString()));
        TestDriver.waitUntil("it leaves Ines's schedule", () -> row(inesList, "Meeting: Anna") == null);
        ines.close();

        // A fresh sign-in reloads the first account's list, so the missing row shows the
        // cancellation reached both schedules, while the other meeting stays.
        RecyclerView annasList = Person.signIn("token-anna").mySchedule();
        assertNull(row(annasList, "Meeting: Ines"));
        assertNotNull(row(annasList, "Meeting: Jonas"));
    }

    /** A status or a date picked in the filter, or a searched name, narrows the list; clearing brings all back. */
    @Test
    public void filtersAndSearchNarrowMySchedule() {
        Person anna = Person.signIn("token-anna");
        RecyclerView list = anna.mySchedule();
        View bar = Person.searchBar(list);

        tap(bar.findViewById(R.id.schedule_button_filters_container));
        ScheduleFilterFragment filter = anna.top(ScheduleFilterFragment.class);
        tap(filter.getView().findViewById(R.id.filter_status_header));
        // Ticking Pending leaves only the open request, and the bar then counts one filter.
        tap((View) Person.find(filter.getView().findViewById(R.id.filter_values_status_container), "Pending").getParent());
        tap(filter.getView().findViewById(R.id.show_results_button));
        assertEquals(Arrays.asList("Meeting: Ines Jung (Jung Handel)"), column(list, R.id.meeting_header_tv));
        assertEquals("1", text(bar, R.id.filter_value_count));
        // a search given up keeps the filter
        tap(bar.findViewById(R.id.schedule_button_search_container));
        tap(bar.findViewById(R.id.schedule_search_cancel_button));
        assertEquals(Arrays.asList("Meeting: Ines Jung (Jung Handel)"), column(list, R.id.meeting_header_tv));

        tap(bar.findViewById(R.id.schedule_button_clear_filters));
        // Clearing brings back all six rows.
        assertEquals(6, list.getChildCount());

        tap(bar.findViewById(R.id.schedule_button_filters_container));
        filter = anna.top(ScheduleFilterFragment.class);
        tap(filter.getView().findViewById(R.id.filter_date_header));
        ViewGroup dates = filter.getView().findViewById(R.id.filter_values_date_container);
        // The date section offers one value per day, three in all; index 2 is the last day, which
        // holds only one meeting.
        assertEquals(3, dates.getChildCount());
        tap(dates.getChildAt(2));
        tap(filter.getView().findViewById(R.id.show_results_button));
        assertEquals(Arrays.asList("Meeting: Jonas Klein (Klein Drones)"), column(list, R.id.meeting_header_tv));
        tap(bar.findViewById(R.id.schedule_button_clear_filters));

        tap(bar.findViewById(R.id.schedule_button_search_container));
        ((EditText) bar.findViewById(R.id.schedule_search_edit)).setText("keyn");
        TestDriver.settle();
        assertEquals(Arrays.asList("Opening keynote"), column(list, R.id.meeting_header_tv));
    }

    /**
     * Reads the date header's visibility for each laid-out child, in list order.
     */
    private static List<Boolean> dateShown(RecyclerView list) {
        List<Boolean> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            shown.add(list.getChildAt(i).findViewById(R.id.meeting_date_header_ll).getVisibility() == View.VISIBLE);
        }
        return shown;
    }
}
