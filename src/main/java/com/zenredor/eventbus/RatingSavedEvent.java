/*
 * Event object holding one int rating value, set at construction.
 */
package com.zenredor.eventbus;

public class RatingSavedEvent {


    private int rating;

    public RatingSavedEvent(int rating) {

        this.rating = rating;
    }

    public int getRating() {
        return rating;
    }
}
