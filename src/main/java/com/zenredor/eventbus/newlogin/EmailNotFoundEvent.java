package com.zenredor.eventbus.newlogin;

/**
 * Holds nothing; code reacting to it can only check its type.
 */
public class EmailNotFoundEvent {
}
