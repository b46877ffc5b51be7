/*
 * List of CommonConnection entries with linear lookup and removal by id. The copy constructor adds
 * the given connections' references in their iteration order.
 */
package com.zenredor.util.model;

import at.intros.api.models.CommonConnection;

import java.util.ArrayList;
import java.util.Collection;

public class ConnectionList extends ArrayList<CommonConnection> {

    public ConnectionList() {
        super();
    }

    public ConnectionList(Collection<? extends CommonConnection> connections) {
        super();

        // clear old connections
        clear();

        this.addAll(connections);
    }

    /**
     * Returns the first connection whose id equals userId, or null if none does.
     */
    public CommonConnection getById(long userId) {

        for (CommonConnection connection : this) {

            // check for existing matching user
            if (connection.getId() == userId)
                return connection;
        }

        return null;
    }

    public boolean removeById(long userId) {

        for(CommonConnection connection : this) {

            if (connection.getId() == userId) {

                // The method returns immediately after remove, so iteration never resumes over the
                // modified list and no ConcurrentModificationException occurs.
                remove(connection);

                return true;
            }
        }

        return false;
    }
}
