/*
 * Shows one meeting's details and lets the user accept, cancel or reschedule it, or join its
 * virtual room. When a Meeting arrives in the arguments, getData fetches the other party and then
 * getSupplierInfo finds the workshop supplier. With only ids, getMeeting fetches the meeting first
 * and then calls getData. Each response calls refreshUi, which renders from the fields meeting,
 * user and meetingSupplier; with no network, refreshUiOffline renders from scheduleItem instead.
 * The virtual room button depends on meetingUrl, which event bus subscribers fill in. A local
 * broadcast, also sent by this screen after accept or cancel, triggers reloadMeeting to refetch
 * the meeting.
 */
package com.zenredor.menu.meetings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.intros.api.RestCallback;
import at.intros.api.commons.NetworkUtils;
import at.intros.api.exception.NoInternetException;
import at.intros.api.models.Attendee;
import at.intros.api.models.Meeting;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.Relationship;
import at.intros.api.models.ScheduleItem;
import at.intros.api.models.User;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.ConnectivityEvent;
import com.zenredor.eventbus.MeetingChangedOrCreatedEvent;
import com.zenredor.eventbus.RatingSavedEvent;
import com.zenredor.eventbus.VirtualMeetingInfoLoadedEvent;
import com.zenredor.eventbus.onboarding.ContactSharingSettingsReceivedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.menu.MenuFragment;
import com.zenredor.networking.MeetingEndpoint;
import com.zenredor.networking.OnboardingMetadataEndpoint;
import com.zenredor.refactored.utils.Utils;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.Properties;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;
import com.zenredor.v2.IDataChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MeetingFragment extends BaseFragmentNew {

    public static final String TAG = "MeetingFragment";

    /**
     * Bundle keys that retrieveData reads from both the arguments and the saved state.
     * ARGS_MEETING and ARGS_SCHEDULE_ITEM hold Parcelables, the id and URL keys hold strings, and
     * ARGS_OPEN_RATING_IMMEDIATELY holds a boolean.
     */
    public static final String ARGS_MEETING = "ARGS_MEETING";
    public static final String ARGS_MEETING_ID = "ARGS_MEETING_ID";
    public static final String ARGS_MEETING_URL = "ARGS_MEETING_URL";
    public static final String ARGS_MEETING_THING_ID= "ARGS_MEETING_THING_ID";
    public static final String ARGS_SCHEDULE_ITEM = "ARGS_SCHEDULE_ITEM";
    public static final String ARGS_OPEN_RATING_IMMEDIATELY = "ARGS_OPEN_RATING_IMMEDIATELY";

    /**
     * The meeting being shown. It stays null until loaded when only ids were passed. getMeeting
     * and reloadMeeting replace it, and the accept and rating handlers change it in place, so
     * every render reads the latest state.
     */
    private Meeting meeting;
    /**
     * String form of the numeric meeting id. getMeeting parses it with Integer.parseInt, and
     * onVirtualMeetingDataLoaded matches it against the id carried by each event.
     */
    private String meetingId;
    /**
     * Parsed as a long and used as the lookup key for getMeetingWithUser. getMeeting needs both
     * this and meetingId before it sends any request.
     */
    private String meetingThingId;
    /**
     * Used only by the offline render path and its status text, when no network is available at
     * load time.
     */
    private ScheduleItem scheduleItem;
    /**
     * The other party of the meeting, fetched in getData; workshops show its name and headline as
     * their title. reloadMeeting does nothing while this is null.
     */
    private User user;

    private TextView toolbarTitle;
    private View commentContainer;
    private TextView commentText;
    private TextView dateText;
    private TextView timeText;
    private TextView locationText;
    private TextView statusText;
    private TextView workshopTitle;
    private TextView workshopSubtitle;
    private TextView remoteTimezoneDate;
    private TextView localDateTimezone;
    private TextView participantsTitle;
    private TextView organizerTitle;
    private View organizerTitleSeparator;
    private Button acceptButton;
    private Button rescheduleButton;
    private Button cancelButton;
    private View buttonsContainer;
    private ImageView sendStatusIcon;
    private TextView sendStatusText;
    private ImageView statusIcon;
    private ImageView messageIcon;
    private ImageView dateIcon;
    private ImageView locationIcon;
    private ImageView locationIconArrow;
    private ViewGroup bottomButtonsContainer;
    private ViewGroup workshopInfoContainer;
    private View virtualMeetingNotAvailableContainer;
    private TextView virtualMeetingNotAvailableTopText;
    private TextView virtualMeetingNotAvailableBottomText;
    private View virtualMeetingContainer;
    private TextView virtualMeetingText;
    private ProgressBar virtualMeetingProgress;

    // Multi-user meeting stuff
    private RecyclerView participantsRecyclerView;
    /**
     * Lists the attendees that refreshUi selects. refreshUi passes it a new list and then calls
     * notifyDataSetChanged itself.
     */
    private ParticipantsAdapter adapter;
    private TextView participantName;
    private TextView participantInfo;
    private ImageView participantImage;
    private ViewGroup organizerContainer;
    private ViewGroup participantsTitleContainer;
    /**
     * The attendee whose thing id matches the first relation target of the organizer's first
     * relationship, found by getSupplierInfo. The workshop participant section and
     * isCurrentUserOrganizer both wait for it.
     */
    private Attendee meetingSupplier;

    /**
     * Passed on unchanged to the CreateMeetingFragment that opens for rescheduling.
     */
    private IDataChangeListener dataChangeListener;
    private RatingButtonsContainer ratingButtonsContainer;
    /**
     * Set from the arguments. Together with the next flag, it makes openRatingDialogIfNeeded open
     * the feedback dialog at most once per fragment instance.
     */
    private boolean shouldOpenRatingImmediately = false;
    private boolean isRatingAlreadyOpenedAfterStart = false;
    /**
     * Link for the virtual room, taken from the arguments or from VirtualMeetingInfoLoadedEvent.
     * When it is empty, a click requests it again. onContainerConfigReceived may set it to the
     * provider marker, which turns the button into a notice.
     */
    private String meetingUrl;

    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it only receives
     * broadcasts while the view exists.
     */
    private BroadcastReceiver localBroadcastRefreshMeetings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            retrieveData(getArguments());
        }
        // Saved state is read after the arguments, so a restored value overrides the passed one.
        // Keys missing from the saved state keep their argument values, except the rating flag,
        // which retrieveData always rewrites.
        if (savedInstanceState != null) {
            retrieveData(savedInstanceState);
        }
    }

    @Override
    protected void bindView(View view) {
        toolbarTitle = view.findViewById(R.id.toolbar_title);
        commentContainer = view.findViewById(R.id.comment_container);
        commentText = view.findViewById(R.id.comment);
        dateText = view.findViewById(R.id.date);
        timeText = view.findViewById(R.id.time);
        locationText = view.findViewById(R.id.location);
        statusText = view.findViewById(R.id.status);
        participantsTitle = view.findViewById(R.id.participants_title);
        organizerTitle = view.findViewById(R.id.organizer_title);
        acceptButton = view.findViewById(R.id.meeting_accept_button);
        rescheduleButton = view.findViewById(R.id.meeting_reschedule_button);
        cancelButton = view.findViewById(R.id.meeting_cancel_button);
        participantName = view.findViewById(R.id.participant_name);
        participantInfo = view.findViewById(R.id.participant_info);
        participantImage = view.findViewById(R.id.participant_image);
        buttonsContainer = view.findViewById(R.id.buttons_container);
        sendStatusIcon = view.findViewById(R.id.send_status_icon);
        sendStatusText = view.findViewById(R.id.send_status_text);
        statusIcon = view.findViewById(R.id.status_icon);
        messageIcon = view.findViewById(R.id.comment_icon);
        dateIcon = view.findViewById(R.id.date_icon);
        locationIcon = view.findViewById(R.id.location_icon);
        locationIconArrow = view.findViewById(R.id.location_icon_arrow);
        bottomButtonsContainer = view.findViewById(R.id.bottom_buttons_container);
        workshopInfoContainer = view.findViewById(R.id.workshop_info_container);
        workshopTitle = view.findViewById(R.id.workshop_title);
        workshopSubtitle = view.findViewById(R.id.workshop_subtitle);
        participantsRecyclerView = view.findViewById(R.id.participants_list);
        participantsTitleContainer = view.findViewById(R.id.participants_title_container);
        organizerContainer = view.findViewById(R.id.participant_container);
        organizerTitleSeparator = view.findViewById(R.id.organizer_title_separator);
        virtualMeetingNotAvailableContainer = view.findViewById(R.id.virtual_meeting_not_available_container);
        virtualMeetingNotAvailableTopText = view.findViewById(R.id.virtual_meeting_not_available_top_text);
        virtualMeetingNotAvailableBottomText = view.findViewById(R.id.virtual_meeting_not_available_bottom_text);
        virtualMeetingContainer = view.findViewById(R.id.virtual_meeting_container);
        virtualMeetingText = view.findViewById(R.id.virtual_meeting_text);
        virtualMeetingProgress = view.findViewById(R.id.virtual_meeting_progress);
        localDateTimezone = view.findViewById(R.id.local_date_timezone);
        remoteTimezoneDate = view.findViewById(R.id.remote_timezone_date);


        virtualMeetingContainer.setOnClickListener(v -> onVirtualMeetingStartClick());
        acceptButton.setOnClickListener(this::onAcceptClick);
        rescheduleButton.setOnClickListener(this::onRescheduleClick);
        cancelButton.setOnClickListener(this::onCancelClick);

        // The back arrow goes through the activity's onBackPressed, the same path the cancel
        // handlers use to close the screen.
        view.findViewById(R.id.back_button).setOnClickListener(this::onBackClicked);
        view.findViewById(R.id.location_container).setOnClickListener(v -> onLocationClick());
        organizerContainer.setOnClickListener(this::onParticipantClick);
    }

    @Override
    public void initResources(View view) {
        FontContainer.setFont(App.latoBold,
                participantsTitle,
                toolbarTitle,
                statusText,
                workshopTitle,
                organizerTitle,
                virtualMeetingNotAvailableTopText,
                virtualMeetingText);
        FontContainer.setFont(App.latoRegular,
                commentText,
                dateText,
                locationText,
                participantName,
                participantInfo,
                workshopSubtitle,
                virtualMeetingNotAvailableBottomText,
                localDateTimezone,
                remoteTimezoneDate);
        // remoteTimezoneDate is also in the regular set above, but this later call leaves it
        // italic.
        FontContainer.setFont(App.latoitalic, remoteTimezoneDate);

        acceptButton.setText(App.data.getTranslation().meetingsAcceptButton);
        cancelButton.setText(App.data.getTranslation().utilCancel);
        rescheduleButton.setText(App.data.getTranslation().meetingsRescheduleButton);
        participantsTitle.setText(App.data.getTranslation().meetingParticipantsTitle);
        organizerTitle.setText(App.data.getTranslation().workshopsOrganizerLabel);
        virtualMeetingNotAvailableTopText.setText(App.data.getTranslation().meetingsVirtualRoomButtonInactive);
        virtualMeetingText.setText(App.data.getTranslation().meetingsVirtualRoomButton);
        // The container gives the early-start allowance in seconds, and integer division turns it
        // into whole minutes: 900 becomes 15 and 90 becomes 1. Without a container, the
        // placeholder shows 0.
        int earlyStartTimeInMinutes = App.data.getContainer() != null ? App.data.getContainer().getAllowVirtualMeetingStartBefore() / 60 : 0;
        virtualMeetingNotAvailableBottomText.setText(App.data.getTranslation().meetingsVirtualRoomClosedDescription.replace("[start_before_time]", String.valueOf(earlyStartTimeInMinutes)));

        // refreshUi and refreshUiOffline both call setMeeting on this, so it is created here
        // before the data calls below can render.
        ratingButtonsContainer = new RatingButtonsContainer(view);

        UIUtils.setImageGlobalTint(dateIcon);
        UIUtils.setImageGlobalTint(locationIcon);
        UIUtils.setImageGlobalTint(messageIcon);
        UIUtils.setImageGlobalTint(statusIcon);
        UIUtils.setBackgroundDrawableGlobalTint(virtualMeetingNotAvailableContainer);
        UIUtils.setBackgroundDrawableGlobalTint(virtualMeetingContainer);
        UIUtils.setProgressBackgroundGlobalTintAPI21(virtualMeetingProgress, 0xFFFFFFFF);

        // A passed-in Meeting only needs its related users, while an id needs the meeting fetched
        // first; getMeeting calls getData once the meeting arrives. Both paths render offline
        // instead when there is no network.
        if (meeting != null) {
            getData();
        } else {
            getMeeting();
        }

        // Nested scrolling is turned off so the list moves with the surrounding page instead of
        // scrolling on its own.
        participantsRecyclerView.setNestedScrollingEnabled(false);
        participantsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new ParticipantsAdapter();
        participantsRecyclerView.setAdapter(adapter);
    }

    /**
     * Chooses between the joinable room button and the closed-room notice, or hides both. The
     * checks run in order: container loaded, meeting eligible and not ended, provider marker, then
     * the time window.
     */
    private void updateVirtualMeetingRoomButton() {
        // nothing to show until the container is loaded
        if (App.data.getContainer() == null) {
            return;
        }
        int earlyStartTimeInMinutes = App.data.getContainer() != null ? App.data.getContainer().getAllowVirtualMeetingStartBefore() / 60 : 0;
        // The texts are reset on every call because the provider branch below replaces them.
        // Without the reset, a later call would keep the live-stream wording after meetingUrl
        // changes.
        virtualMeetingNotAvailableTopText.setText(App.data.getTranslation().meetingsVirtualRoomButtonInactive);
        virtualMeetingNotAvailableBottomText.setText(App.data.getTranslation().meetingsVirtualRoomClosedDescription.replace("[start_before_time]", String.valueOf(earlyStartTimeInMinutes)));
        // shouldShowVirtualMeetings returns false for a null meeting, so hasEnded is only reached
        // when meeting is set.
        if (!shouldShowVirtualMeetings() || meeting.hasEnded()) {
            virtualMeetingContainer.setVisibility(View.GONE);
            virtualMeetingNotAvailableContainer.setVisibility(View.GONE);
            return;
        }
        // A link containing this marker, whether received from the server or set by
        // onContainerConfigReceived, shows the notice container with live-stream texts and no join
        // button.
        if (meetingUrl != null && meetingUrl.contains("vonage")) {
            virtualMeetingContainer.setVisibility(View.GONE);
            virtualMeetingNotAvailableContainer.setVisibility(View.VISIBLE);
            virtualMeetingNotAvailableTopText.setText(App.data.getTranslation().watchLiveStreamVonageTitle);
            virtualMeetingNotAvailableBottomText.setText(App.data.getTranslation().watchLiveStreamVonageSubtext);
            return;
        }

        // check if current time is after meetings start time - minutes before
        long meetingStartTime = meeting.getDateStartMillis();
        // The allowance is in seconds, so it is multiplied by 1000 to compare in milliseconds.
        // Example: for a start at 10:00 with a 900-second allowance, the notice shows until 09:45,
        // and after that the join button shows.
        if (System.currentTimeMillis() < meetingStartTime - (App.data.getContainer().getAllowVirtualMeetingStartBefore() * 1000)) {
            virtualMeetingContainer.setVisibility(View.GONE);
            virtualMeetingNotAvailableContainer.setVisibility(View.VISIBLE);
        } else {
            virtualMeetingContainer.setVisibility(View.VISIBLE);
            virtualMeetingNotAvailableContainer.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the container exists and allows virtual meetings, and the meeting is a
     * regular or multi-user meeting whose status equals "accepted" ignoring case. Pending,
     * declined and workshop meetings never show the room.
     */
    private boolean shouldShowVirtualMeetings() {
        return App.data.getContainer() != null &&
                App.data.getContainer().isAllowedVirtualMeeting() &&
                meeting != null && (meeting.isRegularMeeting() || meeting.isMultiUserMeeting()) && meeting.getStatus() != null && meeting.getStatus().equalsIgnoreCase("accepted");
    }

    @Override
    public void setFragment() {

    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_meeting;
    }

    @Override
    public void onDestroyView() {
        // The receiver is unregistered before the view goes away, so a later broadcast cannot call
        // reloadMeeting on an unbound view.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(localBroadcastRefreshMeetings);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A new receiver is created each time the view is created, so onDestroyView unregisters
        // the instance registered here.
        localBroadcastRefreshMeetings = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadMeeting();
            }
        };
        // Any screen sending this broadcast while this one is shown, including this one after
        // accept or decline, causes the current meeting to be refetched. reloadMeeting does nothing
        // until both meeting and user are loaded.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((localBroadcastRefreshMeetings), new IntentFilter("LOCALBROADCAST_REFRESH_MEETINGS"));

        // The room link is requested every time the view is created, even when the arguments
        // already carried one. The progress stays visible until onVirtualMeetingDataLoaded,
        // onContainerConfigReceived or onApiError hides it.
        showVirtualMeetingLoadingProgress();
        MeetingEndpoint.getVirtualMeetingInfo(meetingId);
    }

    @Override
    protected void retrieveData(Bundle data) {
        if (data.containsKey(ARGS_MEETING)) {
            meeting = data.getParcelable(ARGS_MEETING);
        }
        if (data.containsKey(ARGS_MEETING_ID)) {
            meetingId = data.getString(ARGS_MEETING_ID);
        }
        if (data.containsKey(ARGS_MEETING_URL)) {
            meetingUrl = data.getString(ARGS_MEETING_URL);
        }
        if (data.containsKey(ARGS_MEETING_THING_ID)) {
            meetingThingId = data.getString(ARGS_MEETING_THING_ID);
        }
        if (data.containsKey(ARGS_SCHEDULE_ITEM)) {
            scheduleItem = data.getParcelable(ARGS_SCHEDULE_ITEM);
        }
        // Read without a containsKey check, so a bundle that lacks the flag resets it to false.
        shouldOpenRatingImmediately = data.getBoolean(ARGS_OPEN_RATING_IMMEDIATELY, false);
    }

    /**
     * Renders the online view. It is called from onResume and after every load and action, so it
     * must cope with user and meetingSupplier still being null.
     */
    private void refreshUi() {

        Log.e(TAG, "MEETING refreshUI()");

        // When onResume runs before getMeeting has returned, only the action buttons are hidden
        // and nothing else is rendered.
        if (meeting == null) {
            Log.e(TAG, "Meeting is NULL!");
            buttonsContainer.setVisibility(View.GONE);
            return;
        }

        buttonsContainer.setVisibility(View.VISIBLE);

        // For workshops, the fetched user fills the title area, and the area stays hidden until
        // getData has returned.
        if (meeting.isWorkshop() && user != null) {
            workshopInfoContainer.setVisibility(View.VISIBLE);
            workshopTitle.setText(user.getName());
            workshopSubtitle.setText(user.getHeadline());
        } else {
            workshopInfoContainer.setVisibility(View.GONE);
        }

        updateVirtualMeetingRoomButton();

        // Accept starts hidden. The block below shows it only for a pending meeting that the
        // current user did not organize, that has not ended and that does not need rescheduling.
        acceptButton.setVisibility(View.GONE);
        cancelButton.setVisibility(meeting.hasEnded() ? View.GONE : View.VISIBLE);

        ratingButtonsContainer.setMeeting(meeting);

        toolbarTitle.setText(App.data.getTranslation().meetingScheduleHeadline);

        if (meeting.getStatus().equalsIgnoreCase("pending")) {
            if (App.getCurrentUserId() != meeting.getOrganizerId()) {
                final boolean canAccept = !meeting.hasEnded() && !meeting.getNeedReschedule();
                acceptButton.setVisibility(canAccept ? View.VISIBLE : View.GONE);
            }
        }

        // Regular meetings can always be rescheduled, but multi-user meetings only by their
        // requestor. In both cases the button also needs the current user's getCanMeet to be
        // non-zero.
        final boolean canReschedule = !meeting.isMultiUserMeeting() || (meeting.getRequestorId() == App.getCurrentUserId());
        rescheduleButton.setVisibility(canReschedule && App.data.getUser().getCanMeet() != 0 ? View.VISIBLE : View.GONE);

        // Chooses the seen or sent icon by whether the current user id is marked as seen on the
        // meeting. The tint is applied again after each change of image.
        if (meeting.isSeen(App.getCurrentUserIdString())) {
            sendStatusIcon.setImageResource(R.drawable.meeting_seen);
            sendStatusText.setText(App.data.getTranslation().meetingSentStatusSeen);
        } else {
            sendStatusIcon.setImageResource(R.drawable.meeting_sent);
            sendStatusText.setText(App.data.getTranslation().meetingSentStatusSent);
        }
        UIUtils.setImageGlobalTint(sendStatusIcon);

        //message
        if (TextUtils.isEmpty(meeting.getMessage())) {
            commentContainer.setVisibility(View.GONE);
        } else {
            commentContainer.setVisibility(View.VISIBLE);
        }
        UIUtils.setImageGlobalTint(locationIconArrow);
        // Decides whether the location row shows its arrow; onLocationClick handles the tap.
        setupExternalLocation(meeting);

        // time
        setMeetingTime();
        commentText.setText(meeting.getMessage());
        locationText.setText(meeting.getLocation());

        // participants
        if (meeting != null) {
            // For a workshop, the organizer card shows the supplier, and the list holds every
            // attendee except the supplier and the organizer. The list is filled only when the
            // current user is the supplier; otherwise its header is hidden. Nothing in this branch
            // runs until getSupplierInfo has set meetingSupplier.
            if (meeting.isWorkshop()) {
                if (meetingSupplier != null) {
                    List<Attendee> attendees = new ArrayList<>();
                    for (Attendee attendee : meeting.getAttendees()) {
                        if (!attendee.getThingId().equals(meetingSupplier.getThingId()) &&
                                !attendee.getThingId().equals(String.valueOf(meeting.getOrganizerId()))) {
                            attendees.add(attendee);
                        }
                    }
                    participantName.setText(meetingSupplier.getName());
                    participantInfo.setText(meetingSupplier.getHeadline());
                    if (!TextUtils.isEmpty(meetingSupplier.getPictureUrl())) {
                        GlideUtils.loadImage(participantImage, meetingSupplier.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
                    } else {
                        GlideUtils.loadImage(participantImage, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
                    }
                    if (isCurrentUserOrganizer()) {
                        adapter.setData(attendees);
                        adapter.notifyDataSetChanged();
                    } else {
                        participantsTitleContainer.setVisibility(View.GONE);
                    }
                }
            } else {
                // For a non-workshop meeting, the organizer header and card are hidden. The first
                // attendee fills the participant fields, and the list holds every attendee except
                // the current user. Example: attendees A, me, B gives the fields A and the list A,
                // B. The attendee list must not be empty because of get(0).
                organizerContainer.setVisibility(View.GONE);
                organizerTitle.setVisibility(View.GONE);
                organizerTitleSeparator.setVisibility(View.GONE);
                Attendee mainAttendee = meeting.getAttendees().get(0);
                List<Attendee> attendees = new ArrayList<>();
                for (Attendee attendee : meeting.getAttendees()) {
                    if (attendee.getThingId().equals(String.valueOf(App.getCurrentUserId()))) {
                        continue;
                    }
                    attendees.add(attendee);
                }
                participantName.setText(mainAttendee.getName());
                if (!TextUtils.isEmpty(mainAttendee.getPictureUrl())) {
                    GlideUtils.loadImage(participantImage, mainAttendee.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
                } else {
                    GlideUtils.loadImage(participantImage, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
                }
                participantInfo.setText(mainAttendee.getHeadline());
                adapter.setData(attendees);
                adapter.notifyDataSetChanged();
            }
        }

        //status
        setStatusText();

        // A locked meeting hides the whole bottom button row, whatever the visibility of the
        // individual buttons set above.
        if (meeting.isLocked()) {
            bottomButtonsContainer.setVisibility(View.GONE);
        } else {
            bottomButtonsContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Divides milliseconds by 1000 because the formatter takes seconds. It formats the start and
     * end both in the meeting's timezone and in the device's default timezone, then picks which
     * set to show.
     */
    private void setMeetingTime() {
        String localTimezone = TimeZone.getDefault().getID();
        String meetingHourStart = NewDateUtils.getInstance().formatTime(meeting.getDateStartMillis() / 1000, meeting.getTimezone());
        String meetingHourEnd = NewDateUtils.getInstance().formatTime(meeting.getDateEndMillis() / 1000, meeting.getTimezone());
        String meetingDate = NewDateUtils.getInstance().formatMeetingDetailsDate(meeting.getDateStartMillis() / 1000, meeting.getTimezone());
        String localMeetingHourStart = NewDateUtils.getInstance().formatTime(meeting.getDateStartMillis() / 1000, localTimezone);
        String localMeetingHourEnd = NewDateUtils.getInstance().formatTime(meeting.getDateEndMillis() / 1000, localTimezone);
        String localMeetingDate = NewDateUtils.getInstance().formatMeetingDetailsDate(meeting.getDateStartMillis() / 1000, localTimezone);

        // Only when the app is set to show local time and the meeting's zone differs from the
        // device zone do the main lines show device-local values, with the device zone id. A
        // second line then shows the times in the meeting's zone plus the event-timezone suffix.
        // Otherwise only the meeting-zone values are shown.
        if (App.shouldShowMeetingTimeInLocalTimezone() && !App.isSameTimezoneAsLocal(meeting.getTimezone())) {
            dateText.setText(localMeetingDate);
            timeText.setText(String.format("%s - %s", localMeetingHourStart, localMeetingHourEnd));

            remoteTimezoneDate.setVisibility(View.VISIBLE);
            localDateTimezone.setVisibility(View.VISIBLE);
            localDateTimezone.setText(localTimezone);
            remoteTimezoneDate.setText(String.format("%s - %s %s", meetingHourStart, meetingHourEnd, App.data.getTranslation().inEventTimezoneSuffix));
        } else {
            dateText.setText(meetingDate);
            timeText.setText(String.format("%s - %s", meetingHourStart, meetingHourEnd));

            remoteTimezoneDate.setVisibility(View.GONE);
            localDateTimezone.setVisibility(View.GONE);
        }
    }

    /**
     * When no link is known yet, a click shows progress and requests it again. When a link exists,
     * it opens as an in-app web page, and any exception while opening shows the translated
     * open-error message.
     */
    private void onVirtualMeetingStartClick() {
        if (TextUtils.isEmpty(meetingUrl)) {
            showVirtualMeetingLoadingProgress();
            MeetingEndpoint.getVirtualMeetingInfo(meetingId);
        } else {
            try {
                MainFragmentActivity.openWebPage(meetingUrl, "Virtual Meeting", "TAG", false);
            } catch (Exception e) {
                showAndLogError(App.data.getTranslation().meetingsVirtualRoomOpenError);
            }
        }
    }

    private void showVirtualMeetingLoadingProgress() {
        virtualMeetingText.setVisibility(View.GONE);
        virtualMeetingProgress.setVisibility(View.VISIBLE);
    }

    private void hideVirtualMeetingLoadingProgress() {
        virtualMeetingText.setVisibility(View.VISIBLE);
        virtualMeetingProgress.setVisibility(View.GONE);
    }

    /**
     * Only an event for this meeting sets the link. An empty link leads to a container config
     * request, which decides whether the provider marker applies, and the progress stays visible
     * until that reply arrives. An event for another meeting only hides the progress.
     */
    @Subscribe
    public void onVirtualMeetingDataLoaded(VirtualMeetingInfoLoadedEvent event) {
        if (TextUtils.equals(event.getMeetingId(), meetingId)) {
            meetingUrl = event.getVirtualMeetingUrl();
            if (TextUtils.isEmpty(meetingUrl)) {
                OnboardingMetadataEndpoint.getContainerConfig();
            } else {
                hideVirtualMeetingLoadingProgress();
                updateVirtualMeetingRoomButton();
            }
        } else {
            hideVirtualMeetingLoadingProgress();
        }
    }

    /**
     * Hides the progress on every config event. The marker is set only when the provider name
     * contains it; otherwise meetingUrl stays empty, so the next click requests the link again.
     */
    @Subscribe
    public void onContainerConfigReceived(ContactSharingSettingsReceivedEvent event) {
        hideVirtualMeetingLoadingProgress();
        String virtualMeetingRoomProvider = event.getContactSharingInfo().getData().getContactSharingContainer().getContactSharingOptions().getVirtualMeetingRoomProvider();
        if (virtualMeetingRoomProvider.contains("vonage")) {
            meetingUrl = "vonage";
            updateVirtualMeetingRoomButton();
        }
    }

    /**
     * Any failed API call posted on the bus hides the room progress, whichever request it was.
     */
    @Subscribe
    public void onApiError(ApiCallFailedEvent event) {
        hideVirtualMeetingLoadingProgress();
        event.getTag().equals("TAG_GET_VIRTUAL_MEETING_INFO");
    }

    /**
     * Renders from scheduleItem when there was no network at load time, and does nothing if
     * scheduleItem is null. The action buttons and comment are hidden, and the date and times use
     * the item's own timezone.
     */
    private void refreshUiOffline() {

        Log.e(TAG, "MEETING refreshUI()");

        if (scheduleItem == null) {
            Log.e(TAG, "scheduleItem is NULL!");
            return;
        }

        buttonsContainer.setVisibility(View.GONE);
        acceptButton.setVisibility(View.GONE);
        // meeting may still be null on this path, which is why it is checked before hasEnded.
        cancelButton.setVisibility(meeting != null && meeting.hasEnded() ? View.GONE : View.VISIBLE);

        ratingButtonsContainer.setMeeting(meeting);

        toolbarTitle.setText(App.data.getTranslation().meetingScheduleHeadline);

        if (scheduleItem.isSeen(App.getCurrentUserIdString())) {
            sendStatusIcon.setImageResource(R.drawable.meeting_seen);
            sendStatusText.setText(App.data.getTranslation().meetingSentStatusSeen);
        } else {
            sendStatusIcon.setImageResource(R.drawable.meeting_sent);
            sendStatusText.setText(App.data.getTranslation().meetingSentStatusSent);
        }
        UIUtils.setImageGlobalTint(sendStatusIcon);

        //message
        commentContainer.setVisibility(View.GONE);

        // time
        String hourStart = NewDateUtils.getInstance().formatTime(scheduleItem.getDateStartSec(), scheduleItem.getTimezone());
        String hourEnd = NewDateUtils.getInstance().formatTime(scheduleItem.getDateEndSec(), scheduleItem.getTimezone());
        String date = NewDateUtils.getInstance().formatMeetingDetailsDate(scheduleItem.getDateStartSec(), scheduleItem.getTimezone());
        // dateText shows the date on its first line and "start - end" on the second. The timeText
        // view is left untouched here.
        dateText.setText(String.format("%s\n%s - %s", date, hourStart, hourEnd));

        locationText.setText(scheduleItem.getLocation());

        // Picks the first attendee whose thing id differs from the current user id, ignoring case.
        // If every attendee is the current user, the participant card keeps its previous content.
        Attendee mainAttendee = null;
        for (Attendee attendee : scheduleItem.getAttendees()) {
            if (!attendee.getThingId().equalsIgnoreCase(App.getCurrentUserIdString())) {
                mainAttendee = attendee;
                break;
            }
        }

        if (mainAttendee != null) {
            participantName.setText(mainAttendee.getName());
            if (!TextUtils.isEmpty(mainAttendee.getPictureUrl())) {
                GlideUtils.loadImage(participantImage, mainAttendee.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
            } else {
                GlideUtils.loadImage(participantImage, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }
            // The headline comes from the fetched user, which may still be null on this path, so
            // it is set only when present.
            if (user != null) {
                participantInfo.setText(user.getHeadline());
            }
        }

        //status
        setStatusTextOffline();
    }

    /**
     * Maps the item's status to a label: "pending" shows awaiting-response for the requestor and
     * the pending text for others. Any unknown status falls back to the awaiting-response text.
     */
    private void setStatusTextOffline() {
        boolean isRequestor = scheduleItem.isRequestor();
        if (scheduleItem.getStatus().equalsIgnoreCase("accepted")) {
            statusText.setText(App.data.getTranslation().meetingsScheduled);
        } else if (scheduleItem.getStatus().equalsIgnoreCase("pending")) {
            statusText.setText(isRequestor ? App.data.getTranslation().awaitingResponseText : App.data.getTranslation().meetingsPending);
        } else if (scheduleItem.getStatus().equalsIgnoreCase("declined")) {
            statusText.setText(App.data.getTranslation().meetingsDeclined);
        } else {
            statusText.setText(App.data.getTranslation().awaitingResponseText);
        }
    }

    /**
     * An ended meeting shows the expired text whatever its status; only meetings that are still
     * running are checked for scheduled, pending or declined.
     */
    private void setStatusText() {
        if (meeting.hasEnded()) {
            Log.d(TAG, String.format("Meeting (ID=%s) expired.", meeting.getMeetingId()));
            statusText.setText(App.data.getTranslation().meetingsExpired);
            return;
        }
        // The requestor of a pending meeting sees awaiting-response, while the other side sees the
        // pending text.
        boolean isRequestor = meeting.getRequestorId() == App.getCurrentUserId();
        if (meeting.isScheduled()) {
            statusText.setText(App.data.getTranslation().meetingsScheduled);
        } else if (meeting.isPending()) {
            statusText.setText(isRequestor ? App.data.getTranslation().awaitingResponseText : App.data.getTranslation().meetingsPending);
        } else if (meeting.isDeclined()) {
            statusText.setText(App.data.getTranslation().meetingsDeclined);
        } else {
            statusText.setText(App.data.getTranslation().awaitingResponseText);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Renders whatever is loaded each time the screen resumes. Before the meeting has loaded,
        // this only hides the action buttons.
        refreshUi();
    }

    /**
     * Without a network, this falls back to offline rendering. Otherwise it fetches the other
     * party: the recipient when the logged user is the requestor, and the requestor in all other
     * cases. Nothing is fetched without a meeting and a logged user. Failures are ignored and
     * leave the current view as it is.
     */
    private void getData() {

        Log.e(TAG, "MEETING getData()");

        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            refreshUiOffline();
            return;
        }

        int userId;
        if (meeting != null && App.getInstance().getLoggedUser() != null) {
            // Objects.equals compares the logged user id with the requestor id by value, even if
            // one side is boxed. Example: logged id 5, requestor 5 and recipient 9 give userId 9.
            if (Objects.equals(App.getInstance().getLoggedUser().getId(), meeting.getRequestorId())) {
                userId = meeting.getRecipientId();
            } else {
                userId = meeting.getRequestorId();
            }
            RetrofitApiWrapper.getInstance().getUser(App.getCurrentContainerId(), userId, new RestCallback<User>() {
                @Override
                public void onNetworkError(Throwable t) {

                }

                @Override
                public void onSuccess(User user) {
                    // The user is stored before the supplier fetch starts. That fetch renders
                    // again when it returns, so the screen updates twice: once with the user and
                    // once with the supplier.
                    MeetingFragment.this.user = user;
                    getSupplierInfo();
                    refreshUi();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Finds the workshop supplier by fetching the organizer's user record and taking the toThingId
     * of the first relation of its first relationship. It then picks the attendee whose thing id
     * equals that number as a string. Without a container it does nothing.
     */
    private void getSupplierInfo() {
        if (App.data.getContainer() == null) {
            return;
        }
        RetrofitApiWrapper.getInstance().getUser(App.data.getContainer().getId(), meeting.getOrganizerId(), new RestCallback<User>() {
            @Override
            public void onSuccess(User user) {
                // Stays -1 when the organizer has no relationship or relation, so the search below
                // compares against "-1" and normally leaves meetingSupplier unchanged.
                int supplierThingId = -1;
                if (user.getRelationships() != null && !user.getRelationships().isEmpty()) {
                    Relationship rel = user.getRelationships().get(0);
                    if (rel.getRelations() != null && !rel.getRelations().isEmpty()) {
                        supplierThingId = rel.getRelations().get(0).getToThingId();
                    }
                }
                for (Attendee attendee : meeting.getAttendees()) {
                    if (attendee.getThingId().equals(String.valueOf(supplierThingId))) {
                        meetingSupplier = attendee;
                        break;
                    }
                }
                refreshUi();
            }

            @Override
            public void onNetworkError(Throwable t) {

            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Fetches the meetings for meetingThingId and keeps the one whose id equals meetingId. It then
     * renders, opens the rating dialog if requested, and calls getData to load the users. getData
     * must come after meeting is set, or it fetches nothing.
     */
    private void getMeeting() {

        Log.e(TAG, "MEETING getMeeting()");

        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            refreshUiOffline();
            return;
        }

        // Both ids must be present and numeric: parseLong and parseInt throw NumberFormatException
        // on any other string.
        if (meetingId != null && meetingThingId != null) {
            RetrofitApiWrapper.getInstance().getMeetingWithUser(Long.parseLong(meetingThingId), new RestCallback<List<Meeting>>() {
                @Override
                public void onSuccess(List<Meeting> list) {
                    // When no meeting in the list matches, meeting stays null. refreshUi then only
                    // hides the buttons and getData fetches nothing.
                    for (Meeting selectedMeeting : list) {
                        if (selectedMeeting.getMeetingId() == Integer.parseInt(meetingId)) {
                            meeting = selectedMeeting;
                            break;
                        }
                    }
                    refreshUi();
                    openRatingDialogIfNeeded();
                    getData();
                }

                @Override
                public void onNetworkError(Throwable t) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * An ended meeting cannot be accepted and only shows the error. A 400 reply shows the same
     * error, other error codes are silent, and a network failure re-renders the current state.
     */
    private void onAcceptClick(View view) {
        if (meeting.hasEnded()) {
            MainFragmentActivity.getInstance().showAndLogError(App.data.getTranslation().meetingActionUnavailableError);
            return;
        }
        RetrofitApiWrapper.getInstance().acceptOrDeclineMeeting(String.valueOf(meeting.getMeetingId()), App.getCurrentUserIdString(), "accepted", new RestCallback<MessageReturn>() {
            @Override
            public void onSuccess(MessageReturn messageReturn) {
                // The logged user's action-needed count goes down by one, and the menu indicator
                // stays on only while the value returned is above zero.
                MenuFragment.toggleMeetingIndicator(App.getInstance().getLoggedUser().setActionNeededMeetingsMinusOne() > 0);
                //update UI
                meeting.setStatus("accepted");
                refreshUi();
                // This broadcast also reaches this fragment's own receiver, which calls
                // reloadMeeting and replaces the local copy with the server's.
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
                EventBus.getDefault().post(new MeetingChangedOrCreatedEvent(meeting.getRecipientId()));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (errorCode == 400) {
                    MainFragmentActivity.getInstance().showAndLogError(App.data.getTranslation().meetingActionUnavailableError);
                }
            }

            @Override
            public void onNetworkError(Throwable t) {
                Log.e("MeetingListFragment", String.valueOf(t.getMessage()));
                refreshUi();
            }
        });
    }

    /**
     * The contact is the other party: the requestor when the logged user is the recipient, and the
     * recipient otherwise. Their user record must arrive before CreateMeetingFragment opens. The
     * bundle carries that user, the meeting id and a reschedule flag that is false once the
     * meeting has ended.
     */
    private void onRescheduleClick(View view) {
        CreateMeetingFragment createMeetingFragment = new CreateMeetingFragment();
        createMeetingFragment.setDataChangeListener(dataChangeListener);
        final Bundle bundle = new Bundle();
        int contactId = 0;
        if (Objects.equals(App.getInstance().getLoggedUser().getId(), meeting.getRecipientId())) {
            contactId = meeting.getRequestorId();
        } else {
            contactId = meeting.getRecipientId();
        }
        RetrofitApiWrapper.getInstance().getUser(App.getCurrentContainerId(), contactId, new RestCallback<User>() {
            @Override
            public void onSuccess(User user) {
                bundle.putSerializable("user", user);
                bundle.putBoolean("reschedule", !meeting.hasEnded());
                bundle.putInt("meeting_id", meeting.getMeetingId());
                MainFragmentActivity.getInstance().addFragment(createMeetingFragment, bundle, CreateMeetingFragment.class.getName(), "Right", "Right");
                refreshUi();
            }

            @Override
            public void onNetworkError(Throwable t) {
                Log.e("MeetingListFragment", String.valueOf(t.getMessage()));
                if (t instanceof NoInternetException) {
                    // Only a NoInternetException posts the connectivity message; any other network
                    // failure is just logged before re-rendering.
                    EventBus.getDefault().post(new ConnectivityEvent(ConnectivityEvent.ConnectivityEventType.API_CALL_FAILED, App.data.getTranslation().connectionError));
                }
                refreshUi();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    /**
     * Declines the meeting in the name of the current user when the logged user is either the
     * requestor or the recipient; anyone else gets no action. Only the recipient branch lowers the
     * action-needed count.
     */
    private void onCancelClick(View view) {
        if ((App.getInstance().getLoggedUser().getId() != null) && (App.getInstance().getLoggedUser().getId().equals(meeting.getRequestorId()))) {
            RetrofitApiWrapper.getInstance().acceptOrDeclineMeeting(String.valueOf(meeting.getMeetingId()), App.getCurrentUserIdString(), "declined", new RestCallback<MessageReturn>() {
                @Override
                public void onSuccess(MessageReturn messageReturn) {
                    //update UI
                    refreshUi();
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
                    EventBus.getDefault().post(new MeetingChangedOrCreatedEvent(meeting.getRecipientId()));
                    // Passing null is allowed because onBackClicked ignores its view. It closes
                    // this screen once the change has been broadcast.
                    onBackClicked(null);

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // An error reply takes the same path as success: it re-renders, broadcasts,
                    // posts the change event and closes the screen. Only a network failure keeps
                    // the screen open.
                    onSuccess(new MessageReturn());
                }

                @Override
                public void onNetworkError(Throwable t) {
                    Log.e("MeetingListFragment", String.valueOf(t.getMessage()));
                    refreshUi();
                }
            });
        } else if ((App.getInstance().getLoggedUser().getId() != null) && (App.getInstance().getLoggedUser().getId().equals(meeting.getRecipientId()))) {
            RetrofitApiWrapper.getInstance().acceptOrDeclineMeeting(String.valueOf(meeting.getMeetingId()), App.getCurrentUserIdString(), "declined", new RestCallback<MessageReturn>() {
                @Override
                public void onSuccess(MessageReturn messageReturn) {
                    //update UI
                    refreshUi();
                    // The recipient had this meeting counted as needing action, so declining
                    // lowers the count in the same way accepting does.
                    MenuFragment.toggleMeetingIndicator(App.getInstance().getLoggedUser().setActionNeededMeetingsMinusOne() > 0);
                    refreshUi();
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
                    EventBus.getDefault().post(new MeetingChangedOrCreatedEvent(meeting.getRecipientId()));
                    onBackClicked(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    onSuccess(new MessageReturn());
                }

                @Override
                public void onNetworkError(Throwable t) {
                    Log.e("MeetingListFragment", String.valueOf(t.getMessage()));
                    refreshUi();
                }
            });
        }
    }

    private void onBackClicked(View view) {
        MainFragmentActivity.getInstance().onBackPressed();
    }

    /**
     * The arrow is shown for a web link, or for a floor plan location when floor plans are
     * enabled, the container has an external venue and the id is non-empty. Any other case uses
     * INVISIBLE, which keeps the row's layout space.
     */
    private void setupExternalLocation(Meeting meeting) {
        boolean isVenueEnabled = App.data.getContainer() != null && !TextUtils.isEmpty(App.data.getContainer().getExternalVenueId());
        // An empty id passes the null check below but fails this one, so it ends in the invisible
        // branch.
        boolean hasLocationId = !TextUtils.isEmpty(meeting.getExternalLocationId());
        if (meeting.getExternalLocationId() != null) {
            // location is a web link
            if (URLUtil.isNetworkUrl(meeting.getExternalLocationId())) {
                locationIconArrow.setVisibility(View.VISIBLE);
            } else if (Properties.getInstance().isFloorPlansEnabled() && isVenueEnabled && hasLocationId) {
                // regular floorplan location
                locationIconArrow.setVisibility(View.VISIBLE);
            } else {
                // something unexpected, don't display anything
                locationIconArrow.setVisibility(View.INVISIBLE);
            }
        } else {
            locationIconArrow.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only network URLs are opened here, together with the meeting's location text. Floor plan ids
     * show the arrow but are not handled by this click.
     */
    private void onLocationClick() {
        if (meeting == null) {
            return;
        }
        if (meeting.getExternalLocationId() != null) {
            if (URLUtil.isNetworkUrl(meeting.getExternalLocationId())) {
                Utils.handleLinkClicks(meeting.getExternalLocationId(), meeting.getLocation(), TAG, true);
            }
        }
    }

    /**
     * Opens the profile of whichever party is not the logged user: the requestor for the
     * recipient, and the recipient otherwise.
     */
    private void onParticipantClick(View view) {
        if (meeting == null) {
            return;
        }
        if (Objects.equals(App.getInstance().getLoggedUser().getId(), meeting.getRecipientId())) {
            MainFragmentActivity.showNewProfileScreenFromBottom(meeting.getRequestorId());
        } else  {
            MainFragmentActivity.showNewProfileScreenFromBottom(meeting.getRecipientId());
        }
    }

    /**
     * Needs meeting, user and a logged user. It fetches the meetings for the fetched user's id and
     * replaces meeting with the matching entry. An empty reply renders nothing.
     */
    private void reloadMeeting() {

        Log.e(TAG, "MEETING reloadMeeting()");

        if (meeting == null || user == null || App.getInstance().getLoggedUser() == null) {
            return;
        }

        int userId = 0;
        if (App.getInstance().getLoggedUser().getId() == meeting.getRecipientId()) {
            userId = meeting.getRequestorId();
        } else {
            userId = meeting.getRecipientId();
        }

        RetrofitApiWrapper.getInstance().getMeetingWithUser(user.getId(), new RestCallback<List<Meeting>>() {
            @Override
            public void onNetworkError(Throwable t) {

            }

            @Override
            public void onSuccess(List<Meeting> meetings) {
                if (meetings.size() > 0) {
                    for (Meeting m : meetings) {
                        // Declined entries are skipped, so when the server reports this meeting as
                        // declined, the old object is kept and rendered.
                        if (m.getStatus().equalsIgnoreCase("declined")) {
                            continue;
                        }
                        if (Objects.equals(m.getMeetingId(), MeetingFragment.this.meeting.getMeetingId())) {
                            MeetingFragment.this.meeting = m;
                            break;
                        }
                    }
                    refreshUi();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Only getMeeting calls this, so the dialog opens automatically only when the meeting was
     * fetched by id, and at most once.
     */
    private void openRatingDialogIfNeeded() {
        if (shouldOpenRatingImmediately && !isRatingAlreadyOpenedAfterStart) {
            ratingButtonsContainer.openExtendedFeedbackDialog();
            isRatingAlreadyOpenedAfterStart = true;
        }
    }

    /**
     * Stores the rating on the current user's attendee entry in the local copy, then refetches.
     * When reloadMeeting cannot run because user is null, the local change shows at the next
     * refreshUi.
     */
    @Subscribe
    public void onRatingSent(RatingSavedEvent event) {
        for (Attendee a : meeting.getAttendees()) {
            if (a.getThingId().equalsIgnoreCase(App.getCurrentUserIdString())) {
                a.setFeedback(event.getRating());
                break;
            }
        }
        reloadMeeting();
    }

    /**
     * True only when the current user id, as a string, equals the supplier's thing id. It stays
     * false while the meeting or supplier is missing, which keeps the workshop participant list
     * hidden.
     */
    private boolean isCurrentUserOrganizer() {
        if (meeting == null || meetingSupplier == null) {
            return false;
        }
        return String.valueOf(App.getCurrentUserId()).equals(meetingSupplier.getThingId());
    }

    /**
     * Must be set before the reschedule button is tapped, because onRescheduleClick hands this
     * value on when it runs.
     */
    public void setDataChangeListener(IDataChangeListener dataChangeListener) {
        this.dataChangeListener = dataChangeListener;
    }

    /**
     * One participant row. The name is followed by the translated status in parentheses, and a tap
     * opens that attendee's profile.
     */
    static class ParticipantsViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView name;
        TextView info;
        ImageView image;
        private Attendee attendee;

        public ParticipantsViewHolder(View itemView) {
            super(itemView);
            bindView(itemView);
            FontContainer.setFont(App.latoRegular, name, info);
            itemView.setOnClickListener(this);
        }

        protected void bindView(View view) {
            name = view.findViewById(R.id.item_participant_name);
            info = view.findViewById(R.id.item_participant_info);
            image = view.findViewById(R.id.item_participant_image);
        }

        /**
         * Keeps the attendee so onClick can open the profile of the row that is currently bound.
         */
        private void setData(Attendee attendee) {
            this.attendee = attendee;
            name.setText(String.format("%s (%s)", attendee.getName(), getStatus(attendee)));
            if (!TextUtils.isEmpty(attendee.getPictureUrl())) {
                GlideUtils.loadImage(image, attendee.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.ROUND_CORNERS, true);
            } else {
                GlideUtils.loadImage(image, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }
            info.setText(attendee.getHeadline());
        }

        /**
         * "accepted" and "declined" get their own labels, and any other value falls through the
         * default into the pending label. The status must be non-null, since a switch on a null
         * String throws.
         */
        private String getStatus(Attendee attendee) {
            switch (attendee.getStatus()) {
                case "accepted":
                    return App.data.getTranslation().getString("accepted");
                case "declined":
                    return App.data.getTranslation().getString("meetingsDeclined");
                default:
                case "pending":
                    return App.data.getTranslation().getString("meetingsPending");
            }
        }

        @Override
        public void onClick(View v) {
            // The thing id is parsed as a long, so it must be a numeric string.
            MainFragmentActivity.showNewProfileScreenFromRight(Long.parseLong(attendee.getThingId()));
        }
    }

    /**
     * Holds the list reference given by setData, without copying it.
     */
    private class ParticipantsAdapter extends RecyclerView.Adapter<ParticipantsViewHolder> {

        private List<Attendee> attendees = new ArrayList<>();

        @Override
        public ParticipantsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_meeting_participant, parent, false);
            return new ParticipantsViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ParticipantsViewHolder holder, int position) {
            holder.setData(attendees.get(position));
        }

        @Override
        public int getItemCount() {
            return attendees.size();
        }

        /**
         * Replaces the list without notifying the view; callers must call notifyDataSetChanged
         * afterwards, as refreshUi does.
         */
        public void setData(List<Attendee> attendees) {
            this.attendees = attendees;
        }

    }

}
