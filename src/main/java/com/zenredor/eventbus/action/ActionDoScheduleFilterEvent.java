package com.zenredor.eventbus.action;

/**
 * Posted without data to apply the selected schedule filters.
 */
public class ActionDoScheduleFilterEvent {

    /**
     * Carries no state; the filters to apply are read elsewhere.
     */
    public ActionDoScheduleFilterEvent() {
        super();
    }
}
