package com.zenredor.ui;

import at.intros.api.models.GenericModel;

import java.util.Comparator;

/**
 * Orders list things alphabetically by title ignoring case; things without a title go last.
 */
public class AlphabeticThingComparator implements Comparator<GenericModel> {

    @Override
    public int compare(GenericModel first, GenericModel second) {
        String firstTitle = first.getTitle();
        String secondTitle = second.getTitle();
        if (firstTitle == null || secondTitle == null) {
            // A null title sorts after any title, and two null titles compare as equal.
            return firstTitle == null ? (secondTitle == null ? 0 : 1) : -1;
        }
        // Titles equal ignoring case compare as 0, so a sorted set keeps only one of them.
        return firstTitle.compareToIgnoreCase(secondTitle);
    }
}
