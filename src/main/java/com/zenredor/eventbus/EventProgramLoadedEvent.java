package com.zenredor.eventbus;

/**
 * Posted when loading the event program ended, telling whether it succeeded.
 */
public class EventProgramLoadedEvent extends BaseDataLoadingEvent {

    /**
     * Posted on success and failure alike; isSuccess tells them apart.
     */
    public EventProgramLoadedEvent(boolean isSuccess) {
        super(isSuccess);
    }
}
