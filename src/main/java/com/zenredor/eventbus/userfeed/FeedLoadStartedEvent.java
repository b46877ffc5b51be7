/*
 * Carries a single running flag given at construction and read back through isRunning.
 */
package com.zenredor.eventbus.userfeed;

public class FeedLoadStartedEvent {
    private boolean running;

    public FeedLoadStartedEvent(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }
}
