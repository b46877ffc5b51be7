package com.zenredor.menu;

/**
 * Which set of pages the menu pager holds: the swipe home page, the home feed, or the hosted-buyer
 * placeholders.
 */
public enum MenuAdapterType {
    /**
     * Each constant selects one fixed set of pages for the pager.
     */
    REGULAR,
    HOME_FEED,
    HOSTED_BUYER
}
