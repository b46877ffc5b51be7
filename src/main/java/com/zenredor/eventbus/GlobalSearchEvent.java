/*
 * Event object carrying one text string, set only in the constructor.
 */
package com.zenredor.eventbus;

public class GlobalSearchEvent {
    private String text;

    public GlobalSearchEvent(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
