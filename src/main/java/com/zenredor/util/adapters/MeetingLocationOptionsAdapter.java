/*
 * Feeds a single-choice list of meeting locations, one row per Location, showing its name. getView
 * reuses or inflates a row and marks it pressed when getItemPosition places the location last
 * selected in App.data at that row's index. Edits go straight into the caller's list through
 * addItems, addItem and setItems.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.intros.api.models.Location;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.Properties;
import com.zenredor.util.legacy.BaseAdapterNew;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MeetingLocationOptionsAdapter extends BaseAdapterNew {

    private ArrayList<Location> mOptionsList;


    public MeetingLocationOptionsAdapter(Context context, ArrayList<Location> adapterList) {
        super(context);
        this.mOptionsList = adapterList;
    }

    /**
     * Puts an empty list in place only when the field is null.
     */
    protected void setList() {
        if (mOptionsList == null) mOptionsList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mOptionsList.size();
    }

    @Override
    public Location getItem(int position) {
        return mOptionsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Matches by location name ignoring case and returns the first hit, or -1 when no name
     * matches; for example "Lobby" and "lobby" count as the same row.
     */
    public long getItemPosition(Location location) {
        for (int i = 0; i < getCount(); i++) {
            if (mOptionsList.get(i).getLocationName().equalsIgnoreCase(location.getLocationName()))
                return i;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_profile_category, null);
            holder = new ViewHolder();
            holder.mLocationTitle = convertView.findViewById(R.id.category_title_tv);
            holder.mRadioButton = convertView.findViewById(R.id.category_button_btn);
            // Styling is applied once per inflated view; recycled rows carry it over and get their
            // views back through the ViewHolder tag.
            holder.mRadioButton.setBackgroundTintList(ColorStateList.valueOf(Properties.getInstance().getGlobalColor()));
            holder.mLocationTitle.setTextColor(mContext.getResources().getColor(R.color.charcoal_grey));
            FontContainer.setFont(App.latoRegular, holder.mLocationTitle);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // Only a non-empty name is written; the pressed state is then set for every row, true or
        // false, so a recycled view never keeps another row's highlight.
        if (getItem(position) != null && !getItem(position).getLocationName().equalsIgnoreCase(""))
            holder.mLocationTitle.setText(getItem(position).getLocationName());

        //Highlight currently selected location
        if (getItemPosition(App.data.getLastSelectedMeetingLocation()) == position)
            holder.mRadioButton.setPressed(true);
        else
            holder.mRadioButton.setPressed(false);

        return convertView;
    }

    public void addItems(Collection<Location> collection) {
        if (collection != null && collection.size() > 0) for (Location model : collection) {
            addItem(model);
        }
    }

    public void addItem(Location model) {
        // contains relies on Location.equals, so duplicates are judged differently from the name
        // match in getItemPosition.
        if (!mOptionsList.contains(model)) mOptionsList.add(model);

    }

    public void setItems(Collection<Location> collection) {
        // A null collection is treated as empty, so the list is simply cleared.
        if (collection == null) collection = Collections.emptyList();
        mOptionsList.clear();
        mOptionsList.addAll(collection);
    }

    private class ViewHolder {

        TextView mLocationTitle;
        Button mRadioButton;
    }
}
