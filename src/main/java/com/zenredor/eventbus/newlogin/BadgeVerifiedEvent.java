package com.zenredor.eventbus.newlogin;

/**
 * Stateless marker class; receivers recognise it only by its type.
 */
public class BadgeVerifiedEvent {
}
