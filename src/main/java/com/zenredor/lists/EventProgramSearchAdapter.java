/*
 * Lists event program sessions found by a search as RecyclerView rows. Each row shows the
 * session's title, a start-end time range, speakers, track and location. A day/month label appears
 * only when the session falls on a different day from the row above. onBindViewHolder hands each
 * holder the current item and the one before it so it can make that comparison. Tapping a row
 * opens the session's details screen.
 */
package com.zenredor.lists;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.EventProgramItem;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.fragments.SessionDetailsFragment;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class EventProgramSearchAdapter extends RecyclerView.Adapter<EventProgramSearchAdapter.EventProgramSearchViewHolder> {

    /**
     * Rows in display order. setEventProgramItems swaps in the caller's list by reference, so the
     * adapter reads whatever list was last passed.
     */
    private List<EventProgramItem> eventProgramItems = new ArrayList<>();

    private int selectedIndex = 0;

    @NonNull
    @Override
    public EventProgramSearchViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View viewContact = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_event_search, viewGroup, false);
        return new EventProgramSearchViewHolder(viewContact);
    }

    @Override
    public void onBindViewHolder(@NonNull EventProgramSearchViewHolder holder, int index) {
        // Passes the row above, or null for position 0, so the holder can compare days. Position 0
        // therefore always shows its date label.
        holder.setData(eventProgramItems.get(index), (index == 0) ? null : eventProgramItems.get(index - 1));
    }

    @Override
    public int getItemCount() {
        return eventProgramItems.size();
    }

    public void setEventProgramItems(List<EventProgramItem> eventProgramItems) {
        // Keeps the caller's list itself rather than a copy. null becomes an immutable empty list,
        // so getItemCount returns 0. The caller must tell the RecyclerView about the change after
        // replacing the list.
        this.eventProgramItems = (eventProgramItems == null) ? Collections.emptyList() : eventProgramItems;
    }

    // View Holder
    static class EventProgramSearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * The last bound session and its predecessor. onClick reads item, so a tap always acts on
         * the session the row currently shows.
         */
        EventProgramItem item;
        EventProgramItem previousItem;
        TextView title;
        /**
         * The pattern has a line break between day and month, so the date label draws on two
         * lines. Its time zone follows the zone used for the session times.
         */
        private SimpleDateFormat dateFormat = new SimpleDateFormat("d\nMMM");
        /**
         * Each holder owns its formatters and reuses them on every bind, so a zone set on them
         * stays in place for the next item bound to this holder.
         */
        private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
        TextView description;
        View colorDivider;
        TextView timeText;
        TextView location;
        View locationIcon;
        View trackNameDivider;
        TextView trackName;
        TextView dateText;

        public EventProgramSearchViewHolder(View view) {
            super(view);
            bindView(view);
            itemView.setOnClickListener(this);

            // Title and date use the bold font, which is set once here because it does not change
            // between binds. The regular font for the other views is applied on every bind in
            // setData.
            FontContainer.setFont(App.latoBold, title, dateText);
        }

        protected void bindView(View view) {

            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            colorDivider = view.findViewById(R.id.color_divider);
            timeText = view.findViewById(R.id.time_text);
            location = view.findViewById(R.id.location);
            locationIcon = view.findViewById(R.id.location_icon);
            trackNameDivider = view.findViewById(R.id.track_name_divider);
            trackName = view.findViewById(R.id.track_name);
            dateText = view.findViewById(R.id.date_text);

        }

        private void setData(EventProgramItem item, EventProgramItem previousItem) {
            this.item = item;
            this.previousItem = previousItem;

            title.setText(item.getName());
            location.setText(item.getSessionLocation());

            int sessionColor = UIUtils.getTrackColor(this.item);
            colorDivider.setBackgroundColor(sessionColor);

            try {

                // Start and end arrive in seconds. The long literal makes the multiplication
                // happen in long, so 90 becomes 90000 ms without int overflow.
                Date startDate = new Date(item.getDateStart() * 1000L);
                Date endDate = new Date(item.getDateEnd() * 1000L);

                String timezone = item.getTimezone();
                // The local-timezone setting overrides the item's own zone. An empty zone leaves
                // timeFormat and dateFormat on their previous zone.
                if (App.shouldShowMeetingTimeInLocalTimezone()) {
                    timezone = TimeZone.getDefault().getID();
                }
                if (!TextUtils.isEmpty(timezone)) {
                    timeFormat.setTimeZone(TimeZone.getTimeZone(timezone));
                    dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
                }

                // The range is built by NewDateUtils from the raw second values and the chosen
                // zone name, giving "start - end".
                String sessionTimeText =
                        NewDateUtils.getInstance().formatTime(item.getDateStart(), timezone)
                                + " - "
                                + NewDateUtils.getInstance().formatTime(item.getDateEnd(), timezone);
                timeText.setText(sessionTimeText);

                boolean isSameDay = isSameDayAsPrevious(startDate, previousItem);
                // INVISIBLE rather than GONE keeps the label's space, so rows of the same day stay
                // aligned with the row that shows the date.
                dateText.setVisibility(isSameDay ? View.INVISIBLE : View.VISIBLE);
                String eventDateText = dateFormat.format(startDate);
                dateText.setText(eventDateText);

                long now = System.currentTimeMillis();
                long eventEnd = endDate.getTime();

            } catch (Exception e) {
                // Any exception in the time, zone or date steps puts this fixed text in the time
                // field. Speakers, track and location still bind below.
                timeText.setText("{Time\nerror}");
            }

            // Bind speakers
            SpannableStringBuilder builder = new SpannableStringBuilder("");
            int mainColor = itemView.getResources().getColor(R.color.greyish_purple);
            // Builds "A, B and C": the final separator is " and " and earlier ones are ", ". Each
            // separator and each " (Company)" suffix gets the muted colour, while names keep the
            // view's own colour. A speaker with a null name still gets a separator but no name or
            // company.
            if (item.getSpeakers() != null) {
                for (int i = 0; i < item.getSpeakers().size(); i++) {

                    User speaker = item.getSpeakers().get(i);

                    if (i > 0) {

                        int start = builder.length();

                        if (i == item.getSpeakers().size() - 1) {
                            builder.append(" and ");
                        } else {
                            builder.append(", ");
                        }

                        builder.setSpan(new ForegroundColorSpan(mainColor), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    if (speaker.getName() != null) {
                        builder.append(speaker.getName());

                        if (!TextUtils.isEmpty(speaker.getCompanyName())) {
                            int start = builder.length();
                            builder.append(" (").append(speaker.getCompanyName()).append(")");
                            builder.setSpan(new ForegroundColorSpan(mainColor), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
            }
            // With no speakers the builder is empty, so the description shows no text but stays
            // visible.
            description.setText(builder);

            // Bind track name and color
            if (TextUtils.isEmpty(item.getSessionTrackName())) {
                // Without a track name, the name and its divider are both GONE. Otherwise both use
                // the track colour computed above, also used for the left colour divider.
                trackName.setVisibility(View.GONE);
                trackNameDivider.setVisibility(View.GONE);
            } else {
                trackName.setVisibility(View.VISIBLE);
                trackName.setText(item.getSessionTrackName());
                trackName.setTextColor(sessionColor);
                trackNameDivider.setVisibility(View.VISIBLE);
                UIUtils.setBackgroundDrawableTint(trackNameDivider, sessionColor);
            }

            // Bind location
            if (TextUtils.isEmpty(item.getSessionLocation())) {
                // The location text and its icon always show or hide together.
                location.setVisibility(View.GONE);
                locationIcon.setVisibility(View.GONE);

            } else {
                location.setVisibility(View.VISIBLE);
                location.setText(item.getSessionLocation());
                locationIcon.setVisibility(View.VISIBLE);

            }

            // Runs on every bind so each reused row gets the regular font on these four views.
            FontContainer.setFont(App.latoRegular, location, description, timeText, trackName);
        }

        /**
         * Matching both DAY_OF_YEAR and YEAR avoids treating the same day number in different
         * years as equal. The check uses the same zone as the date label.
         */
        private boolean isSameDayAsPrevious(Date start, EventProgramItem previous) {
            // The first row has no predecessor, so false here keeps its date label visible.
            if (previous == null) {
                return false;
            }

            // Compares this session's start with the previous session's end, not its start, both
            // read in dateFormat's zone. A previous session ending at 23:30 and this one starting
            // at 08:00 the next morning count as different days.
            Date previousEnd = new Date(previous.getDateEnd() * 1000L);
            Calendar c_prev = Calendar.getInstance(dateFormat.getTimeZone());
            Calendar c_current = Calendar.getInstance(dateFormat.getTimeZone());

            c_current.setTime(start);
            c_prev.setTime(previousEnd);

            return c_current.get(Calendar.DAY_OF_YEAR) == c_prev.get(Calendar.DAY_OF_YEAR)
                    && c_current.get(Calendar.YEAR) == c_prev.get(Calendar.YEAR);
        }

        @Override
        public void onClick(View v) {

            // hide keyboard before transition
            MainFragmentActivity.getInstance().hideKeyboard();

            // Opens details for the item bound last, passing both its id and the item itself as
            // parcelable arguments under fixed keys.
            SessionDetailsFragment sessionDetailsFragment = new SessionDetailsFragment();

            Bundle bundle = new Bundle();
            bundle.putString("ARGS_SESSION_ID", item.getId());
            bundle.putParcelable("ARGS_SESSION", item);
            MainFragmentActivity.getInstance().addFragment(sessionDetailsFragment, bundle, MeetingFragment.class.getName(), "Right", "Right");
        }
    }
}
