package com.zenredor.util.model;

import com.zenredor.util.DateUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A chat with one connection. Its id is the connection's id, and chats sort newest message first.
 */
public class Chat implements Comparable<Chat>, Serializable {

    private long id;

    private User connection;

    private int newMessagesCount;

    private ChatMessageList messageList;

    private String lastMessageSentDateTime;

    private Calendar lastMessageSentCal;

    private String lastMessageSent;

    public Chat(User connection, ChatMessageList messageList, int newMessagesCount, String lastMessageSentDateTime, String lastMessageSent) {
        // With a null connection the id stays 0.
        if (connection != null) {
            this.id = connection.getId();
        }
        this.connection = connection;
        this.messageList = messageList;
        this.newMessagesCount = newMessagesCount;
        this.lastMessageSentDateTime = lastMessageSentDateTime;
        this.lastMessageSent = lastMessageSent;

        // An unparseable date leaves the calendar null, and such a chat sorts after dated ones.
        if (lastMessageSentDateTime != null) {
            try {
                this.lastMessageSentCal = DateUtil.stringToCalendar(lastMessageSentDateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Copies every field from chat except a null or empty message list, so messages already loaded
     * here are kept when the update brings none.
     */
    public void update(Chat chat) {
        this.id = chat.getId();
        this.connection = chat.getConnection();
        this.newMessagesCount = chat.getNewMessagesCount();
        this.lastMessageSentDateTime = chat.getLastMessageSentDateTime();
        this.lastMessageSent = chat.getLastMessageSent();
        // the messageList should only set if its not empty
        if (chat.getChatMessageList() != null && chat.getChatMessageList().size() > 0) {
            this.messageList= chat.getChatMessageList();
        }
        this.lastMessageSentCal = chat.getLastMessageSentCal();
    }

    public long getId() {
        return id;
    }

    public User getConnection() {
        return connection;
    }

    public ChatMessageList getChatMessageList() {
        return messageList;
    }

    public int getNewMessagesCount() {
        return newMessagesCount;
    }

    public void setNewMessagesCount(int newMessagesCount) {
        this.newMessagesCount = newMessagesCount;
    }

    public String getLastMessageSentDateTime() {
        return lastMessageSentDateTime;
    }

    public String getLastMessageSent() {
        return lastMessageSent;
    }

    public Calendar getLastMessageSentCal() {
        return lastMessageSentCal;
    }

    public String getLastMessageSentDateTimePretty() {
        if (lastMessageSentCal == null) {
            return null;
        }
        // Format follows the device locale, e.g. "3 Mar 2021" in English.
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());
        return sdf.format(lastMessageSentCal.getTime());
    }

    /**
     * Removes the messages still marked as loading for adding. Throws if the message list is null.
     */
    public void clearAddedForLoading() {
        for (int i=0; i<messageList.size(); i++) {
            ChatMessage currentMessage = messageList.get(i);
            if (currentMessage.isLoadingForAdding()) {
                messageList.remove(i);
                // the next element moved to index i
                i--;
            }
        }
    }

    @Override
    public int compareTo(Chat another) {
        // Reversed order, so the later message comes first; chats without a date go last. Two
        // undated chats give -1 both ways, which is not a consistent order.
        if (another.getLastMessageSentCal() == null) {
            return -1;
        } else if (getLastMessageSentCal() == null) {
            return 1;
        }
        return another.getLastMessageSentCal().compareTo(getLastMessageSentCal());
    }
}
