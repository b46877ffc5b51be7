package com.zenredor.ui;

import java.util.Comparator;

/**
 * Orders strings alphabetically ignoring case; strings that differ only in case are ordered by
 * their exact text, so a sorted set keeps both.
 */
public class AlphabeticComparator implements Comparator<String> {

    @Override
    public int compare(String first, String second) {
        int result = first.compareToIgnoreCase(second);
        // "apple" and "Apple" are equal ignoring case; compareTo puts "Apple" first. Only
        // identical strings compare as 0.
        return result != 0 ? result : first.compareTo(second);
    }
}
