/*
 * Turns an api Relationship into a RelationshipNew that carries the same name and the relations
 * mapped one by one with a RelationModelParser this parser owns.
 */
package com.zenredor.v2.repository.parsers;

import at.intros.api.models.Relation;
import at.intros.api.models.Relationship;

import com.zenredor.v2.model.RelationNew;
import com.zenredor.v2.model.RelationshipNew;
import com.zenredor.v2.repository.parsers.interfaces.IRelationParser;
import com.zenredor.v2.repository.parsers.interfaces.IRelationshipParser;

import java.util.ArrayList;
import java.util.List;

public class RelationshipModelParser implements IRelationshipParser<Relationship> {

    private final IRelationParser<Relation> relationModelParser = new RelationModelParser();

    @Override
    public RelationshipNew parseApiModel(Relationship apiModel) {
        List<RelationNew> relations = new ArrayList<>();
        // A missing relations list yields an empty list rather than null, so RelationshipNew
        // always gets a list.
        if(apiModel.getRelations() != null){

            for(Relation relation: apiModel.getRelations()){
                relations.add(relationModelParser.parseApiModel(relation));
            }
        }

        return new RelationshipNew(apiModel.getName(), relations);
    }
}
