package com.zenredor.eventbus.onboarding;

/**
 * No fields or methods; instances are told apart by class.
 */
public class NextStepEvent {

}
