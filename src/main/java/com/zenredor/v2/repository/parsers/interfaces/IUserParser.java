/*
 * Declares one conversion from an API model of type T into a UserNew.
 */
package com.zenredor.v2.repository.parsers.interfaces;

import com.zenredor.v2.model.UserNew;

public interface IUserParser<T> {

    UserNew parseApiModel(T model);
}
