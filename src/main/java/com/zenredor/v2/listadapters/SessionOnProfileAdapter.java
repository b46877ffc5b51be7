/*
 * Fills a profile's session rows with the session name, location, track name and a start–end time.
 * UIUtils derives one color from each item, and that color is applied to the divider, the arrow
 * icon and the track name. The track name and its divider are hidden when the track name is empty,
 * and the time is blank unless both start and end are positive. Row taps reach the
 * ItemClickListener through a listener installed once per holder, which looks up the position at
 * tap time. The listener field is read only at that moment, so it may be set after holders exist.
 */
package com.zenredor.v2.listadapters;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.EventProgramItem;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

public class SessionOnProfileAdapter extends RecyclerView.Adapter<SessionOnProfileAdapter.SessionOnProfileViewHolder> {


    /**
     * The list is held by reference; each item's id must parse as a long for getItemId to work.
     */
    private List<EventProgramItem> eventProgramItemsDataSet = null;
    private ItemClickListener<EventProgramItem> itemClickListener;

    public SessionOnProfileAdapter(List<EventProgramItem> eventProgramItemsDataSet) {
        this.eventProgramItemsDataSet = eventProgramItemsDataSet;
    }


    @Override
    public SessionOnProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View meetingView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_speaker_profile_session, parent, false);
        return new SessionOnProfileViewHolder(meetingView);

    }

    @Override
    @SuppressLint("SimpleDateFormat")
    public void onBindViewHolder(SessionOnProfileViewHolder holder, int position) {

        EventProgramItem eventProgramItem = eventProgramItemsDataSet.get(position);

        // ---- Set Colors ---- //
        int color = UIUtils.getTrackColor(eventProgramItem);
        // One track color drives the divider, the arrow tint and, when a track name exists, the
        // track name text and its divider tint.
        holder.colorDivider.setBackgroundColor(color);

        // ---- Set Title ---- //
        holder.title.setText(eventProgramItem.getSessionName());

        // ---- Set Image Tint //
        UIUtils.setImageTint(holder.arrowIcon, color);

        // ---- Set Location ---- //
        holder.location.setText(eventProgramItem.getSessionLocation());

        // ---- Set Track ---- //
        if (TextUtils.isEmpty(eventProgramItem.getSessionTrackName())) {
            // The name and its divider are hidden together, so no colored divider is left without
            // a name.
            holder.trackName.setVisibility(View.GONE);
            holder.trackNameDivider.setVisibility(View.GONE);
        } else {
            // Visibility is restored explicitly because a recycled holder may have hidden these
            // views for a session without a track.
            holder.trackName.setVisibility(View.VISIBLE);
            holder.trackName.setText(eventProgramItem.getSessionTrackName());
            holder.trackName.setTextColor(color);
            holder.trackNameDivider.setVisibility(View.VISIBLE);
            UIUtils.setBackgroundDrawableTint(holder.trackNameDivider, color);

        }

        // ---- Set Time ---- //
        boolean hasTime = (eventProgramItem.getDateStart() > 0 & (eventProgramItem.getDateEnd() > 0));
        // Both dates must be above zero, e.g. a start of 0 with an end of 3600 shows no time. The
        // single & evaluates both comparisons but gives the same result as &&.
        if (hasTime) {
            SimpleDateFormat f = new SimpleDateFormat("HH:mm");
            if (!TextUtils.isEmpty(eventProgramItem.getTimezone())) {
                f.setTimeZone(TimeZone.getTimeZone(eventProgramItem.getTimezone()));
            }

            // The dates go to formatTime unchanged, unlike the values MeetingOnProfileAdapter
            // divides by 1000, and are paired with the item's own time zone.
            String timeStart = NewDateUtils.getInstance().formatTime(eventProgramItem.getDateStart(), eventProgramItem.getTimezone());
            String timeEnd = NewDateUtils.getInstance().formatTime(eventProgramItem.getDateEnd(), eventProgramItem.getTimezone());


            holder.sessionTime.setText(String.format("%s - %s", timeStart, timeEnd));
        } else {
            // The text is cleared rather than left alone, so a recycled holder does not show the
            // previous session's time.
            holder.sessionTime.setText("");
        }


        // ---- Set Fonts ---- //
        FontContainer.setFont(App.latoBold, holder.title);
        // Fonts are reapplied on each bind: bold for the title, regular for the other three text
        // views.
        FontContainer.setFont(App.latoRegular, holder.sessionTime, holder.location, holder.trackName);
    }

    @Override
    public int getItemCount() {
        return eventProgramItemsDataSet.size();
    }

    @Override
    public long getItemId(int position) {
        // The string id is parsed on every call, and a non-numeric id throws
        // NumberFormatException.
        return Long.parseLong(eventProgramItemsDataSet.get(position).getId());
    }


    // VIEWHOLDER ITEM
    public class SessionOnProfileViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final View colorDivider;
        private final ImageView arrowIcon;
        private final TextView location;
        private final TextView trackName;
        private final TextView sessionTime;
        private final View trackNameDivider;



        public SessionOnProfileViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            colorDivider = itemView.findViewById(R.id.color_divider);
            arrowIcon = itemView.findViewById(R.id.arrow_icon);
            location = itemView.findViewById(R.id.location);
            trackName = itemView.findViewById(R.id.track_name);
            sessionTime = itemView.findViewById(R.id.session_time);
            trackNameDivider = itemView.findViewById(R.id.track_name_divider);

            // Taps that return NO_POSITION, such as on a row being removed, are ignored instead of
            // reaching get(-1).
            itemView.setOnClickListener(view -> {
                if (itemClickListener != null) {
                    int position = getAbsoluteAdapterPosition();
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    itemClickListener.onItemClick(getEventProgramItem(position));
                }
            });
        }
    }


    public void setItemClickListener(ItemClickListener<EventProgramItem> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * A package-private lookup, used by the holder's click handler with the position resolved at
     * tap time.
     */
    EventProgramItem getEventProgramItem(int position) {
        return eventProgramItemsDataSet.get(position);
    }

}
