package com.zenredor.eventbus.newlogin;

/**
 * Has no state; the type itself is the entire signal.
 */
public class EmailFoundNotActivatedEvent {
}
