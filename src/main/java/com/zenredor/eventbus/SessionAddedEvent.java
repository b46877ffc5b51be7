/*
 * Event object carrying a session id string, set once by the constructor.
 */
package com.zenredor.eventbus;

public class SessionAddedEvent {

    private String sessionId;

    public SessionAddedEvent(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
