/*
 * Event object with no fields; only its type carries meaning.
 */
package com.zenredor.eventbus;

public class SessionSkippedEvent {

    public SessionSkippedEvent() {
        super();
    }
}
