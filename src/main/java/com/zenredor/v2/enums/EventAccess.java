/*
 * Maps an event access key to a constant that carries the matching translated label.
 */
package com.zenredor.v2.enums;

import com.zenredor.App;

/**
 * defines what kind of access the user has to the event
 */
public enum EventAccess {

    /**
     * Labels are read from App.data once, when the enum class loads, so App.data must be ready at
     * that point.
     */
    HYBRID("hybrid", App.data.getTranslation().meetingsAvailableHybrid),
    VIRTUAL("virtual", App.data.getTranslation().meetingsAvailableVirtual),
    IN_PERSON("in_person", App.data.getTranslation().meetingsAvailableInPerson);

    private final String value;
    private final String userAccessTranslation;

    EventAccess(String key, String value) {
        this.value = key;
        this.userAccessTranslation = value;
    }

    public String getUserAccessTranslation() {
        return userAccessTranslation;
    }

    /**
     * Matching ignores case, so In_Person gives IN_PERSON; an unknown key or null falls back to
     * VIRTUAL.
     */
    public static EventAccess getEventAccess(String eventAccess) {
        EventAccess access = VIRTUAL;
        for (EventAccess eventaccess : EventAccess.values()) {

            if (eventaccess.value.equalsIgnoreCase(eventAccess)) {
                access = eventaccess;
                break;
            }
        }
        return access;
    }
}
