/*
 * Named list of Container communities with lookups by id. Each lookup scans the list in order and
 * acts on the first element whose id matches, so the cost grows with list size and later
 * duplicates are not reached. The name is extra state kept alongside the elements; it is null
 * unless a naming constructor or setName sets it.
 */
package com.zenredor.util.model;

import at.intros.api.models.Container;

import java.util.ArrayList;

public class CommunityList extends ArrayList<Container> {

    private String name;

    public CommunityList() {
        super();
    }

    public CommunityList(String name) {
        super();

        this.name = name;
    }

    /**
     * Adds the element references of the given list in order. A null argument makes addAll throw
     * NullPointerException.
     */
    public CommunityList(String name, CommunityList communities) {
        super();

        this.name = name;

        this.addAll(communities);
    }

    /**
     * Returns null when no element has the id.
     */
    public Container getById(int communityId) {

        for (Container community : this) {
            if (community.getId() == communityId) {
                return community;
            }
        }

        return null;
    }

    /**
     * Collects the id of each element, in list order.
     */
    public ArrayList<Integer> getSwipeEnabledCommunitiesIds() {

        ArrayList<Integer> swipeCommunitiesIds = new ArrayList<>();

        for (Container community : this) {
                swipeCommunitiesIds.add(community.getId());
        }

        return swipeCommunitiesIds;
    }

    public ArrayList<String> getSwipeEnabledCommunitiesNames() {

        ArrayList<String> swipeCommunitiesNames = new ArrayList<>();

        for (Container community : this) {

            swipeCommunitiesNames.add(community.getName());
        }

        return swipeCommunitiesNames;
    }

    public void disableAllSwipables() {
    }

    public void enableSwipeById(int communityId, boolean state) {
    }

    public ArrayList<Integer> getAllCommunitiesIds() {

        ArrayList<Integer> communityIds = new ArrayList<>();

        for (Container community : this) {

            communityIds.add(community.getId());
        }

        return communityIds;
    }

    public boolean removeById(long communityId) {

        for (Container community : this) {

            if (community.getId() == communityId) {

                // Returning right after the removal stops the for-each before its iterator sees
                // the changed list, which would otherwise throw ConcurrentModificationException.
                this.remove(community);

                return true;
            }
        }

        return false;
    }

    public boolean hasId(long communityId) {

        for (Container community : this) {

            if (community.getId() == communityId) {

                return true;
            }
        }

        return false;
    }

    public String getName() {

        return name;
    }

    public void setName(String name) {

        this.name = name;
    }
}
