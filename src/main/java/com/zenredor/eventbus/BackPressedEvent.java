package com.zenredor.eventbus;

/**
 * Posted without data when back is pressed on the main screen, before the screen on top is closed.
 */
public class BackPressedEvent {

    /**
     * Carries no state; each post may use a new instance.
     */
    public BackPressedEvent() {
        super();
    }
}
