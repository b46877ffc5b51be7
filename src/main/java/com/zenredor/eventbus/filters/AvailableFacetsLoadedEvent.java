/*
 * Bundles a list of available filter facets with the container id and type id they go with. All
 * three values are set once in the constructor and only read afterwards, and the list is kept as
 * the same reference.
 */
package com.zenredor.eventbus.filters;

import at.intros.api.models.AvailableFilterFacet;

import java.util.List;

public class AvailableFacetsLoadedEvent {
    private int containerId;
    private String typeId;
    private List<AvailableFilterFacet> filters;

    public AvailableFacetsLoadedEvent(int containerId, String typeId, List<AvailableFilterFacet> filters) {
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

    public List<AvailableFilterFacet> getFilters() {
        return filters;
    }
}
