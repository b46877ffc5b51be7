package com.zenredor.eventbus;

/**
 * Posted without data when the connection to another user was changed or removed.
 */
public class ConnectionToUserChangedEvent {

    /**
     * Carries no state; subscribers reload what they need.
     */
    public ConnectionToUserChangedEvent() {
        super();
    }
}
