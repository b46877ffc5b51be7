/*
 * Recycler view holder that finds one header TextView when it is built and lets the adapter set
 * that view's text and width directly.
 */
package com.zenredor.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenredor.R;

public class ListHeaderHolder extends RecyclerView.ViewHolder {

    /**
     * Member variables.
     */
    private TextView header;

    /**
     * Constructor.
     */
    public ListHeaderHolder(View view) {
        super(view);
        bindView(view);
    }

    /**
     * Public methods.
     */

    public void setText(String text) {
        header.setText(text);
    }

    public void setWidth(int width) {
        header.setWidth(width);
    }

    /**
     * Private methods.
     */

    /**
     * Bind view.
     */
    private void bindView(View view) {
        // This is looked up once so setText and setWidth need no search per bind, and the layout
        // must contain this id.
        header = view.findViewById(R.id.item_header_text_tv);

    }

}
