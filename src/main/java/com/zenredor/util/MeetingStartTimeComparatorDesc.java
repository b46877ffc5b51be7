package com.zenredor.util;

import at.intros.api.models.Meeting;

import com.zenredor.App;

import java.util.Comparator;

/**
 * Orders meetings by status, then by start time descending.
 */
public class MeetingStartTimeComparatorDesc implements Comparator<Meeting> {

    @Override
    public int compare(Meeting left, Meeting right) {
        int leftValue = getOrderFromStatus(left);
        int rightValue = getOrderFromStatus(right);

        if (leftValue == rightValue) {
            // Right before left gives latest start first within a group.
            return Long.compare(right.getDateStartMillis(), left.getDateStartMillis());
        }

        // Status groups sort ascending, 1 to 4; the subtraction cannot overflow for these small
        // values.
        return leftValue - rightValue;
    }

    private int getOrderFromStatus(Meeting meeting) {
        // passed meetings are moved to the bottom
        if(meeting.getDateEndMillis() < System.currentTimeMillis())
            return 4;
        else if (meeting.isPending()) {
            // pending requests sent to me are ordered after pending requests I sent
            if (meeting.getRecipientId().intValue() == App.getCurrentUserId()) {
                return 3;
            } else {
                return 2;
            }
        } else {
            return 1;
        }
    }
}
