package com.zenredor.eventbus.search;

/**
 * Marker event with no payload; the search finished with results.
 */
public class SearchCompleteWithResultsEvent {

    /**
     * Carries no state; the results themselves are read elsewhere.
     */
    public SearchCompleteWithResultsEvent() {
        super();
    }
}
