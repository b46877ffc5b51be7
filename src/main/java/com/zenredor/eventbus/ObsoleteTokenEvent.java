package com.zenredor.eventbus;

/**
 * Posted without data when the server no longer accepts the stored access token.
 */
public class ObsoleteTokenEvent {

    /**
     * Carries no state; the rejected token is not included.
     */
    public ObsoleteTokenEvent() {
        super();
    }
}
