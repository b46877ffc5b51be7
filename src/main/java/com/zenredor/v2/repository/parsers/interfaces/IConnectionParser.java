/*
 * Declares one conversion from an API model of type T into a ConnectionNew.
 */
package com.zenredor.v2.repository.parsers.interfaces;

import com.zenredor.v2.model.ConnectionNew;

public interface IConnectionParser<T> {

    ConnectionNew parseApiModel(T model);
}
