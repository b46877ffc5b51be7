package com.zenredor.eventbus;

/**
 * Tells screens that the network was lost (a call failed for want of it) or came back. The message,
 * when there is one, is the text to show; the two shared instances carry none.
 */
public class ConnectivityEvent {

    public enum ConnectivityEventType {
        API_CALL_FAILED,
        CONNECTION_RESTORED
    }

    /**
     * Shared instances with no message; callers that need a message build their own event.
     */
    public static final ConnectivityEvent API_CALL_FAILED_EVENT = new ConnectivityEvent(ConnectivityEventType.API_CALL_FAILED, null);
    public static final ConnectivityEvent CONNECTION_RESTORED_EVENT = new ConnectivityEvent(ConnectivityEventType.CONNECTION_RESTORED, null);

    public final ConnectivityEventType type;
    public final String message;

    public ConnectivityEvent(ConnectivityEventType type, String message) {
        this.type = type;
        this.message = message;
    }
}
