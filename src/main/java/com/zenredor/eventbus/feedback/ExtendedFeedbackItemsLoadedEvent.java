/*
 * Wraps a list of extended feedback items given at construction and hands back that same list
 * reference, uncopied, through its only getter.
 */
package com.zenredor.eventbus.feedback;

import at.intros.api.models.ExtendedFeedbackItem;

import java.util.List;

public class ExtendedFeedbackItemsLoadedEvent {
    private List<ExtendedFeedbackItem> feedbackItems;

    public ExtendedFeedbackItemsLoadedEvent(List<ExtendedFeedbackItem> feedbackItems) {
        this.feedbackItems = feedbackItems;
    }

    public List<ExtendedFeedbackItem> getFeedbackItems() {
        return feedbackItems;
    }
}
