/*
 * Event object carrying a single int recipient id, given at construction and exposed only through
 * a getter.
 */
package com.zenredor.eventbus;

public class MeetingChangedOrCreatedEvent {

    private int recepientId;

    public MeetingChangedOrCreatedEvent(int recepientId) {
        this.recepientId = recepientId;
    }

    public int getRecepientId() {
        return recepientId;
    }
}
