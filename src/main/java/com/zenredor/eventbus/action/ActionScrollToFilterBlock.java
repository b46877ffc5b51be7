/*
 * Event object holding a ListFilterBlockView reference, set in the constructor and returned as is
 * by getView.
 */
package com.zenredor.eventbus.action;

import com.zenredor.ui.ListFilterBlockView;

public class ActionScrollToFilterBlock {

    private ListFilterBlockView view;

    public ActionScrollToFilterBlock(ListFilterBlockView view) {
        this.view = view;
    }

    public ListFilterBlockView getView() {
        return view;
    }
}
