/*
 * Wraps a contact sharing response in a final field, so the reference is fixed after construction,
 * though the object it points to may still change.
 */
package com.zenredor.eventbus.onboarding;

import at.intros.api.models.contactsharing.ContactSharingResponse;

public class ContactSharingSettingsReceivedEvent {
    private final ContactSharingResponse contactSharingInfo;

    public ContactSharingSettingsReceivedEvent(ContactSharingResponse contactSharingInfo) {
        this.contactSharingInfo = contactSharingInfo;
    }

    public ContactSharingResponse getContactSharingInfo() {
        return contactSharingInfo;
    }
}
