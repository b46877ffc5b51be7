/*
 * Declares one conversion from an API model of type T into an RtmNew.
 */
package com.zenredor.v2.repository.parsers.interfaces;

import com.zenredor.v2.model.RtmNew;

public interface IRtmParser<T> {

    RtmNew parseApiModel(T model);
}
