/*
 * Event object with no data; its type alone is the message it carries.
 */
package com.zenredor.eventbus;

public class ColorChangedEvent {

    public ColorChangedEvent() {
        super();
    }
}
