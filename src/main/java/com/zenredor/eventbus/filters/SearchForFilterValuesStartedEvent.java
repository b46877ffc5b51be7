/*
 * Carries the list filter block view passed at construction, stored as is and read back through
 * one getter.
 */
package com.zenredor.eventbus.filters;

import com.zenredor.ui.ListFilterBlockView;

public class SearchForFilterValuesStartedEvent {
    private ListFilterBlockView view;

    public SearchForFilterValuesStartedEvent(ListFilterBlockView view) {
        this.view = view;
    }

    public ListFilterBlockView getView() {
        return view;
    }
}
