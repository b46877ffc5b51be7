/*
 * List of API User objects with linear lookup and removal by id. The first matching element wins.
 */
package com.zenredor.util.model;

import java.util.ArrayList;

public class FindList extends ArrayList<at.intros.api.models.User> {

    public FindList() {
        super();
    }

    public FindList(FindList findUsers) {
        super();

        // clear old entries
        clear();

        this.addAll(findUsers);
    }

    /**
     * Each id is unboxed with intValue and widened to long for the comparison. Returns null when
     * nothing matches.
     */
    public at.intros.api.models.User getById(long userId) {

        for (at.intros.api.models.User findUser : this) {

            // check for existing matching user
            if (findUser.getId().intValue() == userId)
                return findUser;
        }

        return null;
    }

    public boolean removeById(long userId) {

        for(at.intros.api.models.User findUser : this) {

            if (findUser.getId().intValue() == userId) {

                // Returning right after remove keeps the for-each from continuing over the changed
                // list, which would throw ConcurrentModificationException.
                remove(findUser);

                return true;
            }
        }

        return false;
    }
}
