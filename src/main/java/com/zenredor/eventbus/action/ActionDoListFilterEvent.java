package com.zenredor.eventbus.action;

/**
 * Posted without data to apply the selected list filters.
 */
public class ActionDoListFilterEvent {

    /**
     * Carries no state; the filters to apply are read elsewhere.
     */
    public ActionDoListFilterEvent() {
        super();
    }
}
