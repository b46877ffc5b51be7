/*
 * Event object carrying a search text string, fixed at construction and read through
 * getSearchText.
 */
package com.zenredor.eventbus.action;

public class ActionListSearchEvent {

    private String searchText;

    public ActionListSearchEvent(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

}
