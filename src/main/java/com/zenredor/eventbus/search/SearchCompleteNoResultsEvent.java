package com.zenredor.eventbus.search;

/**
 * Empty class whose only information is which type it is.
 */
public class SearchCompleteNoResultsEvent {
}
