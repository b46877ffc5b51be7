package com.zenredor.eventbus;

/**
 * Posted without data once the current container and its feed are loaded.
 */
public class ContainerChangedEvent {

    /**
     * Carries no state; subscribers read the loaded container themselves.
     */
    public ContainerChangedEvent() {
        super();
    }
}
