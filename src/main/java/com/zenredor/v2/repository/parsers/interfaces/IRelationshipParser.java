/*
 * Declares one conversion from an API model of type T into a RelationshipNew.
 */
package com.zenredor.v2.repository.parsers.interfaces;

import com.zenredor.v2.model.RelationshipNew;

public interface IRelationshipParser<T> {

    RelationshipNew parseApiModel(T model);
}
