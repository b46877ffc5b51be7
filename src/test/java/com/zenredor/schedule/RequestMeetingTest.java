/*
 * Signs people in against the local backend and requests or moves meetings through the request
 * screen, then checks the meetings records and each side's schedule. The first test moves a
 * pending meeting by picking a date, time, place and personal message from dialog lists. The
 * second sets the pending-request limit to 1, sends one request from a speaker's profile, and
 * finds the next refused with a toast. Each person is closed before the next signs in, and shared
 * helpers open the request screen and wait until its loading layer is gone.
 */
package com.zenredor.schedule;

import static com.zenredor.schedule.Person.dialogView;
import static com.zenredor.schedule.Person.meeting;
import static com.zenredor.schedule.Person.row;
import static com.zenredor.schedule.Person.shown;
import static com.zenredor.schedule.Person.tap;
import static com.zenredor.schedule.Person.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.PersonalMessageFragment;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.meetings.CreateMeetingFragment;
import com.zenredor.v2.fragments.ProfileMainFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Requesting a meeting or moving one: free dates, times and places with the other person, a
 * personal message, the pending-request limit; the meeting then stands in both schedules.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class RequestMeetingTest {

    /**
     * Read to check what the app sent, and set up before sign-in in the limit test.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void reschedulingARequestMovesItInBothSchedules() {
        Person anna = Person.signIn("token-anna");
        RecyclerView list = anna.mySchedule();
        // The reschedule button on the pending row opens the request screen in its reschedule
        // mode.
        tap(row(list, "Meeting: Ines").findViewById(R.id.meeting_reschedule_button));
        View screen = openRequestScreen(anna);
        assertEquals("Reschedule Meeting", text(screen, R.id.meeting_title_tv));

        tap(screen.findViewById(R.id.meeting_date_layout_ll));
        // free with Ines: both days of slots (Anna's meeting with Jonas takes one slot of the second)
        assertEquals(2, options().getCount());
        // Positions in the option lists start at 0: the first date, the fourth time and the third
        // place are chosen, which the backend then holds as slot 4 and location 3.
        choose(0);
        tap(screen.findViewById(R.id.meeting_time_layout_ll));
        assertEquals(4, options().getCount());
        choose(3);
        assertEquals("14:00 - 14:30", text(screen, R.id.meeting_time_value_tv));
        tap(screen.findViewById(R.id.meeting_location_layout_ll));
        choose(2);
        assertEquals("Lounge", text(screen, R.id.meeting_location_value_tv));

        // The message is written on its own screen; done returns to the request screen with the
        // text as its subtitle.
        tap(screen.findViewById(R.id.personal_message_container));
        PersonalMessageFragment message = anna.top(PersonalMessageFragment.class);
        ((EditText) message.getView().findViewById(R.id.personal_message_edit)).setText("Could we meet in the afternoon?");
        tap(message.getView().findViewById(R.id.toolbar_done_button));
        assertEquals("Could we meet in the afternoon?", text(screen, R.id.personal_message_subtitle));

        tap(screen.findViewById(R.id.meeting_request_btn));
        // The slot change is the sign that the request reached the backend; the other fields are
        // read after it.
        TestDriver.waitUntil("the meeting is moved", () -> meeting(backend, 501).get("slot_id").getAsInt() == 4);
        JsonObject moved = meeting(backend, 501);
        assertEquals(3, moved.get("location_id").getAsInt());
        assertEquals("pending", moved.get("status").getAsString());
        // Moving the meeting makes the mover, 101, the requester again and puts the meeting back
        // to pending.
        assertEquals(101, moved.get("requestor_id").getAsInt());
        assertEquals("Could we meet in the afternoon?", moved.get("message").getAsString());
        // The row refreshes after the backend answers, so the new time is polled for in the list
        // kept from before.
        TestDriver.waitUntil("Anna's schedule shows it moved", () -> "14:00 - 14:30".equals(text(row(list, "Meeting: Ines"), R.id.meeting_time_tv)));
        assertEquals("Awaiting response", text(row(list, "Meeting: Ines"), R.id.pending_badge));
        // Closed before the other side signs in within the same test.
        anna.close();

        RecyclerView inesList = Person.signIn("token-ines").mySchedule();
        View request = row(inesList, "Meeting: Anna");
        assertEquals("14:00 - 14:30", text(request, R.id.meeting_time_tv));
        assertEquals("Lounge", text(request, R.id.meeting_location_tv));
        assertTrue(shown(request, R.id.meeting_accept_button));
    }

    /**
     * A request from a profile stands in both schedules; beyond the event's pending-request limit
     * the next one is refused, and the screen's counter tells how many are left of the limit.
     */
    @Test
    public void requestsAreSentUpToThePendingLimit() {
        // The limit is set before sign-in so the app reads it from its first load.
        backend.setting("pending_meeting_limit", 1);
        Person anna = Person.signIn("token-anna");
        RecyclerView sessions = anna.eventProgram();
        // The second calendar day holds the session whose speaker is asked.
        tap(((RecyclerView) anna.main.findViewById(R.id.calendar_recycler)).getChildAt(1));
        tap(row(sessions, "Opening keynote"));
        ViewGroup speakers = anna.top(SessionDetailsFragment.class).getView().findViewById(R.id.speakers_container);
        // The first speaker opens that person's profile, from which the request is made.
        tap(speakers.getChildAt(0));
        View screen = requestFromProfile(anna);
        TestDriver.waitUntil("one request is left", () -> "1".equals(text(screen, R.id.meeting_limit_count)));
        tap(screen.findViewById(R.id.meeting_request_btn));
        // Five meetings exist before, so a count of six shows the new request, read at index 5.
        TestDriver.waitUntil("the request is sent", () -> backend.records("meetings").size() == 6);
        JsonObject sent = backend.records("meetings").get(5);
        assertEquals(102, sent.get("recipient_id").getAsInt());
        assertEquals("pending", sent.get("status").getAsString());

        // After the first request the profile reloads; waiting here lets the second request screen
        // show the new count.
        TestDriver.letAnswersArrive(); // the profile reloads after the request
        View again = requestFromProfile(anna);
        TestDriver.waitUntil("no request is left", () -> "0".equals(text(again, R.id.meeting_limit_count)));
        // Tapping the counter opens a tooltip dialog that explains the limit.
        tap(again.findViewById(R.id.meeting_limit_count));
        String tooltip = text(dialogView(), R.id.text);
        assertTrue(tooltip, tooltip.startsWith("There is a limit of 1 meetings that you can have pending for Local Expo."));
        assertTrue(tooltip, tooltip.contains("request 0 more"));
        // The tooltip is dismissed before the request button is pressed again.
        Person.dialog().dismiss();
        tap(again.findViewById(R.id.meeting_request_btn));
        TestDriver.waitUntil("the request is refused", () -> "Pending meetings limit reached".equals(ShadowToast.getTextOfLatestToast()));
        // The refused request adds no record: the count stays at six.
        assertEquals(6, backend.records("meetings").size());
        anna.close();

        View request = row(Person.signIn("token-ben").mySchedule(), "Meeting: Anna");
        // The recipient sees the sent request as pending in their schedule.
        assertEquals("Pending", text(request, R.id.pending_badge));
    }

    /** Taps Request meeting on the profile on top and waits for the request screen's free slots. */
    private View requestFromProfile(Person person) {
        // The request button appears on the profile only once the profile is loaded, so it is
        // waited for before the tap.
        ProfileMainFragment profile = person.top(ProfileMainFragment.class);
        TestDriver.waitUntil("the profile offers a meeting", () -> shown(profile.getView(), R.id.btnRequestMeeting));
        tap(profile.getView().findViewById(R.id.btnRequestMeeting));
        return openRequestScreen(person);
    }

    private View openRequestScreen(Person person) {
        // The request screen shows a loading layer until the free slots arrive; dates, times and
        // places are only chosen after it is hidden.
        View screen = person.top(CreateMeetingFragment.class).getView();
        TestDriver.waitUntil("the free slots are loaded", () -> !shown(screen, R.id.fragment_create_meeting_loading_fl));
        return screen;
    }

    private static ListView options() {
        // The option list of the latest dialog, the one opened for date, time or place.
        return dialogView().findViewById(R.id.dialog_meeting_options_lv);
    }

    private static void choose(int position) {
        ListView options = options();
        // The row at the position is passed with the position also as its id; getChildAt only
        // reaches rows already laid out.
        options.performItemClick(options.getChildAt(position), position, position);
        TestDriver.settle();
    }
}
