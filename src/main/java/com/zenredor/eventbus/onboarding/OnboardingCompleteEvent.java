package com.zenredor.eventbus.onboarding;

/**
 * Has no state, so only its type carries information.
 */
public class OnboardingCompleteEvent {
}
