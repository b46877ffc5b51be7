package com.zenredor.eventbus.newlogin;

/**
 * Holds no data; listeners can tell it apart only by type.
 */
public class AccountCreatedEvent {
}
