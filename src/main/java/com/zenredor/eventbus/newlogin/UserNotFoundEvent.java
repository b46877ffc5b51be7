package com.zenredor.eventbus.newlogin;

/**
 * Contains no fields; it is identified only by its class.
 */
public class UserNotFoundEvent {
}
