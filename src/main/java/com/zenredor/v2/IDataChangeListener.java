/*
 * Callback contract through which a component learns that some data changed.
 */
package com.zenredor.v2;

import com.zenredor.v2.enums.DataChange;

public interface IDataChangeListener {
    void notifyChange(DataChange change);
}
