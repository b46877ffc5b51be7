/*
 * Event object carrying a session id string, set once by the constructor.
 */
package com.zenredor.eventbus;

public class SessionRemovedEvent {

    private String sessionId;

    public SessionRemovedEvent(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
