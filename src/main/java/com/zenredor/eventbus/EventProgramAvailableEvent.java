package com.zenredor.eventbus;

/**
 * Posted without data when the current container has an event program.
 */
public class EventProgramAvailableEvent {

    /**
     * Carries no state; it only signals that a program exists.
     */
    public EventProgramAvailableEvent() {
        super();
    }
}
