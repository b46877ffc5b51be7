/*
 * Binds a list of User objects to rows showing a circular profile image and a name. The list is
 * held by reference: the constructor and setmConnectionsList store the caller's list as given, and
 * setList substitutes an empty list only when the field is null. getView reuses recycled rows
 * through a tag holder and sets the name and image on every call.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.legacy.BaseAdapterNew;
import com.zenredor.util.model.User;

import java.util.ArrayList;

public class NearbyConnectionsAdapter extends BaseAdapterNew {

    /**
     * May be null until setList runs; getCount, getItem and getItemId all read it directly.
     */
    private ArrayList<User> mConnectionsList;

    public NearbyConnectionsAdapter(final Context context, final ArrayList<User> connectionsSkills) {
        super(context);
        mConnectionsList = connectionsSkills;
    }

    protected void setList() {
        if(this.mConnectionsList == null)
            this.mConnectionsList = new ArrayList<>();
    }

    public void setmConnectionsList(final ArrayList<User> connectionsSkills) {
        this.mConnectionsList = connectionsSkills;
    }


    @Override
    public int getCount() {
        return mConnectionsList.size();
    }

    @Override
    public User getItem(final int position) {
        return mConnectionsList.get(position);
    }

    @Override
    public long getItemId(final int position) {
        // Uses the user's own id rather than the position, so the id follows the user if the list
        // is reordered.
        return mConnectionsList.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.list_item_connections, null, false);

            holder = new ViewHolder();

            holder.mConnectionImage = convertView.findViewById(R.id.connection_image_ib);
            holder.mConnectionName = convertView.findViewById(R.id.connection_name_tv);

            holder.mConnectionName.setText(this.getItem(position).getName());

            GlideUtils.loadImage(holder.mConnectionImage, this.getItem(position).getProfileImage(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);

            // The font is set only when the row is first inflated; recycled rows already carry it.
            FontContainer.setFont(App.latoRegular, holder.mConnectionName);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();

            holder.mConnectionName.setText(getItem(position).getName());

            GlideUtils.loadImage(holder.mConnectionImage, getItem(position).getProfileImage(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
        }

        return convertView;
    }

    private class ViewHolder {
        ImageView mConnectionImage;
        TextView mConnectionName;
    }
}
