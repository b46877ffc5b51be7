/*
 * Feeds a single-choice list of meeting dates, one row per MeetingDate. getView reuses or inflates
 * a row, writes the formatted date, and marks the row pressed when getItemPosition finds the date
 * last selected in App.data at that index. The list is the caller's own object, edited in place by
 * addItems, addItem and setItems.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import at.intros.api.models.MeetingDate;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.legacy.BaseAdapterNew;

import java.util.ArrayList;
import java.util.Collection;

public class MeetingDateOptionsAdapter extends BaseAdapterNew {

    /**
     * The caller's list object itself, not a copy, so edits made on either side are seen by both.
     */
    private ArrayList<MeetingDate> mOptionsList;


    public MeetingDateOptionsAdapter(Context context, ArrayList<MeetingDate> adapterList) {
        super(context);
        this.mOptionsList = adapterList;
    }

    @Override
    public int getCount() {
        return mOptionsList.size();
    }

    @Override
    public MeetingDate getItem(int position) {
        return mOptionsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Linear scan by date string, ignoring case; returns the first match or -1, which matches no
     * row position. It runs once for each row drawn.
     */
    public long getItemPosition(MeetingDate date) {
        for (int i = 0; i < getCount(); i++) {
            if (mOptionsList.get(i).getDate().equalsIgnoreCase(date.getDate())) return i;
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Tint, text colour and font are set only when a row is first inflated; a reused row keeps
        // them, and its pressed state is set again below for its new position.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_profile_category, null);
            holder = new ViewHolder();
            holder.mDateTitle = convertView.findViewById(R.id.category_title_tv);
            holder.mRadioButton = convertView.findViewById(R.id.category_button_btn);
                holder.mRadioButton.setBackgroundTintList(ColorStateList.valueOf(Properties.getInstance().getGlobalColor()));
                holder.mDateTitle.setTextColor(mContext.getResources().getColor(R.color.charcoal_grey));
                FontContainer.setFont(App.latoRegular, holder.mDateTitle);
            convertView.setTag(holder);
        } else holder = (ViewHolder) convertView.getTag();

        if (getItem(position) != null && !getItem(position).getDate().equalsIgnoreCase("")) {
            // With local-time display off and at least one timeslot, the date is formatted in the
            // first timeslot's time zone; otherwise, for example with an empty timeslot list, the
            // one-argument formatter is used.
            String title = (!App.shouldShowMeetingTimeInLocalTimezone() && !getItem(position).getTimeslots().isEmpty()) ?
                    NewDateUtils.getInstance().formatCreateMeetingDate(getItem(position).getDateLong(), getItem(position).getTimeslots().get(0).getTimezone()) :
                    NewDateUtils.getInstance().formatCreateMeetingDate(getItem(position).getDateLong());
            holder.mDateTitle.setText(title);
        }
        //Highlight currently selected date
        if (getItemPosition(App.data.getLastSelectedMeetingDate()) == position)
            holder.mRadioButton.setPressed(true);
        else
            holder.mRadioButton.setPressed(false);

        return convertView;
    }

    public void addItems(Collection<MeetingDate> collection) {
        if (collection != null && collection.size() > 0) for (MeetingDate model : collection) {
            addItem(model);
        }
    }

    public void addItem(MeetingDate model) {
        // Duplicates are judged by MeetingDate.equals through contains, not by the date string
        // that getItemPosition compares.
        if (!mOptionsList.contains(model)) mOptionsList.add(model);

    }

    public void setItems(Collection<MeetingDate> collection) {
        mOptionsList.clear();
        mOptionsList.addAll(collection);
    }

    private class ViewHolder {

        TextView mDateTitle;
        Button mRadioButton;
    }
}
