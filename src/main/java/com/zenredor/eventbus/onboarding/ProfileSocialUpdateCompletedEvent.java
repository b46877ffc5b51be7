package com.zenredor.eventbus.onboarding;

/**
 * Fieldless marker class, recognised solely by its type.
 */
public class ProfileSocialUpdateCompletedEvent {
}
