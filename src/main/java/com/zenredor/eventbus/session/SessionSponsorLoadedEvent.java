/*
 * Wraps one generic model, the sponsor, set at construction and returned unchanged by its getter.
 */
package com.zenredor.eventbus.session;

import at.intros.api.models.GenericModel;

public class SessionSponsorLoadedEvent {

    private GenericModel sponsor;

    public SessionSponsorLoadedEvent(GenericModel sponsor) {
        this.sponsor = sponsor;
    }

    public GenericModel getSponsor() {
        return sponsor;
    }
}
