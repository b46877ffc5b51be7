package com.zenredor.eventbus;

/**
 * Posted without data when the current container has no event program.
 */
public class NoEventProgramEvent {

    /**
     * Carries no state; it is posted in place of EventProgramAvailableEvent.
     */
    public NoEventProgramEvent() {
        super();
    }
}
