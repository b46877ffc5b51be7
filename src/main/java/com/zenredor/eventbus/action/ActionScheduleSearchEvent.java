/*
 * Event object carrying a search text string, fixed at construction and read through
 * getSearchText.
 */
package com.zenredor.eventbus.action;

public class ActionScheduleSearchEvent {

    private String searchText;

    public ActionScheduleSearchEvent(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

}
