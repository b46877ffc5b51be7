/*
 * Holds the list of generic models from a filtered search. Unlike the other holders shown, its
 * list can be replaced after construction through the setter.
 */
package com.zenredor.eventbus.filters;

import at.intros.api.models.GenericModel;

import java.util.List;

public class FilteredSearchCompleteEvent {
    private List<GenericModel> things;

    public FilteredSearchCompleteEvent(List<GenericModel> things) {
        this.things = things;
    }

    public List<GenericModel> getThings() {
        return things;
    }

    public void setThings(List<GenericModel> things) {
        this.things = things;
    }
}
