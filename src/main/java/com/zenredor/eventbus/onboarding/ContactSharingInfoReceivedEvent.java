/*
 * Wraps one contact sharing info model passed at construction; with no setter, the reference
 * cannot be swapped later.
 */
package com.zenredor.eventbus.onboarding;

import at.intros.api.models.ContactSharingInfo;

public class ContactSharingInfoReceivedEvent {
    private ContactSharingInfo contactSharingInfo;

    public ContactSharingInfoReceivedEvent(ContactSharingInfo contactSharingInfo) {
        this.contactSharingInfo = contactSharingInfo;
    }

    public ContactSharingInfo getContactSharingInfo() {
        return contactSharingInfo;
    }
}
