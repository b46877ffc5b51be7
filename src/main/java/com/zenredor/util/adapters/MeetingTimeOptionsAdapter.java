/*
 * Feeds a single-choice list of meeting timeslots, editing the caller's own list in place. Each
 * row shows the slot's formatted start and end times and is marked pressed when getItemPosition
 * puts the timeslot last selected in App.data at that row. Selection is matched by display string,
 * while the row text comes from the start and end times.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.intros.api.models.Timeslot;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.legacy.BaseAdapterNew;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class MeetingTimeOptionsAdapter extends BaseAdapterNew {

    private ArrayList<Timeslot> mOptionsList;


    public MeetingTimeOptionsAdapter(Context context, ArrayList<Timeslot> adapterList) {
        super(context);
        this.mOptionsList = adapterList;
    }

    protected void setList() {
        if (mOptionsList == null) mOptionsList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mOptionsList.size();
    }

    @Override
    public Timeslot getItem(int position) {
        return mOptionsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Compares display strings ignoring case and returns the first index that matches, or -1 if
     * none does.
     */
    public long getItemPosition(Timeslot timeslot) {
        for (int i = 0; i < getCount(); i++) {
            if (mOptionsList.get(i).getDisplayString().equalsIgnoreCase(timeslot.getDisplayString()))
                return i;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // New views are styled once with the global tint, grey text and regular font; reused views
        // get their ViewHolder back from the tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_profile_category, null);
            holder = new ViewHolder();
            holder.mTimeTitle = convertView.findViewById(R.id.category_title_tv);
            holder.mRadioButton = convertView.findViewById(R.id.category_button_btn);
            holder.mRadioButton.setBackgroundTintList(ColorStateList.valueOf(Properties.getInstance().getGlobalColor()));
            holder.mTimeTitle.setTextColor(mContext.getResources().getColor(R.color.charcoal_grey));
            FontContainer.setFont(App.latoRegular, holder.mTimeTitle);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        // The display string only decides whether text is set; the shown text is built from start
        // and end, for example "10:00 - 11:00" if formatTime gives "10:00" and "11:00".
        if (getItem(position) != null && !getItem(position).getDisplayString().equalsIgnoreCase(""))
            holder.mTimeTitle.setText(NewDateUtils.getInstance().formatTime(getItem(position).getTimeStart()) + " - " + NewDateUtils.getInstance().formatTime(getItem(position).getTimeEnd()));

        //Highlight currently selected Timeslot
        if (getItemPosition(App.data.getLastSelectedMeetingTimeslot()) == position)
            holder.mRadioButton.setPressed(true);
        else
            holder.mRadioButton.setPressed(false);

        return convertView;
    }

    public void addItems(Collection<Timeslot> collection) {
        // A null or empty collection adds nothing; other items go one by one through addItem.
        if (collection != null && collection.size() > 0) for (Timeslot model : collection) {
            addItem(model);
        }
    }

    public void addItem(Timeslot model) {
        // Skips a timeslot already present by Timeslot.equals, not by display string.
        if (!mOptionsList.contains(model)) mOptionsList.add(model);

    }

    public void setItems(Collection<Timeslot> collection) {
        // Null becomes an empty collection, so setItems(null) just clears the list.
        if (collection == null) collection = Collections.emptyList();
        mOptionsList.clear();
        mOptionsList.addAll(collection);
    }

    private class ViewHolder {

        TextView mTimeTitle;
        Button mRadioButton;
    }
}
