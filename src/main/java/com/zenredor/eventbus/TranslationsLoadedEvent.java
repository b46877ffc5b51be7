/*
 * Event object with no fields; receivers react to its type alone.
 */
package com.zenredor.eventbus;

public class TranslationsLoadedEvent {

    public TranslationsLoadedEvent() {
        super();
    }
}
