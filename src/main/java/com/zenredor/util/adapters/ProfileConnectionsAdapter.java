/*
 * RecyclerView adapter showing CommonConnection entries as rows with a circular picture and a
 * name. The constructor puts an empty list in place of null, so getItemCount and getItem never see
 * a null field. Each ViewHolder looks up its views and sets the font once when it is created.
 * onBindViewHolder then only fills in the name and picture for the bound position.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.CommonConnection;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;

import java.util.ArrayList;
import java.util.List;

public class ProfileConnectionsAdapter extends RecyclerView.Adapter<ProfileConnectionsAdapter.ViewHolder> {

    private Context mContext;

    /**
     * Held by reference to the caller's list when one is given.
     */
    private List<CommonConnection> mConnectionList;

    public ProfileConnectionsAdapter(Context context, List<CommonConnection> connectionList) {
        this.mContext = context;
        if (connectionList != null) {
            this.mConnectionList = connectionList;
        } else {
            mConnectionList = new ArrayList<>();
        }

    }

    protected void setList() {
        if(mConnectionList == null) {
            this.mConnectionList = new ArrayList<>();
        }
    }

    public CommonConnection getItem(final int position) {
        return mConnectionList.get(position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_connections, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position){

        holder.mConnectionName.setText(this.getItem(position).getName());
        GlideUtils.loadImage(holder.mConnectionImage, this.getItem(position).getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
    }

    @Override
    public int getItemCount() {
        return this.mConnectionList.size();
    }

    @Override
    public long getItemId(final int position) {
        // Ids equal positions, so they do not follow an item that moves.
        return position;
    }


    static class ViewHolder extends RecyclerView.ViewHolder{

        ImageView mConnectionImage;
        TextView mConnectionName;

        public ViewHolder(View itemView) {
            super(itemView);
            // bindView must run before setFont, since it assigns the name view that the font is
            // applied to.
            bindView(itemView);
            FontContainer.setFont(App.latoRegular, mConnectionName);
        }
        protected void bindView(View view) {
            mConnectionImage = view.findViewById(R.id.connection_image_ib);
            mConnectionName = view.findViewById(R.id.connection_name_tv);


        }
    }
}
