/*
 * Drives the chat screens of the signed-in app against the backend replacement, checks the UI, and
 * cross-checks server state with direct HTTP calls. openChats opens the Chats tab and waits for a
 * given conversation count, names reads the rows currently laid out, and answerInPanel works the
 * interested-in-you panel; every wait goes through TestDriver. api sends a request with a chosen
 * user's token, or signs in as Clara when given none, and returns the "data" member of the JSON
 * answer. Backend writes come before launch so the app's first load already sees them.
 */
package com.zenredor.chat;

import static com.zenredor.TestDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.TestDriver;
import com.zenredor.menu.chat.ChatFragment;

import localbackend.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * Chat from the main screen, signed in as Anna (event 1 allows chat): the Chats tab with her
 * conversations, search and paging, and a conversation with one person. What the other person
 * sees is read from the backend with their own token.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private BackendServer backend;

    @Before
    public void setUp() {
        backend = TestDriver.backend();
    }

    @Test
    public void chatsTabListsMyConversationsNewestFirstWithUnreadCounts() {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        // The Chats tab button must be visible before openChats clicks it.
        TestDriver.waitUntil("the Chats tab is shown", () -> main.findViewById(R.id.toolbar_chats_fl).getVisibility() == View.VISIBLE);

        RecyclerView list = openChats(main, 2);

        // Ines's conversation lists first with one unread message and shows its count; Jonas's has
        // none and hides it. One unread conversation is enough for the toolbar dot.
        assertEquals(Arrays.asList("Ines Jung", "Jonas Klein"), names(list));
        assertEquals("1", text(list.getChildAt(0), R.id.list_item_chat_list_count_tv));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.list_item_chat_list_count_tv).getVisibility());
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.list_item_chat_list_count_tv).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_unread_chats_indicator).getVisibility());
    }

    /** A tap on a search result opens that conversation and leaves the unread marks of the others. */
    @Test
    public void searchFindsConversationsByNameAndATapOpensTheOneShown() {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        RecyclerView list = openChats(main, 2);

        ((EditText) main.findViewById(R.id.chat_list_search_et)).setText("jon");
        // The query "jon" matches "Jonas Klein", so the search ignores case; names reads laid-out
        // rows, so this waits for the filtered views.
        TestDriver.waitUntil("only Jonas is listed", () -> names(list).equals(List.of("Jonas Klein")));
        list.getChildAt(0).performClick();

        // Ines's conversation is still unread, so the dot stays on while Jonas's opens.
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_unread_chats_indicator).getVisibility());
        ChatFragment chat = TestDriver.waitForTop(main, ChatFragment.class);
        TestDriver.waitUntil("Jonas's two messages are shown", () -> messages(main).getCount() == 2);
        assertEquals("Jonas Klein", text(chat.getView(), R.id.chat_title));
    }

    /**
     * Ten conversations a page: scrolling to the end loads the next page, and an empty page ends the
     * paging; the unread dot follows every loaded page. Reading a conversation reloads the list from
     * its first page.
     */
    @Test
    public void scrollingToTheEndLoadsTheNextPageUntilAPageIsEmpty() throws Exception {
        // Nine new conversations plus Ines's and Jonas's make eleven: ten on the first page and
        // one on the second.
        for (int to : new int[]{102, 103, 104, 105, 106, 107, 108, 111, 112}) {
            api("POST", "chat/thing/" + to, "token-anna", "{\"message\":\"Hello\"}");
        }
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        RecyclerView list = openChats(main, 10);
        SwipeRefreshLayout refresh = main.findViewById(R.id.srl);
        View progress = main.findViewById(R.id.fragment_chat_list_pb);

        // Scrolling far past the end asks for the next page; the count going from 10 to 11 shows
        // that page held one conversation.
        list.scrollBy(0, 10000);
        TestDriver.waitUntil("the second page is added", () -> list.getAdapter().getItemCount() == 11);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar_unread_chats_indicator).getVisibility());
        // The last row is the one the second page added.
        list.getChildAt(list.getChildCount() - 1).performClick();
        TestDriver.waitForTop(main, ChatFragment.class);
        TestDriver.waitUntil("its messages are shown", () -> messages(main).getCount() > 0);
        main.onBackPressed();
        // Leaving the conversation must reload from page 1, so the count falls back to 10 once
        // refreshing has finished.
        TestDriver.waitUntil("the list is reloaded from its first page", () -> !refresh.isRefreshing() && list.getAdapter().getItemCount() == 10);

        // Scrolling up and down again reaches the end after the reload, asking for the second page
        // a second time.
        list.scrollBy(0, -10000);
        list.scrollBy(0, 10000);
        TestDriver.waitUntil("the second page is added again", () -> list.getAdapter().getItemCount() == 11);
        // Another scroll at the end asks for the third page, which is empty; the progress bar
        // hiding shows its answer arrived.
        list.scrollBy(0, 10000);
        TestDriver.waitUntil("the third page is answered", () -> progress.getVisibility() == View.GONE);
        // A nudge back and forth at the end must start no further load: the bar stays hidden and
        // the count stays at 11.
        list.scrollBy(0, -50);
        list.scrollBy(0, 50);

        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(11, list.getAdapter().getItemCount());
        // Jonas's conversation is the oldest, so it closes the list.
        assertEquals("Jonas Klein", text(list.getChildAt(list.getChildCount() - 1), R.id.list_item_chat_list_name_tv));
    }

    @Test
    public void openingAConversationShowsItsMessagesAndMarksThemRead() {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        RecyclerView list = openChats(main, 2);

        list.getChildAt(0).performClick();
        TestDriver.waitForTop(main, ChatFragment.class);
        TestDriver.waitUntil("Ines's three messages are shown", () -> messages(main).getCount() == 3);
        // allMatch covers every record in the messages table, so the wait also needs the other
        // conversations' messages to be read already.
        TestDriver.waitUntil("the server marks them read", () -> backend.records("messages").stream().allMatch(m -> m.get("is_read").getAsInt() == 1));
        main.onBackPressed();
        TestDriver.settle();

        // With Ines's messages read and Jonas's row already without a count, no unread
        // conversation is left and the dot hides.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.list_item_chat_list_count_tv).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.toolbar_unread_chats_indicator).getVisibility());
    }

    @Test
    public void aSentMessageShowsInTheConversationAndInBothPeoplesLists() throws Exception {
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        RecyclerView list = openChats(main, 2);
        list.getChildAt(0).performClick();
        TestDriver.waitForTop(main, ChatFragment.class);
        TestDriver.waitUntil("the messages are shown", () -> messages(main).getCount() == 3);

        ((EditText) main.findViewById(R.id.chat_message_edit)).setText("Lunch at noon?");
        main.findViewById(R.id.chat_send_button).performClick();
        // The sent message comes fourth, after Ines's three.
        TestDriver.waitUntil("the message is shown", () -> messages(main).getCount() == 4);
        // The row for position 3 is built from the adapter now, since the screen is left next; its
        // right-side frame is checked afterwards.
        View sent = messages(main).getAdapter().getView(3, null, messages(main));
        main.onBackPressed();
        TestDriver.waitUntil("my list shows it", () -> "Lunch at noon?".equals(text(list.getChildAt(0), R.id.list_item_chat_list_peek_tv)));

        assertEquals(View.VISIBLE, sent.findViewById(R.id.list_item_chat_message_right_fl).getVisibility());
        // Read with Ines's token: her newest conversation is with thing 101, showing the new text
        // and one unread message.
        JsonObject inesTop = api("GET", "chat/latest?page=1", "token-ines", null).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(101, inesTop.get("thing_id").getAsInt());
        assertEquals("Lunch at noon?", inesTop.get("last_message").getAsString());
        assertEquals(1, inesTop.get("new_messages_count").getAsInt());
    }

    /** Ben and Clara are interested in Anna and write to her: she shakes hands with Ben and skips Clara. */
    @Test
    public void interestedInYouPanelAnswersInterestedOrSkip() throws Exception {
        api("POST", "chat/thing/101", "token-ben", "{\"message\":\"Hi Anna\"}");
        // Without a token, api signs Clara in; the access_token of that answer authorises her
        // message.
        String clara = api("POST", "user/account/login", null, null).getAsJsonObject().get("access_token").getAsString();
        api("POST", "chat/thing/101", clara, "{\"message\":\"Hello Anna\"}");
        MainFragmentActivity main = TestDriver.launchSignedIn("token-anna");
        // Ben's and Clara's new conversations join Anna's two, making four.
        RecyclerView list = openChats(main, 4);

        answerInPanel(main, list, "Ben Carter", R.id.button_handshake, "Connected");
        main.onBackPressed();
        TestDriver.settle();
        answerInPanel(main, list, "Clara Diaz", R.id.button_skip, "Skipped");

        // Statuses are read from the server as seen from Anna's thing 101.
        assertEquals("has_connection", status(102));
        assertEquals("has_match_no", status(103));
    }

    // ------------------------------------------------------------------------------------------

    private static void answerInPanel(MainFragmentActivity main, RecyclerView list, String name, int button, String outcome) {
        // The index in names is also the child index, so this clicks that person's row; it needs
        // the row to be laid out.
        TestDriver.waitUntil(name + " is listed", () -> names(list).contains(name));
        list.getChildAt(names(list).indexOf(name)).performClick();
        ChatFragment chat = TestDriver.waitForTop(main, ChatFragment.class);
        View panel = chat.getView().findViewById(R.id.chat_interested_panel);
        TestDriver.waitUntil("the panel asks about " + name, () -> panel.getVisibility() == View.VISIBLE);
        // The panel title uses the first name only, split off at the first space.
        assertEquals("Connect with " + name.split(" ")[0], text(panel, R.id.connect_title));
        panel.findViewById(button).performClick();
        TestDriver.waitUntil("the panel shows " + outcome, () -> outcome.equals(text(panel, R.id.status_text)));
    }

    private String status(int other) throws Exception {
        // The server's record of the match between Anna's thing 101 and the given thing.
        return api("GET", "container/1/thing/101/match/" + other + "/status", "token-anna", null).getAsJsonObject().get("status").getAsString();
    }

    /** Opens the Chats tab and waits until it has loaded the given number of conversations. */
    private static RecyclerView openChats(MainFragmentActivity main, int conversations) {
        main.findViewById(R.id.toolbar_chats_fl).performClick();
        // The list is looked up on each check because it is null until the fragment's view exists.
        // The count alone is not enough while no row is laid out or a refresh is still running.
        TestDriver.waitUntil(conversations + " conversations are listed", () -> {
            RecyclerView list = main.findViewById(R.id.fragment_chat_list_rv);
            return list != null && list.getAdapter().getItemCount() == conversations && list.getChildCount() > 0
                    && !((SwipeRefreshLayout) main.findViewById(R.id.srl)).isRefreshing();
        });
        return main.findViewById(R.id.fragment_chat_list_rv);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.list_item_chat_list_name_tv));
        }
        return names;
    }

    private static ListView messages(MainFragmentActivity main) {
        return main.findViewById(R.id.chat_messages_list);
    }

    /**
     * A call to the backend as the app makes it, with the given access token; without a token it
     * signs in as Clara.
     */
    private JsonElement api(String method, String path, String token, String body) throws Exception {
        // Without a token, the Authorization header carries the app key and Basic credentials for
        // Clara, so the login request signs her in.
        HttpURLConnection connection = TestDriver.call(method, path, token);
        if (token == null) {
            connection.setRequestProperty("Authorization", "local-app-key, Basic "
                    + Base64.getEncoder().encodeToString("clara@example.com:secret3".getBytes(StandardCharsets.UTF_8)));
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or more fails the test, naming the call and its code.
        assertTrue(method + " " + path + " answered " + connection.getResponseCode(), connection.getResponseCode() < 300);
        try (InputStream in = connection.getInputStream()) {
            // Only the data member of the answer object is returned; callers read it as an array
            // or an object.
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject().get("data");
        }
    }
}
