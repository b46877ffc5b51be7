/*
 * Bundles a list of available filters with a container id and a type id. All three are set once by
 * the constructor and then only read, and the list is stored as the reference passed in.
 */
package com.zenredor.eventbus.filters;

import at.intros.api.models.AvailableFilter;

import java.util.List;

public class AvailableFiltersLoadedEvent {
    private int containerId;
    private String typeId;

    private List<AvailableFilter> filters;

    public AvailableFiltersLoadedEvent(int containerId, String typeId, List<AvailableFilter> filters) {
        this.containerId = containerId;
        this.typeId = typeId;
        this.filters = filters;
    }

    public int getContainerId() {
        return containerId;
    }

    public String getTypeId() {
        return typeId;
    }

    public List<AvailableFilter> getFilters() {
        return filters;
    }
}
