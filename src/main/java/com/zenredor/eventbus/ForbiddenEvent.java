package com.zenredor.eventbus;

/**
 * Posted without data when the server refuses a request as forbidden.
 */
public class ForbiddenEvent {

    /**
     * Carries no state; the refused request is not identified.
     */
    public ForbiddenEvent() {
        super();
    }
}
