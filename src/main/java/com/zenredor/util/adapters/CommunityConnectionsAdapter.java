/*
 * Shows a list of users as circular profile pictures in a RecyclerView, keeping at most one entry
 * per user id. addItems and addItem append users, skipping any whose id equals one already held.
 * Neither method calls a notify method on the adapter. Each bind loads the user's picture URL
 * through GlideUtils.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Community connections adapter
 */
public class CommunityConnectionsAdapter extends RecyclerView.Adapter<CommunityConnectionsAdapter.ViewHolder> {

    /**
     * Starts non-null and is only appended to in the shown code.
     */
    private ArrayList<User> mConnectionList = new ArrayList<>();
    private Context mContext;

    public CommunityConnectionsAdapter(Context context) {
        this.mContext = context;
    }

    /**
     * Creates a list only when the field is null; an existing list is left unchanged.
     */
    protected void setList() {
        if (mConnectionList == null) {
            mConnectionList = new ArrayList<>();
        }
    }

    public User getItem(int position) {
        return mConnectionList.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_community_connection, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder vh, final int position) {
        // Loads the picture with a circle transform; the exact effect of the final true flag is
        // set inside GlideUtils.
        GlideUtils.loadImage(vh.mImageView, getItem(position).getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
    }

    @Override
    public int getItemCount() {
        return mConnectionList.size();
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable if items are reordered.
        return position;
    }


    /* ### List operations ### */
    public void addItems(Collection<User> users) {
        for (User user : users) {
            addItem(user);
        }
    }

    public void addItem(User user) {
        // Duplicates are found by a linear scan, so adding m users to n held ones costs about n×m
        // comparisons.
        if (!hasItem(user)) {
            mConnectionList.add(user);
        }
    }

    public boolean hasItem(User user) {
        for (User cUser : mConnectionList) {
            // The equals call is made on the incoming user's id, so a null id there throws a
            // NullPointerException.
            if (user.getId().equals(cUser.getId())) {
                return true;
            }
        }
        return false;
    }


    /* ### View Holder ### */
    static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mImageView;

        public ViewHolder(View itemView) {
            super(itemView);
            bindView(itemView);
        }

        protected void bindView(View view) {
            // Only the picture view is bound; the row shows no other data.
            mImageView = view.findViewById(R.id.connection_image_iv);
        }
    }
}
