/*
 * Empty event object with no fields; only its type carries any meaning.
 */
package com.zenredor.eventbus;

public class FinishAllEvent {

    public FinishAllEvent() {

    }
}
