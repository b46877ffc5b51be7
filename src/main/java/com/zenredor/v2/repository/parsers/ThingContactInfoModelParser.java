/*
 * Maps an api ThingContactInfo to a ContactInfo using a lazily created single instance. The raw
 * contact-sharing value is resolved with ContactSharing.getContactSharing, and the thing id, email
 * and phone number are copied.
 */
package com.zenredor.v2.repository.parsers;

import at.intros.api.models.ThingContactInfo;

import at.intros.api.models.ContactSharing;
import com.zenredor.v2.model.ContactInfo;
import com.zenredor.v2.repository.parsers.interfaces.IContactInfoParser;

public class ThingContactInfoModelParser implements IContactInfoParser<ThingContactInfo> {
    private static ThingContactInfoModelParser instance = null;

    /**
     * The instance is built on the first call and returned on every later call.
     */
    public static ThingContactInfoModelParser getInstance(){
        if(instance == null) instance = new ThingContactInfoModelParser();

        return instance;
    }

    private ThingContactInfoModelParser(){
        // DO NOTHING
    }

    @Override
    public ContactInfo parseApiModel(ThingContactInfo apiModel) {
        ContactSharing contactSharing = ContactSharing.getContactSharing(apiModel.getContactSharing());

        return new ContactInfo(apiModel.getThingId(), contactSharing, apiModel.getEmail(), apiModel.getPhoneNumber());
    }
}
