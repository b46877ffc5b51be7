/*
 * Holds one chat message: ids, sender, text, a creation date parsed from a date-time string by
 * DateUtil, and two flags marking pending add and delete operations. getAgoText formats the
 * creation date for display with Android DateUtils.
 */
package com.zenredor.util.model;

import android.content.Context;
import android.text.format.DateUtils;

import com.zenredor.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

public class ChatMessage implements Serializable {

    long id;

    long senderUserId;

    String message;

    private String from;

    private boolean isFromYou = false;

    private Date created;

    /**
     * Set by the constructor and cleared by ChatMessageList.setLoadingForAddingFalse together with
     * the id change.
     */
    private boolean isLoadingForAdding;

    /**
     * Not set by the constructor, so it starts false until setLoadingForDeleting is called.
     */
    private boolean isLoadingForDeleting;

    public ChatMessage(long id, String from, long senderUserId, String message, String sentAtDateTime, boolean isFromYou, boolean isLoadingForAdding) {
        this.id = id;
        this.senderUserId = senderUserId;
        this.message = message;
        this.from = from;
        this.isFromYou = isFromYou;
        this.created = DateUtil.stringToDateDateAndTime(sentAtDateTime, null);
        this.isLoadingForAdding = isLoadingForAdding;
    }

    public long getId() {
        return id;
    }

    /**
     * Lets a message take a new id after creation, as ChatMessageList.setLoadingForAddingFalse
     * does.
     */
    public void setId(long newId) {
        this.id = newId;
    }

    public long getSenderUserId() {
        return senderUserId;
    }

    public String getMessage() {
        return message;
    }

    public boolean isFromYou() {
        return isFromYou;
    }

    public boolean isLoadingForAdding() {
        return isLoadingForAdding;
    }

    public void setLoadingLoadingForAdding(boolean loadingForAdding) {
        isLoadingForAdding = loadingForAdding;
    }

    public boolean isLoadingForDeleting() {
        return isLoadingForDeleting;
    }

    public void setLoadingForDeleting(boolean loadingForDeleting) {
        isLoadingForDeleting = loadingForDeleting;
    }

    public String getAgoText(Context c) {
        String agoText;
        // time only for today, otherwise the date with abbreviated month
        if (DateUtils.isToday(created.getTime())) {
            agoText = DateUtils.formatDateTime(c, created.getTime(), DateUtils.FORMAT_SHOW_TIME);
        } else {
            int time_flags = DateUtils.FORMAT_ABBREV_MONTH;
            agoText = DateUtils.formatDateTime(c, created.getTime(), time_flags);
        }
        return c != null ? agoText : "";
    }
}
