/*
 * Opens meetings from a signed-in person's schedule and checks the details screen against the
 * backend's meeting records, with the device clock in a different zone from the event. setUp saves
 * the JVM default time zone and sets the device zone; tearDown restores the saved zone so later
 * tests keep theirs. Person's static helpers do the tapping, settling and reading of views, and
 * local turns an event-day time into the device's clock to build the times a hybrid event must
 * show.
 */
package com.zenredor.schedule;

import static com.zenredor.schedule.Person.meeting;
import static com.zenredor.schedule.Person.row;
import static com.zenredor.schedule.Person.shown;
import static com.zenredor.schedule.Person.tap;
import static com.zenredor.schedule.Person.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.refactored.ui.TileButtonWebViewFragment;
import com.zenredor.v2.fragments.ProfileMainFragment;

import localbackend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/**
 * A meeting's details, opened from my schedule: time, place, status and the people in it; answering
 * a request there; the virtual room; event time against the device's time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class MeetingDetailsTest {

    /**
     * The zone the event's times are given in; local reads an event time in this zone before
     * converting it.
     */
    private static final ZoneId EVENT = ZoneId.of("Europe/Vienna");
    /** The device is elsewhere than the event. */
    private static final ZoneId DEVICE = ZoneId.of("Asia/Dubai");

    private BackendServer backend;
    /**
     * The default zone before the test, kept so tearDown can put it back.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
        zone = TimeZone.getDefault();
        // Set only after saving the old zone; the hybrid test expects this zone's name on screen.
        TimeZone.setDefault(TimeZone.getTimeZone(DEVICE));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void showsTheMeetingAndItsPeopleAndAcceptsARequest() {
        Person anna = Person.signIn("token-anna");
        RecyclerView list = anna.mySchedule();
        tap(row(list, "Meeting: Jonas"));
        MeetingFragment meeting = anna.top(MeetingFragment.class);
        View screen = meeting.getView();
        // The status arrives after the screen opens; waiting for it means the other fields are
        // filled before they are read.
        TestDriver.waitUntil("the meeting is shown", () -> text(screen, R.id.status).equals("Scheduled"));

        // an event met in person keeps the event's time
        assertEquals("10:00 - 10:30", text(screen, R.id.time));
        // For an in-person event no second time line, in the event's zone, is shown.
        assertFalse(shown(screen, R.id.remote_timezone_date));
        assertEquals("Meeting point B", text(screen, R.id.location));
        assertEquals("Drones for yard inventory?", text(screen, R.id.comment));
        assertEquals("Jonas Klein (accepted)", text(screen, R.id.item_participant_name));
        assertTrue(shown(screen, R.id.meeting_reschedule_button));
        assertFalse(shown(screen, R.id.meeting_accept_button));
        // The screen asks for the room link in the background, which the test sees as meeting
        // 502's record gaining a virtual_meeting_url.
        TestDriver.waitUntil("the virtual room is asked for", () -> meeting(backend, 502).has("virtual_meeting_url"));

        // The first participant row opens that person's profile, which must be opened for user
        // 110.
        tap(((RecyclerView) screen.findViewById(R.id.participants_list)).getChildAt(0));
        assertEquals(110, anna.top(ProfileMainFragment.class).getArguments().getLong("USER_ID"));
        // Two back presses close the profile and then the meeting, returning to the schedule list
        // whose rows are used next.
        anna.main.onBackPressed();
        anna.main.onBackPressed();
        TestDriver.settle();

        tap(row(list, "Meeting: Ines"));
        MeetingFragment request = anna.top(MeetingFragment.class);
        TestDriver.waitUntil("the request is shown", () -> text(request.getView(), R.id.status).equals("Pending"));
        tap(request.getView().findViewById(R.id.meeting_accept_button));
        // The accept click first reaches the backend's record of meeting 501; the screen's status
        // changes only after that.
        TestDriver.waitUntil("the request is accepted", () -> "accepted".equals(meeting(backend, 501).get("status").getAsString()));
        TestDriver.waitUntil("the request shows scheduled", () -> text(request.getView(), R.id.status).equals("Scheduled"));
        assertFalse(shown(request.getView(), R.id.meeting_accept_button));
    }

    /** In a hybrid event times are shown in the device's zone, with the event's time beside them. */
    @Test
    public void aHybridEventShowsLocalTimeWithTheEventTime() {
        // Event 1 is made hybrid before sign-in, so the app has the hybrid format from its first
        // load.
        backend.eventFormat(1, "hybrid");
        Person anna = Person.signIn("token-anna");
        RecyclerView list = anna.mySchedule();
        // The meeting is on event day 2; 10:00 in Vienna is 13:00 in Dubai while Vienna is on
        // UTC+1 and 12:00 while it is on UTC+2, so the expected text is computed, not fixed.
        String local = local(2, "10:00") + " - " + local(2, "10:30");
        assertEquals(local, text(row(list, "Meeting: Jonas"), R.id.meeting_time_tv));

        tap(row(list, "Meeting: Jonas"));
        View screen = anna.top(MeetingFragment.class).getView();
        TestDriver.waitUntil("the meeting is shown", () -> text(screen, R.id.status).equals("Scheduled"));
        assertEquals(local, text(screen, R.id.time));
        assertEquals("Asia/Dubai", text(screen, R.id.local_date_timezone));
        assertEquals("10:00 - 10:30 in Event Timezone", text(screen, R.id.remote_timezone_date));
    }

    /** The room opens from shortly before the start; a later meeting shows it is not open yet. */
    @Test
    public void theVirtualRoomOpensWhileTheMeetingIsOn() {
        // This account's meeting is expected to be on at test time, so both the room entry and its
        // text must show.
        Person lukas = Person.signIn("token-lukas");
        tap(row(lukas.mySchedule(), "Meeting: Paul"));
        View screen = lukas.top(MeetingFragment.class).getView();
        TestDriver.waitUntil("the room can be entered", () -> shown(screen, R.id.virtual_meeting_container)
                && shown(screen, R.id.virtual_meeting_text));
        assertFalse(shown(screen, R.id.virtual_meeting_not_available_container));

        tap(screen.findViewById(R.id.virtual_meeting_container));
        TileButtonWebViewFragment room = lukas.top(TileButtonWebViewFragment.class);
        // The room opens in a web view fragment whose url argument must be the link the backend
        // stored for meeting 505.
        assertEquals(meeting(backend, 505).get("virtual_meeting_url").getAsString(), room.getArguments().getString("url"));
        // The first person's screen is closed before a second person signs in within the same
        // test.
        lukas.close();

        Person anna = Person.signIn("token-anna");
        tap(row(anna.mySchedule(), "Meeting: Jonas"));
        View later = anna.top(MeetingFragment.class).getView();
        // The later meeting shows only the notice and no way into the room.
        TestDriver.waitUntil("the room is announced", () -> shown(later, R.id.virtual_meeting_not_available_container));
        assertFalse(shown(later, R.id.virtual_meeting_container));
        assertEquals("Virtual Meeting Room will be available 10 minutes before meeting starts",
                text(later, R.id.virtual_meeting_not_available_bottom_text));
    }

    /** The time of day N of the event, as the device's clock shows it. */
    private static String local(int day, String time) {
        // The date is today in the event's zone plus the given days, so the event's day is used
        // even when the device clock is already on another date; the same instant is then read in
        // the device's zone as HH:mm.
        return LocalDate.now(EVENT).plusDays(day).atTime(LocalTime.parse(time)).atZone(EVENT)
                .withZoneSameInstant(DEVICE).format(DateTimeFormatter.ofPattern("HH:mm"));
    }
}
