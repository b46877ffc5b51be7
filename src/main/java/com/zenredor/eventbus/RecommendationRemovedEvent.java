/*
 * Event object holding the User passed to the constructor; getRemovedThing returns that same
 * reference.
 */
package com.zenredor.eventbus;

import at.intros.api.models.User;

public class RecommendationRemovedEvent {

    private User removedThing;

    public RecommendationRemovedEvent(User user) {
        this.removedThing = user;
    }

    public User getRemovedThing() {
        return removedThing;
    }
}
