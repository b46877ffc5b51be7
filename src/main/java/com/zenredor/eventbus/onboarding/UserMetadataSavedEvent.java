package com.zenredor.eventbus.onboarding;

/**
 * Contains no data; the class itself is the whole message.
 */
public class UserMetadataSavedEvent {
}
