/*
 * Holds one entry's shared contact details, with null-safe checks on whether they may be shown and
 * whether each one is filled in.
 */
package com.zenredor.v2.model;

import at.intros.api.models.ContactSharing;

public class ContactInfo {

    private final int thingId;
    private final ContactSharing contactSharing;
    private final String email;
    private final String phoneNumber;

    public ContactInfo(int thingId, ContactSharing contactSharing, String email, String phoneNumber) {
        this.thingId = thingId;
        this.contactSharing = contactSharing;
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public int getThingId() {
        return thingId;
    }

    public ContactSharing getContactSharing() {
        return contactSharing;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * True only for a non-null sharing setting equal to PUBLIC; null yields false rather than
     * throwing.
     */
    public boolean areContactDetailsPublic() {
        return contactSharing != null && contactSharing.equals(ContactSharing.PUBLIC);
    }

    /**
     * Null and empty both count as absent; a string of spaces counts as present, unlike the
     * stricter checks in UserNew.
     */
    public boolean hasEmail() {
        return email != null && !email.isEmpty();
    }

    public boolean hasPhoneNumber() {
        return phoneNumber != null && !phoneNumber.isEmpty();
    }

}
