/*
 * Event object with no fields; only its type carries meaning.
 */
package com.zenredor.eventbus.action;

public class ActionOpenEventProgramEvent {

    public ActionOpenEventProgramEvent() {
        super();
    }
}
