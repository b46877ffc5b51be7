/*
 * Binds a caller-owned list of extensions to RecyclerView rows and reports row taps to a listener
 * by adapter position. Each holder sets up its views, font and click handler once, when it is
 * created. onBindViewHolder only refills the icon and name, so a recycled row keeps its handler
 * and reads its position at tap time.
 */
package com.zenredor.menu.more;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.Extension;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.TileDrawables;

import java.util.ArrayList;

/**
 * Rows of the event's extensions (tile buttons) on the More tab: icon and name. A tap reports the
 * row's position, which indexes the list the adapter was given.
 */
public class MoreCommunityAdapter extends RecyclerView.Adapter<MoreCommunityAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row; the receiver looks the extension up in its
     * own list.
     */
    public interface OnMoreCommunityAdapterListener {
        void onItemPressed(int pos);
    }

    private final ArrayList<Extension> extensions;
    private final OnMoreCommunityAdapterListener listener;

    /**
     * The list is kept, not copied: the caller changes it and calls notifyDataSetChanged.
     */
    public MoreCommunityAdapter(ArrayList<Extension> extensions, OnMoreCommunityAdapterListener listener) {
        this.extensions = extensions;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_extension, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The position comes straight from the RecyclerView, so the list must hold getItemCount
        // entries at bind time; this holds as long as every change to it is followed by a notify
        // call.
        holder.setData(extensions.get(position));
    }

    @Override
    public int getItemCount() {
        return extensions.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView name;

        ViewHolder(View v) {
            super(v);
            icon = v.findViewById(R.id.item_more_extension_iv);
            name = v.findViewById(R.id.item_more_extension_tv);
            FontContainer.setFont(App.latoRegular, name);
            // The position is read at tap time, not when the holder is created, because a recycled
            // holder shows different rows over time; NO_POSITION and a null listener are ignored.
            v.findViewById(R.id.item_more_extension_fl).setOnClickListener(view -> {
                int pos = getAdapterPosition();
                if (listener != null && pos != RecyclerView.NO_POSITION) {
                    listener.onItemPressed(pos);
                }
            });
        }

        void setData(Extension extension) {
            // A server icon url wins; otherwise the icon name picks one of the bundled tile icons.
            if (TextUtils.isEmpty(extension.getIconUrl())) {
                GlideUtils.loadImage(icon, TileDrawables.getInstance().getDrawableWithName(extension.getIcon()), App.IMAGE_TRANSFORM_TYPE.NONE, true);
            } else {
                GlideUtils.loadImage(icon, extension.getIconUrl(), App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }
            name.setText(extension.getName());
        }
    }
}
