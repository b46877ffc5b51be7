package com.zenredor.eventbus.onboarding;

/**
 * Holds nothing; its type alone is what receivers react to.
 */
public class MetadataLoadedEvent {
}
