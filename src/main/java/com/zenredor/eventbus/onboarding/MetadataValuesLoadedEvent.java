package com.zenredor.eventbus.onboarding;

/**
 * Empty class that signals only through its type.
 */
public class MetadataValuesLoadedEvent {
}
