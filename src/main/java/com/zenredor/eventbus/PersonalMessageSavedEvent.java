/*
 * Event object carrying the personal message text as a string; there is no setter, so it stays as
 * constructed.
 */
package com.zenredor.eventbus;

public class PersonalMessageSavedEvent {

    private String personalMessage;

    public PersonalMessageSavedEvent(String personalMessage) {
        this.personalMessage = personalMessage;
    }

    public String getPersonalMessage() {
        return personalMessage;
    }
}
