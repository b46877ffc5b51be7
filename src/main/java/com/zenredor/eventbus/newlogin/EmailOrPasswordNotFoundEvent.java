package com.zenredor.eventbus.newlogin;

/**
 * No data inside; it is told apart by class alone.
 */
public class EmailOrPasswordNotFoundEvent {
}
