/*
 * Declares one conversion from an API model of type T into a RelationNew.
 */
package com.zenredor.v2.repository.parsers.interfaces;

import com.zenredor.v2.model.RelationNew;

public interface IRelationParser<T> {

    RelationNew parseApiModel(T model);
}
