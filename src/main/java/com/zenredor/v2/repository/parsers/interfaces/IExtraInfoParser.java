/*
 * Declares one conversion from an API model of type T into an ExtraInfoNew.
 */
package com.zenredor.v2.repository.parsers.interfaces;

import com.zenredor.v2.model.ExtraInfoNew;

public interface IExtraInfoParser<T> {

    ExtraInfoNew parseApiModel(T model);
}
