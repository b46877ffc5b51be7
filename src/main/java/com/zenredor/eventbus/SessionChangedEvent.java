/*
 * Event tagged with a TYPE value. The no-argument constructor keeps the default IN_DETAILS, while
 * the other constructor stores whatever type it is given.
 */
package com.zenredor.eventbus;

public class SessionChangedEvent {

    public static enum TYPE {
        IN_SCHEDULE,
        IN_DETAILS
    }

    private TYPE type = TYPE.IN_DETAILS;

    public SessionChangedEvent() {
        super();
    }

    public SessionChangedEvent(TYPE type) {
        this.type = type;
    }

    public TYPE getType() {
        return type;
    }
}
