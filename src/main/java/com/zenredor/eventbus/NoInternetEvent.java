/*
 * Event object with no fields, signalled purely by its type.
 */
package com.zenredor.eventbus;

public class NoInternetEvent {
    public NoInternetEvent() {
        super();
    }
}
