/*
 * Event object carrying a search text string, fixed at construction and read through
 * getSearchText.
 */
package com.zenredor.eventbus.action;

public class ActionEventProgramSearchEvent {

    private String searchText;

    public ActionEventProgramSearchEvent(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

}
