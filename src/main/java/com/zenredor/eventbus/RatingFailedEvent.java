/*
 * Marker event class with no fields or declared constructor; only its type matters.
 */
package com.zenredor.eventbus;

public class RatingFailedEvent {

}
