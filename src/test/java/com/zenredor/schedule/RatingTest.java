/*
 * Signs one person in, rates a meeting from its schedule row through the feedback dialog, then
 * rates a session twice from its details screen. Each submission is detected by the growth of the
 * backend's feedback records, and each record is read by its position: 0 for the meeting, 1 and 2
 * for the session. The first session rating passes through the one-time rating dialog, the second
 * goes straight to the backend.
 */
package com.zenredor.schedule;

import static com.zenredor.schedule.Person.dialogView;
import static com.zenredor.schedule.Person.find;
import static com.zenredor.schedule.Person.row;
import static com.zenredor.schedule.Person.shown;
import static com.zenredor.schedule.Person.tap;
import static com.zenredor.schedule.Person.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.meetings.MeetingFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Rating a meeting that took place (with the feedback items for its score) and a session that is
 * over; the first rating in the app goes through the one-time rating dialog, later ones directly.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class RatingTest {

    /**
     * The backend whose feedback records hold each rating the app sends.
     */
    private BackendServer backend;

    @Before
    public void setUp() {
        // Taken before each test so the feedback records read below are the ones the app writes
        // to.
        backend = TestDriver.backend();
    }

    @Test
    public void ratingsOfAMeetingAndASessionReachTheServer() {
        Person lukas = Person.signIn("token-lukas");
        RecyclerView list = lukas.mySchedule();
        // The Good button on the schedule row opens the meeting screen and, with it, the rating
        // dialog.
        tap(row(list, "Meeting: Katrin").findViewById(R.id.rating_button_good));
        MeetingFragment meeting = lukas.top(MeetingFragment.class);
        // The dialog and its feedback items load asynchronously; the wait ends only once the
        // latest dialog offers the Useful item.
        TestDriver.waitUntil("the feedback items are offered", () -> ShadowDialog.getLatestDialog() != null
                && find(dialogView().findViewById(R.id.extended_feedback_options_container), "Useful") != null);
        // the meeting screen refetches the rated meeting only once it has the other person
        TestDriver.letAnswersArrive();
        View dialog = dialogView();
        // The expected description comes from the app's loaded translations, so the check holds
        // whatever the text is.
        assertEquals(App.data.getTranslation().ratingButtonsDialogMeetingText, text(dialog, R.id.description));
        tap(dialog.findViewById(R.id.rating_buttons_good_container));
        tap(find(dialog.findViewById(R.id.extended_feedback_options_container), "Useful"));
        tap(dialog.findViewById(R.id.button_submit));

        // A count of one means the meeting's rating is the first record.
        TestDriver.waitUntil("the meeting's rating is stored", () -> backend.records("feedback").size() == 1);
        JsonObject rating = backend.records("feedback").get(0);
        assertEquals("meeting", rating.get("kind").getAsString());
        assertEquals("504", rating.get("id").getAsString());
        assertEquals(112, rating.get("thing_id").getAsInt());
        // Good is sent as 2 and Bad as 1, as the session ratings below also show; [1] lists the
        // selected feedback item.
        assertEquals(2, rating.get("rating").getAsInt());
        assertEquals("[1]", rating.get("extended_feedback_ids").toString());
        View screen = meeting.getView();
        TestDriver.waitUntil("the meeting shows the rating given", () -> shown(screen, R.id.already_existing_feedback_container)
                && text(screen, R.id.extended_feedback_value).equals("Useful"));
        assertEquals("Good", text(screen, R.id.feedback_value));
        // Back from the meeting to the Meetings tab, whose event program button is tapped next.
        lukas.main.onBackPressed();
        TestDriver.settle();

        tap(lukas.main.findViewById(R.id.event_program_button));
        RecyclerView sessions = lukas.main.findViewById(R.id.sessions_recycler);
        // Selecting the first day in the calendar brings that day's sessions into the list.
        tap(((RecyclerView) lukas.main.findViewById(R.id.calendar_recycler)).getChildAt(0));
        tap(row(sessions, "Investor breakfast"));
        View details = lukas.top(SessionDetailsFragment.class).getView();
        TestDriver.waitUntil("the session can be rated", () -> shown(details, R.id.rating_buttons_container));
        // A tap on the screen's own Good button opens the rating dialog for the first rating in
        // the app.
        tap(details.findViewById(R.id.rating_buttons_good_container));
        // the first rating in the app: the rating dialog explains and takes it
        tap(dialogView().findViewById(R.id.rating_buttons_good_container));
        // Once the dialog's choice is taken, the session's rating is stored as the second record.
        TestDriver.waitUntil("the session's rating is stored", () -> backend.records("feedback").size() == 2);
        assertSessionRating(backend.records("feedback").get(1), 2);

        // A later rating goes straight to the backend and adds a third record instead of replacing
        // the second.
        tap(details.findViewById(R.id.rating_buttons_bad_container));
        TestDriver.waitUntil("the changed rating is stored", () -> backend.records("feedback").size() == 3);
        assertSessionRating(backend.records("feedback").get(2), 1);
    }

    /**
     * Checks one stored session rating: the kind, the session id, the thing_id used for the
     * meeting above too, and the given value.
     */
    private static void assertSessionRating(JsonObject rating, int value) {
        assertEquals("session", rating.get("kind").getAsString());
        assertEquals("s-108", rating.get("id").getAsString());
        assertEquals(112, rating.get("thing_id").getAsInt());
        assertEquals(value, rating.get("rating").getAsInt());
    }
}
