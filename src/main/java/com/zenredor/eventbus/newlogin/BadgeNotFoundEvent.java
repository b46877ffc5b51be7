package com.zenredor.eventbus.newlogin;

/**
 * No fields or methods; it is distinguished solely by type.
 */
public class BadgeNotFoundEvent {
}
