/*
 * Groups related profiles under one name; the list passed in is kept and returned by the same
 * reference, so edits to it show through.
 */
package com.zenredor.v2.model;

import java.util.List;

public class RelationshipNew {

    private final String name;
    private final List<RelationNew> relations;

    public RelationshipNew(String name, List<RelationNew> relations) {
        this.name = name;
        this.relations = relations;
    }

    public String getName() {
        return name;
    }

    public List<RelationNew> getRelations() {
        return relations;
    }
}
