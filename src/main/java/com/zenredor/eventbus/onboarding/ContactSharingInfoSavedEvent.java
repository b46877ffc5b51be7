package com.zenredor.eventbus.onboarding;

/**
 * No data at all; only the class name carries meaning.
 */
public class ContactSharingInfoSavedEvent {
}
