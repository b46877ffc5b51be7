/*
 * Carries one id of the other thing in a package-private field, set by the constructor.
 */
package com.zenredor.eventbus.swipe;

public class SwipeRemovedEvent {
    int otherThingId;

    public SwipeRemovedEvent(int otherThingId) {
        this.otherThingId = otherThingId;
    }

    public int getOtherThingId() {
        return otherThingId;
    }
}
