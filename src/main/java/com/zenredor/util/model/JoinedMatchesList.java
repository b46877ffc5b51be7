/*
 * List of User matches with linear lookup and removal by id. The first matching element wins.
 */
package com.zenredor.util.model;

import java.util.ArrayList;

public class JoinedMatchesList extends ArrayList<User> {

    public JoinedMatchesList() {
        super();
    }

    public JoinedMatchesList(JoinedMatchesList joinedMatches) {
        super();

        // clear old entries
        clear();

        this.addAll(joinedMatches);
    }

    public User getById(long userId) {

        for (User connection : this) {

            // check for existing matching user
            if (connection.getId() == userId)
                return connection;
        }

        return null;
    }

    public boolean removeById(long userId) {

        for(User connection : this) {

            if (connection.getId() == userId) {

                // Returning immediately after remove prevents a ConcurrentModificationException
                // from the for-each iterator.
                remove(connection);

                return true;
            }
        }

        return false;
    }
}
