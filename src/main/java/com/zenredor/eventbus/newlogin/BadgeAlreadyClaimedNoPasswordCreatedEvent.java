package com.zenredor.eventbus.newlogin;

/**
 * Contains nothing; an instance signals purely through its class type.
 */
public class BadgeAlreadyClaimedNoPasswordCreatedEvent {
}
