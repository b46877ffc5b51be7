/*
 * Maps one api Relation field by field into a RelationNew: target thing id, name, headline, job
 * title, company, picture url and relation value. There is no null check, so callers pass a
 * non-null relation.
 */
package com.zenredor.v2.repository.parsers;

import at.intros.api.models.Relation;

import com.zenredor.v2.model.RelationNew;
import com.zenredor.v2.repository.parsers.interfaces.IRelationParser;

public class RelationModelParser implements IRelationParser<Relation> {

    @Override
    public RelationNew parseApiModel(Relation apiModel) {
        return new RelationNew(apiModel.getToThingId(), apiModel.getName(),
                                apiModel.getHeadline(), apiModel.getJobTitle(),
                                apiModel.getCompanyName(), apiModel.getPictureUrl(),
                                apiModel.getRelation());
    }
}
