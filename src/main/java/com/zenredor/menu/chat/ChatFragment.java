/*
 * Shows one conversation, keyed by the thing id from the arguments, which is used for the fetches,
 * the adapter, the cache in App.data and the matching of swipe events. Opening the fragment loads
 * the other user and then the connection to them; setFragment fetches the messages, and each
 * successful send fetches them again. The interested panel is shown only when that connection has
 * no status yet. Its result comes back as swipe events, which update the panel and are passed on
 * as ConnectionToUserChangedEvent.
 */
package com.zenredor.menu.chat;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.intros.api.RestCallback;
import at.intros.api.models.ChatItem;
import at.intros.api.models.ChatMessage;
import at.intros.api.models.Connection;
import at.intros.api.models.ConnectionStatus;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.ConnectionToUserChangedEvent;
import com.zenredor.eventbus.swipe.SwipeSuccessfulEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.networking.SwipesEndpoint;
import com.zenredor.ui.ChatInterestedInYourPanel;
import com.zenredor.util.Constants;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;
import com.zenredor.util.adapters.ChatAdapter;
import com.zenredor.util.retrofit.RetrofitApiWrapper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The conversation with one user (Constants.CHAT_ID, the other user's thing id): the messages,
 * which the server marks read as they are fetched, and a field to send a new one. While the user
 * has not answered the other one yet, a panel offers to skip or to shake hands.
 */
public class ChatFragment extends BaseFragmentNew {

    public static final String TAG = ChatFragment.class.getName();

    /**
     * The other user's id; read once from the arguments in initResources and used by every request
     * here.
     */
    private long thingId;

    private TextView title;
    private ChatInterestedInYourPanel interestedPanel;
    private ListView messagesList;
    private ProgressBar progress;
    private EditText messageEdit;
    private TextView sendButton;

    private ChatAdapter adapter;

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_chat;
    }

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.chat_title);
        interestedPanel = view.findViewById(R.id.chat_interested_panel);
        messagesList = view.findViewById(R.id.chat_messages_list);
        progress = view.findViewById(R.id.chat_progress);
        messageEdit = view.findViewById(R.id.chat_message_edit);
        sendButton = view.findViewById(R.id.chat_send_button);

        view.findViewById(R.id.chat_back_button).setOnClickListener(v -> onBackArrowClick());
        sendButton.setOnClickListener(v -> sendMessage());
    }

    @Override
    public void initResources(View view) {
        super.initResources(view);
        // getArguments must hold Constants.CHAT_ID; the chat item is optional and only supplies
        // the first title.
        thingId = getArguments().getLong(Constants.CHAT_ID);
        ChatItem chatItem = (ChatItem) getArguments().getSerializable(Constants.BUNDLE_CHATITEM);

        FontContainer.setFont(App.latoBold, title, sendButton);
        FontContainer.setFont(App.latoRegular, messageEdit);
        // Shows the chat item's name, or the generic conversation title when it has none; loadUser
        // may replace it later.
        title.setText(chatItem != null && !TextUtils.isEmpty(chatItem.getName()) ? chatItem.getName() : App.data.getTranslation().conversationTitle);
        messageEdit.setHint(App.data.getTranslation().utilPlaceholderWriteHere);
        sendButton.setText(App.data.getTranslation().matchSendMessageButtonTitle);
        UIUtils.setBackgroundDrawableGlobalTint(sendButton);

        // The adapter gets only the thing id; after each fetch the messages are stored in App.data
        // under that id and the adapter is notified.
        adapter = new ChatAdapter(getContext(), thingId);
        messagesList.setAdapter(adapter);

        loadUser();
    }

    @Override
    public void setFragment() {
        // The messages are fetched again each time this is called, not only on the first view.
        loadMessages();
    }

    private void loadMessages() {
        // The spinner shows only when nothing is cached for this user; cached messages stay on
        // screen while the fetch runs.
        progress.setVisibility(App.data.getChatMessages(thingId).isEmpty() ? View.VISIBLE : View.GONE);
        RetrofitApiWrapper.getInstance().getChatMessagesCall(thingId, new RestCallback<List<ChatMessage>>() {
            @Override
            public void onSuccess(List<ChatMessage> messages) {
                // Stored before the detached check, so the cache is updated even if the user
                // already left the screen.
                App.data.putChatMessages(thingId, messages);
                if (getActivity() == null) return;
                progress.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                // Jumps to the newest message, the last row of the adapter.
                messagesList.setSelection(adapter.getCount() - 1);
                // the messages are read now: the chat list and its unread marks are refreshed
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(Constants.UPDATE_CHAT_LIST));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (getActivity() == null) return;
                progress.setVisibility(View.GONE);
                showAndLogError(errorMessage);
            }

            @Override
            public void onNetworkError(Throwable t) {
                if (getActivity() == null) return;
                progress.setVisibility(View.GONE);
                showAndLogError(t);
            }
        });
    }

    private void sendMessage() {
        String message = messageEdit.getText().toString().trim();
        // Trimmed text that is empty sends nothing; for example "  " becomes "" and returns here.
        if (message.isEmpty()) {
            return;
        }
        // Disabled until one of the callbacks runs, so a second tap cannot send the same text
        // twice.
        sendButton.setEnabled(false);
        RetrofitApiWrapper.getInstance().postChatMessagesCall(thingId, thingId, message, new RestCallback<MessageReturn>() {
            @Override
            public void onSuccess(MessageReturn messageReturn) {
                if (getActivity() == null) return;
                sendButton.setEnabled(true);
                // The field is cleared only on success, so after a failure the text stays for
                // another try.
                messageEdit.setText("");
                // The sent message appears only through this new fetch.
                loadMessages();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (getActivity() == null) return;
                sendButton.setEnabled(true);
                showAndLogError(errorMessage);
            }

            @Override
            public void onNetworkError(Throwable t) {
                if (getActivity() == null) return;
                sendButton.setEnabled(true);
                showAndLogError(t);
            }
        });
    }

    /**
     * The other user's name for the title, and whether the user still has to answer them.
     */
    private void loadUser() {
        // Failures are ignored: the title keeps its first value and the panel stays hidden,
        // because loadConnection is never called.
        RetrofitApiWrapper.getInstance().getUser(App.getCurrentContainerId(), thingId, new RestCallback<User>() {
            @Override
            public void onSuccess(User user) {
                if (getActivity() == null) return;
                if (!TextUtils.isEmpty(user.getName())) {
                    title.setText(user.getName());
                }
                loadConnection(user);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }

            @Override
            public void onNetworkError(Throwable t) {
            }
        });
    }

    private void loadConnection(User user) {
        RetrofitApiWrapper.getInstance().getConnectionToUser(App.getCurrentContainerId(), App.getCurrentUserId(), thingId, new RestCallback<Connection>() {
            @Override
            public void onSuccess(Connection connection) {
                if (getActivity() == null) return;
                // Only a connection with no status means the user has not answered yet; any other
                // status leaves the panel hidden.
                if (connection.getStatus() == ConnectionStatus.NONE) {
                    interestedPanel.setUser(user);
                    interestedPanel.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }

            @Override
            public void onNetworkError(Throwable t) {
            }
        });
    }

    @Subscribe
    public void onSwipeSuccessful(SwipeSuccessfulEvent event) {
        // Swipe results for other users are ignored.
        if (event.getOtherThingId() != thingId) return;
        if (event.isInterested()) {
            interestedPanel.showConnected();
        } else {
            interestedPanel.showSkipped();
        }
        // Lets other screens learn that the connection to this user changed.
        EventBus.getDefault().post(new ConnectionToUserChangedEvent());
    }

    @Subscribe
    public void onSwipeFailed(ApiCallFailedEvent event) {
        // Only a failed swipe post affects the panel; failures of other calls are left to their
        // own screens.
        if (SwipesEndpoint.TAG_POST_SWIPE.equals(event.getTag())) {
            interestedPanel.showCallFailed();
        }
    }
}
