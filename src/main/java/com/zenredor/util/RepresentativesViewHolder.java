package com.zenredor.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.R;

/**
 * Views of one related-person row (layout item_represent) on a profile card: the clickable row,
 * the picture, the name on top and the headline below.
 */
public class RepresentativesViewHolder {

    public View itemRepresentFl;
    public ImageView itemRepresentIv;
    public TextView itemRepresentTopTv;
    public TextView itemRepresentBotTv;

    /**
     * Looks each of the four views up once in the inflated item_represent row; a view the row does
     * not have stays null.
     */
    public RepresentativesViewHolder(View view) {
        itemRepresentFl = view.findViewById(R.id.item_represent_fl);
        itemRepresentIv = view.findViewById(R.id.item_represent_iv);
        itemRepresentTopTv = view.findViewById(R.id.item_represent_top_tv);
        itemRepresentBotTv = view.findViewById(R.id.item_represent_bot_tv);
    }
}
