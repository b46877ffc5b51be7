/*
 * Event object with no fields; its type alone is the signal.
 */
package com.zenredor.eventbus.action;

public class ActionRefreshHomeFeedEvent {

    public ActionRefreshHomeFeedEvent() {
        super();
    }
}
