/*
 * Event object carrying one search text string, set only by the constructor.
 */
package com.zenredor.eventbus;

public class ChatSearchEvent {
    private String text;

    public ChatSearchEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
