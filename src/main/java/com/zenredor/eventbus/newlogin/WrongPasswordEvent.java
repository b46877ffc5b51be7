package com.zenredor.eventbus.newlogin;

/**
 * Stateless class; listeners distinguish it purely through its type.
 */
public class WrongPasswordEvent {
}
