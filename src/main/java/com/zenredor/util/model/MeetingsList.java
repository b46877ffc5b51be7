package com.zenredor.util.model;

import java.util.ArrayList;
import java.util.Collection;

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
     * Matching is by id only, with ==, and uses a linear scan, so adding n items costs O(n²).
     */
    public boolean hasItem(Meeting intro) {

        // loop through intros and check if it contains passed item
        for (Meeting existingIntro : this) {

            if(existingIntro.getId() == intro.getId())

                return true;
        }

        return false;
    }
}
