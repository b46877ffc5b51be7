/*
 * Pairs the other thing's id with an interested flag; both are package-private fields, and the
 * shown code sets them only in the constructor.
 */
package com.zenredor.eventbus.swipe;

public class SwipeSuccessfulEvent {
    int otherThingId;
    boolean interested;

    public SwipeSuccessfulEvent(int otherThingId, boolean interested) {
        this.otherThingId = otherThingId;
        this.interested = interested;
    }

    public int getOtherThingId() {
        return otherThingId;
    }

    public boolean isInterested() {
        return interested;
    }
}
