package com.zenredor.eventbus.action;

/**
 * Posted without data to apply the selected event program filters.
 */
public class ActionDoEventProgramFilterEvent {

    /**
     * Carries no state; the filters to apply are read elsewhere.
     */
    public ActionDoEventProgramFilterEvent() {
        super();
    }
}
