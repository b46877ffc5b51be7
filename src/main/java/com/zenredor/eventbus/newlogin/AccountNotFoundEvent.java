package com.zenredor.eventbus.newlogin;

/**
 * Has no fields, so its class alone is the whole message.
 */
public class AccountNotFoundEvent {
}
