package com.zenredor.eventbus;

/**
 * Posted without data after the user's phone number was saved.
 */
public class ProfilePhoneNumberUpdatedEvent {

    /**
     * Carries no state; the saved number is not included.
     */
    public ProfilePhoneNumberUpdatedEvent() {
        super();
    }
}
