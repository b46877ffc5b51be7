/*
 * Event object with no data; receivers can react to its type alone.
 */
package com.zenredor.eventbus;

public class CommunitiesLoadedEvent {

    public CommunitiesLoadedEvent() {
        super();
    }
}
