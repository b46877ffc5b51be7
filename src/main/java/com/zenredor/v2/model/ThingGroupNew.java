/*
 * Immutable record of one group: its numeric id, display name and the EventAccess value that goes
 * with it, all fixed at construction with no checks, so a null name or access is kept as given.
 */
package com.zenredor.v2.model;

import com.zenredor.v2.enums.EventAccess;

public class ThingGroupNew {

    private final long groupId;
    private final String groupName;
    private final EventAccess eventAccess;

    public ThingGroupNew(long groupId, String groupName, EventAccess eventAccess) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.eventAccess = eventAccess;
    }

    public long getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public EventAccess getEventAccess() {
        return eventAccess;
    }
}
