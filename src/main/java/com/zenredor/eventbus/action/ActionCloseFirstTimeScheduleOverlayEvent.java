/*
 * Empty event object; its type alone is the signal it sends.
 */
package com.zenredor.eventbus.action;

public class ActionCloseFirstTimeScheduleOverlayEvent {


    public ActionCloseFirstTimeScheduleOverlayEvent() {
        super();
    }
}
