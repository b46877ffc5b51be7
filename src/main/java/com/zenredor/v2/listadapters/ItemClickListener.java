/*
 * Callback through which the list adapters here hand the tapped item to their owner.
 */
package com.zenredor.v2.listadapters;

public interface ItemClickListener<T> {
    void onItemClick(T item);
}
