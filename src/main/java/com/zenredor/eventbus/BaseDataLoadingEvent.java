/*
 * Event holding a success flag, which is protected so subclasses can read or reassign it.
 */
package com.zenredor.eventbus;

public class BaseDataLoadingEvent {
    protected boolean isSuccess;

    public BaseDataLoadingEvent(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    public boolean isSuccess() {
        return isSuccess;
    }
}
