package com.zenredor.eventbus.filters;

/**
 * Posted without data when a search inside a filter block is cancelled.
 */
public class SearchForFilterValuesCancelledEvent {

    /**
     * Carries no state; the cancelled block is not identified.
     */
    public SearchForFilterValuesCancelledEvent() {
        super();
    }
}
