package com.zenredor.util.model;

import at.intros.api.models.Meeting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;

/**
 * A list of meetings that skips duplicates, compared by id.
 */
public class MeetingsList extends ArrayList<Meeting> {

    /**
     * A null collection is ignored. Each item goes through addItem, so duplicates within the input
     * are dropped too.
     */
    public void addItems(Collection<Meeting> intros) {

        if(intros != null) {

            // loop through intros and add them
            for (Meeting intro : intros) {

                addItem(intro);
            }
        }
    }

    public void addItem(Meeting intro) {

        // don't add item if list already contains it
        if(!hasItem(intro))

            add(intro);
    }

    /**
     * Matching is by meeting id only and uses a linear scan, so adding n items costs O(n²).
     */
    public boolean hasItem(Meeting intro) {

        // loop through intros and check if it contains passed item
        for (Meeting existingIntro : this) {

            if(Objects.equals(existingIntro.getMeetingId(), intro.getMeetingId()))

                return true;
        }

        return false;
    }
}
