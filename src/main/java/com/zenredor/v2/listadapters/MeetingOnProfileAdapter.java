/*
 * Fills profile meeting rows with a time range, a date title, a location and at most one status
 * label, reading the list passed to the constructor. Times use the meeting's own time zone unless
 * App asks for local time, in which case the device default zone is used. Meetings that have ended
 * get the past label. For other meetings, the attendee whose thing id matches userId decides
 * whether accepted, pending or declined appears. Row taps go from each holder's click listener to
 * the ItemClickListener, which is read only at tap time and so can be set after rows exist.
 */
package com.zenredor.v2.listadapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.Attendee;
import at.intros.api.models.Meeting;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.UIUtils;

import java.util.List;
import java.util.TimeZone;

public class MeetingOnProfileAdapter extends RecyclerView.Adapter<MeetingOnProfileAdapter.MeetingOnProfileViewHolder> {


    /**
     * The list is held by reference, not copied, so the caller's later edits appear only after a
     * matching notify call; it must be non-null because size() and get() are called on it
     * directly.
     */
    private List<Meeting> meetingsDataSet = null;
    private ItemClickListener<Meeting> itemClickListener;
    /**
     * This id is compared as text with each attendee's thing id, so 42 matches the string "42".
     */
    private long userId;

    public MeetingOnProfileAdapter(List<Meeting> meetingsDataSet, long userId) {
        this.meetingsDataSet = meetingsDataSet;
        this.userId = userId;
    }



    @Override
    public MeetingOnProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View meetingView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_thing_profile_meeting, parent, false);
        return new MeetingOnProfileViewHolder(meetingView);

    }

    @Override
    public void onBindViewHolder(MeetingOnProfileViewHolder holder, int position) {

        // ---- Strings ---- //
        holder.labelAccepted.setText(App.data.getTranslation().getString("accepted"));
        holder.labelPast.setText(App.data.getTranslation().meetingPast);
        holder.labelPending.setText(App.data.getTranslation().getString("meetingsPending"));
        holder.labelDeclined.setText(App.data.getTranslation().getString("meetingsDeclined"));

        // ---- Images ---- //
        UIUtils.setImageGlobalTint(holder.arrowIcon);

        Meeting meeting = meetingsDataSet.get(position);

        //check for timezone and if true, override full list timezone with current timezone
        String timeZoneId = meeting.getTimezone();
        // The zone is replaced for this row only; the meeting object keeps its own zone.
        if (App.shouldShowMeetingTimeInLocalTimezone()) {
            timeZoneId = TimeZone.getDefault().getID();
        }

        // Format the dates
        String timeStart = NewDateUtils.getInstance().formatTime(meeting.getDateStartMillis() / 1000, timeZoneId);
        // Start and end are divided by 1000 into whole seconds before formatting, e.g.
        // 1,700,000,000,500 becomes 1,700,000,000. The title is built from the start value in the
        // same zone.
        String timeEnd = NewDateUtils.getInstance().formatTime(meeting.getDateEndMillis() / 1000, timeZoneId);
        String title = NewDateUtils.getInstance().formatHomefeedMeetingListDate(meeting.getDateStartMillis() / 1000, timeZoneId);

        holder.time.setText(String.format("%s - %s", timeStart, timeEnd));
        holder.title.setText(title);
        holder.location.setText(meeting.getLocation());

        // A recycled holder keeps the label visibility of its previous meeting, so all four labels
        // are reset to gone before at most one is shown again below.
        holder.labelPast.setVisibility(View.GONE);
        holder.labelPending.setVisibility(View.GONE);
        holder.labelDeclined.setVisibility(View.GONE);
        holder.labelAccepted.setVisibility(View.GONE);

        // Check if the meeting is in the past or in the future
        if (meeting.getDateEndMillis() >= System.currentTimeMillis()) {

            // An end time equal to now still counts as current. Only the first attendee with a
            // matching id is used; if none matches, no status label appears.
            loopAttendees:
            for (Attendee attendee : meeting.getAttendees()) {
                // TextUtils.equals treats a null thing id as unequal instead of throwing.
                if (TextUtils.equals(attendee.getThingId(), String.valueOf(userId))) {
                    setStatusVisibility(attendee, holder);
                    break loopAttendees;
                }
            }

        } else {
            holder.labelPast.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public int getItemCount() {
        return meetingsDataSet.size();
    }

    @Override
    public long getItemId(int position) {
        return meetingsDataSet.get(position).getMeetingId().intValue();
    }


    // VIEWHOLDER ITEM
    public class MeetingOnProfileViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;
        private final TextView labelAccepted;
        private final TextView labelDeclined;
        private final TextView labelPending;
        private final TextView labelPast;
        private final ImageView arrowIcon;
        private final TextView time;
        private final TextView location;


        public MeetingOnProfileViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            labelAccepted = itemView.findViewById(R.id.meeting_status_label_confirmed);
            labelDeclined = itemView.findViewById(R.id.meeting_status_label_awaiting_response);
            labelPending = itemView.findViewById(R.id.meeting_status_label_pending);
            labelPast = itemView.findViewById(R.id.meeting_status_label_past);
            arrowIcon = itemView.findViewById(R.id.meeting_arrow_icon);
            time = itemView.findViewById(R.id.time);
            location = itemView.findViewById(R.id.location);


            // One listener is installed per holder. The adapter position is looked up at tap time,
            // so a recycled holder reports the meeting it currently shows.
            itemView.setOnClickListener(view -> {
                if (itemClickListener != null) {
                    int position = getAbsoluteAdapterPosition();
                    // NO_POSITION comes back while the holder's item is being removed or is out of
                    // date, so the tap is dropped rather than indexing the list with -1.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    itemClickListener.onItemClick(getMeeting(position));
                }
            });
        }
    }


    public void setItemClickListener(ItemClickListener<Meeting> itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    Meeting getMeeting(int position) {
        return meetingsDataSet.get(position);
    }


    /**
     * This runs only after every label was hidden, so exactly one of declined, pending or accepted
     * ends up visible. The status string must match these lowercase values exactly to pick a
     * specific label.
     */
    private void setStatusVisibility(Attendee attendee, MeetingOnProfileViewHolder holder){
        switch (attendee.getStatus()) {
            case "declined":
                holder.labelDeclined.setVisibility(View.VISIBLE);
                break;
            case "pending":
                holder.labelPending.setVisibility(View.VISIBLE);
                break;
            case "accepted":
                holder.labelAccepted.setVisibility(View.VISIBLE);
                break;
            default:
                //any other status is shown as pending
                holder.labelPending.setVisibility(View.VISIBLE);
                break;
        }
    }




}
