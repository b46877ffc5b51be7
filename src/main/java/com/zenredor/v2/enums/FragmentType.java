/*
 * Identifies the profile screens: main, details and leads.
 */
package com.zenredor.v2.enums;

public enum FragmentType {

    PROFILE_MAIN,
    PROFILE_DETAILS,
    PROFILE_LEADS;
}
