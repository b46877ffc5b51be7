/*
 * Event object with no fields; its type alone is the signal.
 */
package com.zenredor.eventbus;

public class SessionLimitReachedEvent {

    public SessionLimitReachedEvent() {
        super();
    }
}
