package com.zenredor.eventbus.newlogin;

/**
 * Empty class whose only information is which class it is.
 */
public class EmailLinkSentEvent {
}
