package com.zenredor.menu;

/**
 * Outcome of a runtime permission request: all granted, refused for good, or refused with a
 * rationale that may still be shown.
 */
public enum PermissionState {
    GRANTED,
    /**
     * DENIED means the request is not to be repeated; ASK_AGAIN allows showing the rationale
     * first.
     */
    DENIED,
    ASK_AGAIN
}
