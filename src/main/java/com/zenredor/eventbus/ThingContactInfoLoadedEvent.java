/*
 * Event object carrying a ThingContactInfo. The field has package access, so classes in this
 * package can read or replace it without the getter.
 */
package com.zenredor.eventbus;

import at.intros.api.models.ThingContactInfo;

public class ThingContactInfoLoadedEvent {
    ThingContactInfo thingContactInfo;

    public ThingContactInfoLoadedEvent(ThingContactInfo thingContactInfo) {
        this.thingContactInfo = thingContactInfo;
    }

    public ThingContactInfo getThingContactInfo() {
        return thingContactInfo;
    }
}
