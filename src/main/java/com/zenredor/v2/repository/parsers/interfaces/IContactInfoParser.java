/*
 * Declares one conversion from an API model of type T into a ContactInfo.
 */
package com.zenredor.v2.repository.parsers.interfaces;

import com.zenredor.v2.model.ContactInfo;

public interface IContactInfoParser<T> {

    ContactInfo parseApiModel(T model);
}
