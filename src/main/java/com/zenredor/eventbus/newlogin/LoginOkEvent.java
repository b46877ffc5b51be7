package com.zenredor.eventbus.newlogin;

/**
 * Fieldless marker class; its type is all it conveys.
 */
public class LoginOkEvent {
}
