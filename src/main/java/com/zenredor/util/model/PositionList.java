/*
 * List of Position entries with linear lookup and removal by position id. The first match wins.
 */
package com.zenredor.util.model;

import java.util.ArrayList;

public class PositionList extends ArrayList<Position> {

    public PositionList() {
        super();
    }

    public PositionList(PositionList positions) {
        super();

        // clear old entries
        clear();

        this.addAll(positions);
    }

    /**
     * The long argument is compared with the int value of Position.getId, widened to long. Returns
     * null when absent.
     */
    public Position getById(long userId) {

        for (Position position : this) {

            // check for existing matching position
            if (position.getId() == userId)
                return position;
        }

        return null;
    }

    public boolean removeById(long userId) {

        for(Position position : this) {

            if (position.getId() == userId) {

                // Returning right after remove stops the for-each before its iterator can throw
                // ConcurrentModificationException.
                remove(position);

                return true;
            }
        }

        return false;
    }
}
