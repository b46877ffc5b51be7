package com.zenredor.eventbus.onboarding;

import java.util.List;

/**
 * Carries a list of metadata value strings, stored and returned as the same list reference.
 */
public class UserMetadataValuesLoadedEvent {
    private List<String> metadataValues;

    public UserMetadataValuesLoadedEvent(List<String> metadataValues) {
        this.metadataValues = metadataValues;
    }

    public List<String> getMetadataValues() {
        return metadataValues;
    }
}
