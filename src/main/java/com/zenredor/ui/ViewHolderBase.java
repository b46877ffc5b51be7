package com.zenredor.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the list row holders that adapters bind through one call: setData gets the row's item
 * and its position.
 */
public abstract class ViewHolderBase<T> extends RecyclerView.ViewHolder {

    public ViewHolderBase(View itemView) {
        super(itemView);
    }

    /**
     * A recycled holder gets setData again for another item, so implementations must set every
     * view they change.
     */
    public abstract void setData(T item, int position);
}
