/*
 * Declares one conversion from an API model of type T into a ThingGroupNew.
 */
package com.zenredor.v2.repository.parsers.interfaces;

import com.zenredor.v2.model.ThingGroupNew;

public interface IThingGroupParser<T> {

    ThingGroupNew parseApiModel(T model);
}
