/*
 * Binds a list of schedule items (meetings, sessions, workshops and team meetings) into
 * RecyclerView rows, grouped under sticky "happening now" and "upcoming" headers. Callers fill the
 * list with setItems or addItems, then notify the adapter themselves. onBindViewHolder reads each
 * item and the current clock to choose the row's title style, pending badge, action buttons,
 * colour strip, date header, rating bar and recommendation bar. Row and button taps are passed to
 * the ItemClickListener and MeetingActionsListener. The holder's own buttons call the endpoints
 * directly, change the list or the mAddedToScheduleIds set, and redraw all rows.
 */
package com.zenredor.util.adapters;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.models.Attendee;
import at.intros.api.models.ScheduleItem;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.menu.meetings.MeetingFragment;
import com.zenredor.networking.EventProgramEndpoint;
import com.zenredor.networking.RatingsEndpoint;
import com.zenredor.ui.CustomTypefaceSpan;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

public class MeetingsListAdapter extends RecyclerView.Adapter<MeetingsListAdapter.MeetingListViewHolder> implements StickyRecyclerHeadersAdapter<MeetingsListAdapter.ViewHeaderHolder> {

    /**
     * Header ids returned by getHeaderId; rows that return the same id share one sticky header,
     * and ended items return -1 instead.
     */
    private static final int HEADER_ID_HAPPENING_NOW = 1;
    private static final int HEADER_ID_UPCOMING = 2;

    public Context mContext;
    public MeetingActionsListener mMeetingActionsListener;
    public ItemClickListener mItemClickListener;
    public ArrayList<ScheduleItem> mMeetingsList = new ArrayList<>();
    private final LayoutInflater mInflater;
    /**
     * Ids the user added to their schedule from the recommendation bar in this adapter's lifetime.
     * Binding checks this set, so the bar stays hidden on rebind even though the item's own
     * attending flag is not updated here.
     */
    private final Set<String> mAddedToScheduleIds = new HashSet<>();

