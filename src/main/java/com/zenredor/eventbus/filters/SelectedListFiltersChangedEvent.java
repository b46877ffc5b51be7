package com.zenredor.eventbus.filters;

/**
 * Posted without data when the selected list filter values or sort key changed.
 */
public class SelectedListFiltersChangedEvent {

    /**
     * Carries no state; subscribers reread the selection.
     */
    public SelectedListFiltersChangedEvent() {
        super();
    }
}
