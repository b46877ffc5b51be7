/*
 * Carries one first-name string, set at construction and only read afterwards.
 */
package com.zenredor.eventbus.newlogin;

public class EmailVerifiedEvent {
    private String firstName;

    public EmailVerifiedEvent(String firstName) {
        this.firstName = firstName;
    }

    public String getFirstName() {
        return firstName;
    }
}
