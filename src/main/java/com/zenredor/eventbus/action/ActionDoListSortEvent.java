package com.zenredor.eventbus.action;

/**
 * Posted without data to apply the selected list sort key.
 */
public class ActionDoListSortEvent {

    /**
     * Carries no state; the sort key is read elsewhere.
     */
    public ActionDoListSortEvent() {
        super();
    }
}