    public MeetingsListAdapter(Context context, ItemClickListener itemClickListener) {
        mContext = context;
        mItemClickListener = itemClickListener;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Appends without notifying the RecyclerView, so the caller must trigger a refresh.
     */
    public void addItems(Collection<ScheduleItem> items) {
        mMeetingsList.addAll(items);
    }

    /**
     * A null collection is ignored and keeps the current list. Otherwise the list is replaced by a
     * fresh copy, and as with addItems no refresh is triggered.
     */
    public void setItems(Collection<ScheduleItem> items) {
        if (items != null) {
            mMeetingsList = new ArrayList<>(items);
        }
    }

    @Override
    public int getItemCount() {
        return mMeetingsList.size();
    }

    public ScheduleItem getItem(int position) {
        // Out-of-range positions fall back to the last item
        if (position >= mMeetingsList.size()) {
            // For example, with 3 items, position 5 resolves to index 2.
            position = Math.max(0, mMeetingsList.size() - 1);
        }
        return mMeetingsList.get(position);
    }

    @Override
    public MeetingListViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_list_meetings, viewGroup, false);
        return new MeetingListViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MeetingListViewHolder holder, final int position) {
        // setData must run first: it stores the item in the holder, and the holder's skip, add and
        // rating handlers read that stored item when tapped.
        final ScheduleItem meeting = getItem(position);
        holder.setData(meeting);

        App.getInstance().getLoggedUser();

        // Workshops get the title plus a company suffix, sessions and team meetings get the plain
        // title, and every other item gets the attendee-name title built by setTitle.
        if (meeting.isWorkshop()) {
            holder.setWorkshopTitle(meeting);
        } else if (meeting.isSession() || meeting.isTeamMeeting()) {
            holder.header.setText(meeting.getTitle());
        } else {
            holder.setTitle(meeting);
        }

        boolean isPending = meeting.getStatus().equalsIgnoreCase("pending");
        boolean hasEnded = meeting.hasEnded();

        // A pending item whose end has passed reads "expired". Otherwise the requestor sees an
        // awaiting-response text and the invitee sees the pending text.
        if (isPending && hasEnded) {
            holder.pendingBadge.setText(App.data.getTranslation().meetingsExpired);
        } else {
            holder.pendingBadge.setText(meeting.isRequestor() ? App.data.getTranslation().awaitingResponseText : App.data.getTranslation().meetingsPending);
        }
        if (meeting.isRequestor()) {
            holder.pendingBadge.setBackgroundResource(R.drawable.shape_grayish_purple_cornered);
        } else {
            holder.pendingBadge.setBackgroundResource(R.drawable.shape_primary_cornered);
            // Only the invitee's badge takes the global tint; the requestor's badge keeps its
            // fixed grayish-purple shape.
            UIUtils.setDrawableGlobalTint(holder.pendingBadge);
        }
        holder.acceptButton.setText(App.data.getTranslation().meetingsAcceptButton);
        holder.cancelButton.setText(App.data.getTranslation().utilCancel);
        holder.rescheduleButton.setText(App.data.getTranslation().meetingsRescheduleButton);
        holder.waveSessionLabel.setText(App.data.getTranslation().waveSessionWarningUnavailableOnMobile);

        holder.hybridTagInPerson.setText(App.data.getTranslation().inPersonMeetingTag);
        holder.hybridTagVirtual.setText(App.data.getTranslation().scheduleVirtualMeetingLabel);

        holder.pendingBadge.setVisibility("pending".equalsIgnoreCase(meeting.getStatus()) ? View.VISIBLE : View.GONE);
        holder.buttonsContainer.setVisibility("pending".equalsIgnoreCase(meeting.getStatus()) ? View.VISIBLE : View.GONE);
        // Accept needs a meeting that has not ended and does not need rescheduling, while cancel
        // only needs it not ended. Reschedule is offered only to the invitee of a pending
        // one-to-one meeting.
        boolean canAccept = !meeting.hasEnded() && !meeting.isNeedReschedule();
        holder.acceptButton.setVisibility(canAccept ? View.VISIBLE : View.GONE);
        holder.cancelButton.setVisibility(meeting.hasEnded() ? View.GONE : View.VISIBLE);
        boolean canReschedule = isPending && !meeting.isRequestor() && !meeting.isMultiUserMeeting();
        holder.rescheduleButton.setVisibility(canReschedule ? View.VISIBLE : View.GONE);

        // Hidden by default here and shown again further down only when the item has start and end
        // seconds and passes the recommendation checks.
        holder.recommendedBadge.setVisibility(View.GONE);
        holder.recommendedBadge.setText(App.data.getTranslation().homeRecommendations);
        holder.recommendedAddToscheduleButton.setText(App.data.getTranslation().sessionScreenAddToSchedule);
        holder.recommendedSkipButton.setText(App.data.getTranslation().skip);

        if ("pending".equalsIgnoreCase(meeting.getStatus())) {
            // The requestor of a pending meeting never sees accept, cancel or reschedule, even
            // though the container was just made visible.
            if (meeting.isRequestor())
                holder.buttonsContainer.setVisibility(View.GONE);

            // Listeners are attached only for pending items, the only case in which the buttons
            // container can be visible. They call mMeetingActionsListener, which must have been
            // set through setMeetingActionsListener before a tap.
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMeetingActionsListener.onAcceptedClick(meeting);
                }
            });

            holder.rescheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMeetingActionsListener.onRescheduleClick(meeting);
                }
            });

            holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mMeetingActionsListener.onCancelClick(meeting);
                }
            });

        }

        holder.location.setText(meeting.getLocation());

        UIUtils.setCompoundDrawablesGlobalTint(holder.liveBadge);
        holder.liveBadge.setTextColor(Properties.getInstance().getGlobalColor());

        // The strip colour follows the item's own colour until the item ends, then turns gray. If
        // parsing the colour throws, or anything else in the try block throws, the global colour
        // is used instead. The same colour also drives the add-to-schedule text and the
        // recommended badge tint.
        if (!TextUtils.isEmpty(meeting.getColor())) {
            int color = Color.GRAY;
            try {
                long currentTime = System.currentTimeMillis();
                if (currentTime < meeting.getDateEnd().getTime()) {
                    color = Color.parseColor(meeting.getColor());
                }
                holder.colorDivider.setBackgroundColor(color);
                holder.recommendedAddToscheduleButton.setTextColor(color);
                UIUtils.setBackgroundDrawableTint(holder.recommendedBadge, color);
            } catch (Exception e) {
                holder.colorDivider.setBackgroundColor(Properties.getInstance().getGlobalColor());
                holder.recommendedAddToscheduleButton.setTextColor(Properties.getInstance().getGlobalColor());
                UIUtils.setBackgroundDrawableGlobalTint(holder.recommendedBadge);
            }
        } else {
            holder.colorDivider.setBackgroundColor(Properties.getInstance().getGlobalColor());
            holder.recommendedAddToscheduleButton.setTextColor(Properties.getInstance().getGlobalColor());
            UIUtils.setBackgroundDrawableGlobalTint(holder.recommendedBadge);
        }

        // Non-meeting items (sessions, workshops) never show the pending badge or the action
        // buttons, whatever their status.
        if (!meeting.isMeeting()) {
            holder.buttonsContainer.setVisibility(View.GONE);
            holder.pendingBadge.setVisibility(View.GONE);
        }

        // Time, date header, rating bar and recommendation bar are only set when both start and
        // end seconds are positive; otherwise those views keep whatever the recycled row last
        // showed.
        if ((meeting.getDateStartSec() > 0) & (meeting.getDateEndSec() > 0)) {
            String timezone = meeting.getTimezone();

            // Times are shown in the item's own timezone unless the app setting asks for the
            // device's zone. isSameDayAsPrevious makes the same choice so that the date strings it
            // compares match what is shown.
            if (App.shouldShowMeetingTimeInLocalTimezone()) {
                timezone = TimeZone.getDefault().getID();
            }

            String timeStart = NewDateUtils.getInstance().formatTime(meeting.getDateStartSec(), timezone);
            String timeEnd = NewDateUtils.getInstance().formatTime(meeting.getDateEndSec(), timezone);
            String dateText = NewDateUtils.getInstance().formatMeetingListDate(meeting.getDateStartSec(), timezone);

            holder.time.setText(String.format("%s - %s", timeStart, timeEnd));
            holder.dateHeader.setText(dateText);
            // INVISIBLE rather than GONE keeps the header's space, so every row has the same
            // height. For example, two talks on the same day show the date text only above the
            // first.
            holder.dateHeaderContainer.setVisibility(isSameDayAsPrevious(position) ? View.INVISIBLE : View.VISIBLE);

            Date dateEnd = meeting.getDateEnd();
            int feedback = meeting.getFeedback(App.getCurrentUserIdString());
            // A feedback value of -1 means the current user has not rated yet.
            boolean rated = (feedback != -1);
            boolean isTeamMeeting = "team_meeting".equalsIgnoreCase(meeting.getType());
            boolean isAccepted = "accepted".equalsIgnoreCase(meeting.getStatus());

            if (dateEnd != null) {
                boolean isOver = System.currentTimeMillis() > dateEnd.getTime();
                // The rating bar appears only after the end time, for accepted items that are not
                // team meetings and not yet rated by this user.
                holder.ratingButtonsContainer.setVisibility(isOver && !rated && !isTeamMeeting && isAccepted ? View.VISIBLE : View.GONE);
                // The recommendation bar needs an item that has not ended, that the user is not
                // attending, that is marked recommended and that was not added from this list.
                holder.recommendedBadge.setVisibility(!isOver && !meeting.isAttending() && meeting.isRecommended() && !mAddedToScheduleIds.contains(meeting.getId()) ? View.VISIBLE : View.GONE);
                holder.recommendedButtonsContainer.setVisibility(!isOver && !meeting.isAttending() && meeting.isRecommended() && !mAddedToScheduleIds.contains(meeting.getId()) ? View.VISIBLE : View.GONE);
                if (meeting.isWaveSession() && !isOver) {
                    holder.waveSessionContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.waveSessionContainer.setVisibility(View.GONE);
                }
            } else {
                // With no end date the "not yet ended" check cannot be made, so only the
                // attendance, recommendation and added-id checks apply.
                holder.recommendedBadge.setVisibility(!meeting.isAttending() && meeting.isRecommended() && !mAddedToScheduleIds.contains(meeting.getId()) ? View.VISIBLE : View.GONE);
                holder.recommendedButtonsContainer.setVisibility(!meeting.isAttending() && meeting.isRecommended() && !mAddedToScheduleIds.contains(meeting.getId()) ? View.VISIBLE : View.GONE);
            }
        }

        FontContainer.setFont(App.latoBold, holder.header, holder.acceptButton, holder.rescheduleButton
                , holder.cancelButton, holder.recommendedBadge, holder.recommendedAddToscheduleButton, holder.recommendedSkipButton, holder.liveBadge);
        FontContainer.setFont(App.latoRegular, holder.time, holder.location, holder.dateHeader);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the position captured when this row was bound.
                mItemClickListener.onItemPressed(position);
            }
        });
    }

    @Override
    public long getHeaderId(int position) {
        ScheduleItem meeting = getItem(position);
        // Ended items return -1, items not yet started return upcoming, and items in progress
        // return happening now. For example, an item from 10:00 to 11:00 returns UPCOMING at
        // 09:00, HAPPENING_NOW at 10:30 and -1 at 11:05.
        if (System.currentTimeMillis() > meeting.getDateEnd().getTime()) {
            return -1;
        } else if (System.currentTimeMillis() < meeting.getDateStart().getTime()) {
            return HEADER_ID_UPCOMING;
        } else if (System.currentTimeMillis() < meeting.getDateEnd().getTime()) {
            return HEADER_ID_HAPPENING_NOW;
        } else {
            return -1;
        }
    }

    @Override
    public ViewHeaderHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        // Inflated with no parent, so the layout's root layout parameters are not applied;
        // onBindHeaderViewHolder sets the width to the screen width instead.
        View itemView = mInflater.inflate(R.layout.item_header_text, null);
        itemView.setTag("header");
        return new ViewHeaderHolder(itemView);
    }

    @Override
    public void onBindHeaderViewHolder(ViewHeaderHolder viewholder, int position) {
        // Ids other than the two constants leave the header text as it was.
        if (getHeaderId(position) == HEADER_ID_HAPPENING_NOW) {
            viewholder.header.setText(App.data.getTranslation().scheduleHeaderHappeningNow);
        } else if (getHeaderId(position) == HEADER_ID_UPCOMING) {
            viewholder.header.setText(App.data.getTranslation().scheduleComingUpNext);
        }
        viewholder.header.setWidth(UIUtils.getScreenWidth());
    }

    /**
     * Compares the formatted list dates of this item and the one above it, both in this item's
     * timezone, so a date change shows a new header. Position 0 always shows its header.
     */
    private boolean isSameDayAsPrevious(int position) {
        if (position == 0) {
            return false;
        }

        ScheduleItem meeting = getItem(position);
        String timezone = meeting.getTimezone();
        if (App.shouldShowMeetingTimeInLocalTimezone()) {
            timezone = TimeZone.getDefault().getID();
        }
        ScheduleItem prevMeeting = getItem(position - 1);
        String date = NewDateUtils.getInstance().formatMeetingListDate(meeting.getDateStartSec(), timezone);
        String datePrev = NewDateUtils.getInstance().formatMeetingListDate(prevMeeting.getDateStartSec(), timezone);
        return date.equals(datePrev);
    }

    public void setMeetingActionsListener(MeetingActionsListener listener) {
        mMeetingActionsListener = listener;
    }

    /**
     * Ids are list positions, so they shift when items are removed or inserted.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Holds the views of one meeting row and the item currently bound to it. The click handlers
     * set up in the constructor act on that stored item, not on the item present when the holder
     * was created.
     */
    class MeetingListViewHolder extends RecyclerView.ViewHolder {
        Button acceptButton;
        Button rescheduleButton;
        Button cancelButton;
        TextView pendingBadge;
        TextView header;
        TextView time;
        TextView location;
        TextView dateHeader;
        LinearLayout dateHeaderContainer;
        ViewGroup buttonsContainer;
        View colorDivider;
        ImageView sentStatusIcon;
        View arrow;
        View ratingButtonsContainer;
        TextView recommendedBadge;
        TextView recommendedAddToscheduleButton;
        TextView recommendedSkipButton;
        View recommendedButtonsContainer;
        TextView liveBadge;

        View waveSessionContainer;
        TextView waveSessionLabel;
        TextView hybridTagVirtual;
        TextView hybridTagInPerson;
        private ScheduleItem meeting;

        public MeetingListViewHolder(View itemView) {
            super(itemView);

            bindView(itemView);

            // Skipping tells the server, removes the item from the list and redraws every row. The
            // bar is hidden at once so the row changes before the rebind.
            recommendedSkipButton.setOnClickListener(v -> {
                EventProgramEndpoint.skipRecommendedSession(meeting.getId());
                hideRecommendedBar();
                mMeetingsList.remove(meeting);
                notifyDataSetChanged();
            });

            // The id is remembered locally so later binds keep the recommendation bar hidden. The
            // item stays in the list.
            recommendedAddToscheduleButton.setOnClickListener(v -> {
                EventProgramEndpoint.addToSchedule(meeting.getId(), false);
                mAddedToScheduleIds.add(meeting.getId());
                hideRecommendedBar();
                notifyDataSetChanged();
            });

            // The three rating buttons share one rule. For a meeting they open the meeting screen
            // with rating started, and for any other item they send the rating directly and hide
            // the bar.
            itemView.findViewById(R.id.rating_button_good).setOnClickListener(view -> {
                if (meeting.isMeeting()) {
                    openMeetingForRating();
                } else {
                    RatingsEndpoint.sendRatingLiked(meeting.getId(), meeting.isMeeting());
                    hideRatingBar();
                }

            });

            itemView.findViewById(R.id.rating_button_no_meeting).setOnClickListener(view -> {
                if (meeting.isMeeting()) {
                    openMeetingForRating();
                } else {
                    RatingsEndpoint.sendRatingMeetingDidntHappen(meeting.getId(), meeting.isMeeting());
                    hideRatingBar();
                }
            });

            itemView.findViewById(R.id.rating_button_bad).setOnClickListener(view -> {
                if (meeting.isMeeting()) {
                    openMeetingForRating();
                } else {
                    RatingsEndpoint.sendRatingDisliked(meeting.getId(), meeting.isMeeting());
                    hideRatingBar();
                }
            });
        }

        protected void bindView(View itemView) {
            header = itemView.findViewById(R.id.meeting_header_tv);
            time = itemView.findViewById(R.id.meeting_time_tv);
            location = itemView.findViewById(R.id.meeting_location_tv);
            dateHeader = itemView.findViewById(R.id.meeting_date_header_text_tv);
            pendingBadge = itemView.findViewById(R.id.pending_badge);
            dateHeaderContainer = itemView.findViewById(R.id.meeting_date_header_ll);
            buttonsContainer = itemView.findViewById(R.id.buttons_container);
            acceptButton = itemView.findViewById(R.id.meeting_accept_button);
            rescheduleButton = itemView.findViewById(R.id.meeting_reschedule_button);
            cancelButton = itemView.findViewById(R.id.meeting_cancel_button);
            colorDivider = itemView.findViewById(R.id.color_divider);
            ratingButtonsContainer = itemView.findViewById(R.id.rating_buttons_container);
            sentStatusIcon = itemView.findViewById(R.id.sent_status_icon);
            arrow = itemView.findViewById(R.id.arrow);
            recommendedBadge = itemView.findViewById(R.id.recommended_badge);
            recommendedAddToscheduleButton = itemView.findViewById(R.id.recommended_add_to_schedule_button);
            recommendedSkipButton = itemView.findViewById(R.id.recommended_skip_button);
            recommendedButtonsContainer = itemView.findViewById(R.id.recommended_buttons_container);
            liveBadge = itemView.findViewById(R.id.live_badge_text);
            waveSessionContainer = itemView.findViewById(R.id.wave_session_disclaimer_container);
            waveSessionLabel = itemView.findViewById(R.id.wave_session_disclaimer_label);
            hybridTagVirtual = itemView.findViewById(R.id.hybrid_tag_virtual);
            hybridTagInPerson = itemView.findViewById(R.id.hybrid_tag_in_person);
        }

        private void setData(ScheduleItem sched) {
            meeting = sched;
            // The sent or seen icon applies only to meetings and reflects whether the current user
            // id is in the item's seen state.
            if (!meeting.isMeeting()) {
                sentStatusIcon.setVisibility(View.GONE);
            } else {
                sentStatusIcon.setVisibility(View.VISIBLE);
                if (meeting.isSeen(App.getCurrentUserIdString())) {
                    sentStatusIcon.setImageResource(R.drawable.meeting_status_seen);
                } else {
                    sentStatusIcon.setImageResource(R.drawable.meeting_status_sent);
                }
            }

            // INVISIBLE keeps the arrow's space so team meeting rows stay aligned with other rows.
            arrow.setVisibility(meeting.isTeamMeeting() ? View.INVISIBLE : View.VISIBLE);

            updateHybridEventTags();
        }

        private void updateHybridEventTags() {
            // Both tags are reset first because holders are recycled. A tag reappears only when
            // the event format is hybrid and the item has a location type.
            hybridTagVirtual.setVisibility(View.GONE);
            hybridTagInPerson.setVisibility(View.GONE);

            if (App.data.getContainer() != null
                    && "hybrid".equalsIgnoreCase(App.data.getContainer().getFormat())
                    && !TextUtils.isEmpty(meeting.getLocationType())) {
                // "virtual" shows the virtual tag, while "public" or "restricted" shows the
                // in-person tag. Any other value shows neither.
                if ("virtual".equalsIgnoreCase(meeting.getLocationType())) {
                    hybridTagVirtual.setVisibility(View.VISIBLE);
                } else if ("public".equalsIgnoreCase(meeting.getLocationType())
                        || "restricted".equalsIgnoreCase(meeting.getLocationType())) {
                    hybridTagInPerson.setVisibility(View.VISIBLE);
                }
            }
        }

        private void setTitle(ScheduleItem meeting) {
            // Builds the prefix followed by up to two other attendees, each with an optional
            // company in gray. A third other attendee adds the "more" label and stops the loop,
            // and the current user is always skipped.
            SpannableStringBuilder sb = new SpannableStringBuilder(App.data.getTranslation().multiuserMeetingMeetingTitlePrefix);

            int index = 0;
            for (Attendee attendee : meeting.getAttendees()) {
                if (!attendee.getThingId().equalsIgnoreCase(App.getCurrentUserIdString())) {
                    // For example, with attendees A (company Co), B and C besides the user, the
                    // result is the prefix, then "A (Co)  & B & " and the more label.
                    if (index > 0) {
                        sb.append(" & ");
                    }
                    int off = sb.length();
                    if (index < 2) {
                        sb.append(attendee.getName());
                        int subLen = attendee.getName().length();
                        sb.setSpan(new ForegroundColorSpan(header.getContext().getResources().getColor(R.color.charcoal_grey)), off, subLen + off, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                        off = sb.length();
                        if (!TextUtils.isEmpty(attendee.getCompanyName())) {
                            // The appended text is the company length plus 4 characters, but the
                            // span covers length plus 3, so the trailing space is left uncoloured.
                            // For "Co", " (Co) " is 6 characters and 5 are gray.
                            sb.append(" (" + attendee.getCompanyName() + ") ");
                            subLen = attendee.getCompanyName().length() + 3;
                            sb.setSpan(new ForegroundColorSpan(header.getContext().getResources().getColor(R.color.theme_gray_text)), off, subLen + off, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                        index++;
                    } else {
                        sb.append(App.data.getTranslation().multiuserMeetingMoreLabel);
                        int subLen = App.data.getTranslation().multiuserMeetingMoreLabel.length();
                        sb.setSpan(new ForegroundColorSpan(header.getContext().getResources().getColor(R.color.charcoal_grey)), off, subLen + off, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        break;
                    }
                }
            }
            header.setText(sb);
        }

        private void setWorkshopTitle(ScheduleItem meeting) {
            // Uses the company of the last non-current attendee in list order. With no such
            // company, only the plain title is shown.
            SpannableStringBuilder sb = new SpannableStringBuilder(meeting.getTitle());

            // Company of the last attendee other than the current user
            String company = "";
            for (Attendee attendee : meeting.getAttendees()) {
                if (!attendee.getThingId().equalsIgnoreCase(App.getCurrentUserIdString())) {
                    company = attendee.getCompanyName();
                }
            }
            if (TextUtils.isEmpty(company)) {
                header.setText(meeting.getTitle());
            } else {
                int span = sb.length();

                sb.append(" (" + company + ")");
                // The title is bold and the suffix is regular and gray. For the title "Intro" and
                // company "Co", the text is "Intro (Co)", with characters 0 to 5 in bold and 5 to
                // 10 in gray.
                sb.setSpan(new CustomTypefaceSpan("", App.latoBold), 0, span, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                int subLen = company.length() + 3;

                sb.setSpan(new CustomTypefaceSpan("", App.latoRegular), span, subLen + span, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                sb.setSpan(new ForegroundColorSpan(header.getContext().getResources().getColor(R.color.theme_gray_text)), span, subLen + span, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                header.setText(sb);
            }
        }

        private void hideRatingBar() {
            ratingButtonsContainer.setVisibility(View.GONE);
        }

        private void hideRecommendedBar() {
            recommendedButtonsContainer.setVisibility(View.GONE);
            recommendedBadge.setVisibility(View.GONE);
        }

        /**
         * Opens the meeting screen with ARGS_OPEN_RATING_IMMEDIATELY set, passing the meeting id,
         * the other party's id and the item itself.
         */
        private void openMeetingForRating() {
            meeting.getOtherPartyId();
            MeetingFragment meetingFragment = new MeetingFragment();
            Bundle args = new Bundle();
            args.putString("ARGS_MEETING_ID", meeting.getId());
            args.putString("ARGS_MEETING_URL", "");
            args.putString("ARGS_MEETING_THING_ID", meeting.getOtherPartyId());
            args.putBoolean("ARGS_OPEN_RATING_IMMEDIATELY", true);
            args.putParcelable("ARGS_SCHEDULE_ITEM", meeting);
            MainFragmentActivity.getInstance().addFragment(meetingFragment, args, MeetingFragment.class.getName(), "Right", "Right");
        }
    }

    /**
     * Holder for the sticky section header, whose text is set in onBindHeaderViewHolder.
     */
    public static class ViewHeaderHolder extends RecyclerView.ViewHolder {
        TextView header;

        public ViewHeaderHolder(View itemView) {
            super(itemView);
            bindView(itemView);
            FontContainer.setFont(App.latoBold, header);
        }

        protected void bindView(View itemView) {
            header = itemView.findViewById(R.id.item_header_text_tv);
        }
    }

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemPressed(int position);
    }

    /**
     * Receives accept, cancel and reschedule taps; these buttons are only wired up for pending
     * items.
     */
    public interface MeetingActionsListener {
        void onAcceptedClick(ScheduleItem meeting);

        void onCancelClick(ScheduleItem meeting);

        void onRescheduleClick(ScheduleItem meeting);
    }
}
