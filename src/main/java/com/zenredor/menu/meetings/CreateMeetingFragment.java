/*
 * Fragment in which the current user picks a date, time slot and location and then requests a new
 * meeting with another user or reschedules an existing one. setFragment reads the other user and
 * the reschedule flag from the arguments, and onResume loads the available dates from the server
 * and preselects a random valid combination. Each choice is stored in App.data as the last
 * selected date, timeslot or location, whether it comes from the three option dialogs (through the
 * listener callbacks) or from the preselection. Picking a date clears the time slot and picking a
 * time clears the location, and updateMeetingOptions enables each row only once the choices before
 * it exist. requestMeeting checks those shared selections, posts or patches the meeting, then
 * notifies other screens and leaves, while onPause resets the selections to blank objects.
 */
package com.zenredor.menu.meetings;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import at.intros.api.RestCallback;
import at.intros.api.models.Location;
import at.intros.api.models.MeetingDate;
import at.intros.api.models.MeetingId;
import at.intros.api.models.MeetingLimitInfo;
import at.intros.api.models.MessageReturn;
import at.intros.api.models.Timeslot;
import at.intros.api.models.User;
import at.intros.api.models.postmodels.PostMeeting;
import at.intros.api.models.postmodels.PostMeetingReschedule;

import com.zenredor.App;
import com.zenredor.MainFragmentActivity;
import com.zenredor.R;
import com.zenredor.commons.GlideUtils;
import com.zenredor.eventbus.MeetingChangedOrCreatedEvent;
import com.zenredor.eventbus.PersonalMessageSavedEvent;
import com.zenredor.fragments.BaseFragmentNew;
import com.zenredor.util.FontContainer;
import com.zenredor.util.NewDateUtils;
import com.zenredor.util.UIUtils;
import com.zenredor.util.retrofit.RetrofitApiWrapper;
import com.zenredor.util.widgets.ErrorUtils;
import com.zenredor.v2.IDataChangeListener;
import com.zenredor.v2.enums.DataChange;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CreateMeetingFragment extends BaseFragmentNew implements CreateMeetingOptionsDateDialog.MeetingOptionDateListener, CreateMeetingOptionsTimeDialog.MeetingOptionTimeListener, CreateMeetingOptionsLocationDialog.MeetingOptionLocationListener {

    private static final String TAG = "CreateMeetingFragment";
    private TextView mTimeValueTv, mTitleTv, mUserNameTv, mUserJobtitleTv, mDateHeaderTv, mDateValueTv, mTimeHeaderTv, mLocationHeaderTv;
    private TextView mLocationValueTv, mCommentHeaderTv;
    private FrameLayout loadingFl;
    private ScrollView mScrollView;
    private LinearLayout mUserLl, mDateLl, mTimeLl, mLocationLl, mCommentLl, mMeetingLl;
    private Button mRequestMeetingBtn;
    /**
     * Replaced by the server response in getMeetingAvailableSlots and handed to the date dialog on
     * each click, so the dialog always shows the latest load; before the first load it is an empty
     * list.
     */
    private List<MeetingDate> meetingDates = new ArrayList<>();
    private View topLevelView;
    private View mBackArrow;
    private ImageView mUserImageIv;
    /**
     * The other attendee, read from the "user" argument; getMeetingAvailableSlots and
     * requestMeeting read its id, so it has to be set before onResume loads the slots.
     */
    private User meetingUser;
    /**
     * Chooses between patching an existing meeting and posting a new one, and which title text is
     * shown.
     */
    private boolean reschedule;
    /**
     * Starts at 0 and changes only inside the scroll listener's hide branch, so the hide test
     * compares each scroll position against it.
     */
    private int scrollLastY = 0;
    /**
     * -1 means no meeting is being rescheduled; only values above 0 are sent to getMeetingDates as
     * the meeting to reschedule.
     */
    private int meetingToRescheduleId = -1;
    /**
     * Badge with the number of pending requests the user has left; tapping it opens the limit
     * explanation dialog.
     */
    TextView meetingLimitCount;
    private IDataChangeListener dataChangeListener;
    private CreateMeetingDismissListener listener;

    /**
     * Implemented by the host and called from onPause, so it fires on every pause of this
     * fragment.
     */
    public interface CreateMeetingDismissListener {
        void didDismissMeetingCreation();
    }

    /**
     * Tokens in the pending meeting tooltip text that showMeetingLimitDialog replaces with the
     * counts and the event name.
     */
    private static final String MEETING_LEFT_PLACEHOLDER =  "<requests_left>";
    private static final String MEETING_LIMIT_PLACEHOLDER =  "<meeting_limit>";
    private static final String EVENT_NAME_PLACEHOLDER =  "<event_name>";

    /**
     * Filled only by a successful getPendingMeetingCount with a non-negative count; otherwise both
     * stay 0 and the tooltip shows 0.
     */
    private int pendingMeetingsLeft;
    private int pendingMeetingsLimit;

    private View mPersonalMessageContainer;
    private TextView personalMessageTitle;
    private TextView personalMessageSubtitle;
    /**
     * Null until a PersonalMessageSavedEvent arrives; sent as-is with both the create and the
     * reschedule request.
     */
    private String personalMessage;
    private TextView meetingDateTimezone;
    private TextView meetingTimeTimezone;

    /**
     * Binds the personal message row, whose tap opens the separate message screen instead of
     * editing text here.
     */
    @Override
    protected void bindView(View inflatedView) {
        personalMessageTitle = inflatedView.findViewById(R.id.personal_message_title);
        personalMessageSubtitle = inflatedView.findViewById(R.id.personal_message_subtitle);
        meetingDateTimezone = inflatedView.findViewById(R.id.meeting_date_timezone);
        meetingTimeTimezone = inflatedView.findViewById(R.id.meeting_time_timezone);
        mPersonalMessageContainer = inflatedView.findViewById(R.id.personal_message_container);
        mPersonalMessageContainer.setOnClickListener(v -> {
            onPersonalMessageClick();
        });
    }

    /**
     * Finds the views, wires the click handlers and starts the pending count request.
     * SOFT_INPUT_ADJUST_NOTHING keeps the window from resizing or panning when the keyboard opens.
     */
    @Override
    public void initResources(View container) {
        this.topLevelView = container;
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        mMeetingLl = container.findViewById(R.id.meeting_layout_ll);
        mUserLl = container.findViewById(R.id.meeting_user_layout_ll);
        mDateLl = container.findViewById(R.id.meeting_date_layout_ll);
        mTimeLl = container.findViewById(R.id.meeting_time_layout_ll);
        mLocationLl = container.findViewById(R.id.meeting_location_layout_ll);
        loadingFl = container.findViewById(R.id.fragment_create_meeting_loading_fl);
        mScrollView = container.findViewById(R.id.meetings_scroll_view_sv);

        // Hides the keyboard when the scroll position is at or above the last stored one. With
        // scrollLastY still 0, that means when the view is back at the top.
        mScrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                int scrollY = mScrollView.getScrollY();
                if (scrollY <= scrollLastY) {
                    hideKeyboard();
                    scrollLastY = scrollY;
                }
            }
        });

        mTitleTv = container.findViewById(R.id.meeting_title_tv);
        mUserNameTv = container.findViewById(R.id.meeting_user_name_tv);
        mUserJobtitleTv = container.findViewById(R.id.meeting_user_jobtitle_tv);
        mDateHeaderTv = container.findViewById(R.id.meeting_date_header_tv);
        mDateValueTv = container.findViewById(R.id.meeting_date_value_tv);
        mTimeHeaderTv = container.findViewById(R.id.meeting_time_header_tv);
        mTimeValueTv = container.findViewById(R.id.meeting_time_value_tv);
        mLocationHeaderTv = container.findViewById(R.id.meeting_location_header_tv);
        mLocationValueTv = container.findViewById(R.id.meeting_location_value_tv);
        meetingLimitCount = container.findViewById(R.id.meeting_limit_count);

        mUserImageIv = container.findViewById(R.id.meeting_user_image_iv);
        mBackArrow = container.findViewById(R.id.meetings_back_arrow_ib);
        mRequestMeetingBtn = container.findViewById(R.id.meeting_request_btn);

        setFonts();

        mBackArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back arrow pops this fragment off the fragment back stack instead of finishing
                // the activity.
                getFragmentManager().popBackStack();
            }
        });

        UIUtils.setBackgroundDrawableGlobalTint(mRequestMeetingBtn);
        UIUtils.setBackgroundDrawableGlobalTint(meetingLimitCount);
        UIUtils.setListGlobalTint(mScrollView);

        mRequestMeetingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestMeeting();
            }
        });

        // Enabled from the start; missing choices are handled by the checks in requestMeeting
        // rather than by disabling the button.
        mRequestMeetingBtn.setEnabled(true);

        // Each dialog is created once and reused, and its list is set just before show() so it
        // reflects the current data.
        final CreateMeetingOptionsDateDialog dateDialog = new CreateMeetingOptionsDateDialog(getContext());
        dateDialog.setListener(this);
        mDateLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dateDialog.setDateList(meetingDates);
                dateDialog.show();
            }
        });

        final CreateMeetingOptionsTimeDialog timeDialog = new CreateMeetingOptionsTimeDialog(getContext());
        timeDialog.setListener(this);
        mTimeLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers the timeslots of the date last stored in App.data. updateMeetingOptions
                // disables this row until a date is chosen, and a disabled view does not deliver
                // clicks.
                timeDialog.setTimeList(App.data.getLastSelectedMeetingDate().getTimeslots());
                timeDialog.show();
            }
        });

        final CreateMeetingOptionsLocationDialog locationDialog = new CreateMeetingOptionsLocationDialog(getContext());
        locationDialog.setListener(this);
        mLocationLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Offers the locations of the last stored timeslot; the row is enabled only once
                // both a date and a time exist.
                locationDialog.setLocationList(App.data.getLastSelectedMeetingTimeslot().getLocations());
                locationDialog.show();
            }
        });

        meetingLimitCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {showMeetingLimitDialog();}
        });

        // Loads the remaining request count for the badge; it runs once per view setup, not on
        // every resume.
        getPendingMeetingCount();
    }

    /**
     * Shows a custom dialog explaining the pending request limit. For example, a tooltip of the
     * form "<requests_left> of <meeting_limit>" with 3 left and a limit of 5 becomes "3 of 5", and
     * <event_name> is replaced by the current container's name.
     */
    private void showMeetingLimitDialog() {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        final View alertDialogView = inflater.inflate(R.layout.dialog_meeting_limit, null);
        alertDialogBuilder.setView(alertDialogView);
        final AlertDialog alert = alertDialogBuilder.create();

        final TextView title = alertDialogView.findViewById(R.id.title);
        final TextView text = alertDialogView.findViewById(R.id.text);
        final TextView closeButton = alertDialogView.findViewById(R.id.close_button);
        FontContainer.setFont(App.latoBold, title, closeButton);
        FontContainer.setFont(App.latoRegular, text);

        String messageText = App.data.getTranslation().pendingMeetingTooltip
                .replace(MEETING_LEFT_PLACEHOLDER, "" + pendingMeetingsLeft)
                .replace(MEETING_LIMIT_PLACEHOLDER, "" + pendingMeetingsLimit)
                .replace(EVENT_NAME_PLACEHOLDER, App.data.getContainer().getName());

        closeButton.setText(App.data.getTranslation().utilClose);
        title.setText(App.data.getTranslation().pendingMeetingTooltipTitle);
        text.setText(messageText);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {alert.dismiss();}
        });

        alert.show();
    }

    /**
     * Without a current container there is nothing to query, so the badge is left untouched.
     */
    private void getPendingMeetingCount() {
        if(App.data.getContainer() == null) return;
        RetrofitApiWrapper.getInstance().getPendingMeetingCount(App.data.getContainer().getId(), App.getCurrentUserIdString(), new RestCallback<MeetingLimitInfo>() {
            @Override
            public void onSuccess(MeetingLimitInfo response) {
                // A negative count leaves the badge and both limit fields unchanged; only a count
                // of 0 or more is shown and stored.
                if(response.getPendingMeetingsLeft() >= 0) {
                    meetingLimitCount.setVisibility(View.VISIBLE);
                    meetingLimitCount.setText(response.getPendingMeetingsLeft()+"");
                    pendingMeetingsLeft = response.getPendingMeetingsLeft();
                    pendingMeetingsLimit = response.getPendingMeetingsLimit();
                }
            }

            // Server errors are ignored, so the badge keeps whatever state the layout gave it.
            @Override
            public void onError(int errorCode, String errorMessage) {}

            @Override
            public void onNetworkError(Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public int getLayoutResource() {
        return R.layout.fragment_create_meeting;
    }

    /**
     * Reads the arguments and fills the user header. The arguments bundle must be present, because
     * getSerializable is called on it directly.
     */
    @Override
    public void setFragment() {

        Bundle args = getArguments();

        if (args.getSerializable("user") != null) {
            meetingUser = (User) args.getSerializable("user");
        }

        // Assigns the reschedule flag and tests it in one step; meeting_id is read only when the
        // flag is true, otherwise meetingToRescheduleId stays -1.
        if ((reschedule = args.getBoolean("reschedule")) == true) {
            meetingToRescheduleId = args.getInt("meeting_id");
        }

        if (meetingUser != null) {
            mUserNameTv.setText(meetingUser.getName());
            mUserJobtitleTv.setText(meetingUser.getHeadline());

            // A user with a picture URL gets a circular image, and one without gets the
            // untransformed placeholder drawable.
            if (meetingUser.getPictureUrl() != null) {
                GlideUtils.loadImage(mUserImageIv, meetingUser.getPictureUrl(), App.IMAGE_TRANSFORM_TYPE.CIRCLE, true);
            } else {
                GlideUtils.loadImage(mUserImageIv, R.drawable.image_placeholder, App.IMAGE_TRANSFORM_TYPE.NONE, true);
            }
        }

        setTranslations();
    }

    /**
     * Reloads the slots on every resume, so each return to this screen fetches fresh availability
     * and runs a new random preselection.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Runs setFragment here only when no user has been read yet.
        if (meetingUser == null) {
            setFragment();
        }
        getMeetingAvailableSlots();
    }

    /**
     * Resets the shared selections to blank objects, so the null-field checks in
     * updateMeetingOptions and requestMeeting treat everything as unchosen on the next visit.
     */
    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        App.data.setLastSelectedMeetingDate(new MeetingDate());
        App.data.setLastSelectedMeetingLocation(new Location());
        App.data.setLastSelectedMeetingTimeslot(new Timeslot());

        if(listener!=null){
            listener.didDismissMeetingCreation();
        }
    }

    /**
     * Assigns the bold font to the headers, the title, the button and the message title, and the
     * regular font to the values, the user lines and the timezone labels.
     */
    private void setFonts() {

        FontContainer.setFont(App.latoBold, mTitleTv, mDateHeaderTv, mTimeHeaderTv, mLocationHeaderTv,
            mCommentHeaderTv, mRequestMeetingBtn, personalMessageTitle);

        FontContainer.setFont(App.latoRegular, mUserNameTv, mUserJobtitleTv, mDateValueTv,
            mTimeValueTv, mLocationValueTv, personalMessageSubtitle, meetingDateTimezone, meetingTimeTimezone);
    }

    /**
     * The screen title and the request button get the same text: the reschedule title when
     * rescheduling, otherwise the new meeting request label.
     */
    private void setTranslations() {
        mTitleTv.setText(reschedule ? App.data.getTranslation().meetingsRescheduleMeetingTitle : App.data.getTranslation().meetingsNewMeetingRequestButton);
        mDateHeaderTv.setText(App.data.getTranslation().meetingsNewMeetingDateHeader);
        mDateValueTv.setText(App.data.getTranslation().meetingsNewMeetingDatePlaceholder);
        mTimeHeaderTv.setText(App.data.getTranslation().meetingsNewMeetingTimeHeader);
        mTimeValueTv.setText(App.data.getTranslation().meetingsNewMeetingTimePlaceholder);
        mLocationHeaderTv.setText(App.data.getTranslation().meetingsNewMeetingLocationHeader);
        mLocationValueTv.setText(App.data.getTranslation().meetingsNewMeetingLocationPlaceholder);
        personalMessageTitle.setText(App.data.getTranslation().personalMessageTitle);
        personalMessageSubtitle.setText(App.data.getTranslation().personalMessageButtonText);
        mRequestMeetingBtn.setText(reschedule ? App.data.getTranslation().meetingsRescheduleMeetingTitle : App.data.getTranslation().meetingsNewMeetingRequestButton);
    }

    /**
     * Shows the loading overlay and asks the server for the dates that can be booked with
     * meetingUser in the current container.
     */
    private void getMeetingAvailableSlots() {
        loadingFl.setVisibility(View.VISIBLE);
        // The timezone stays an empty string unless times are to be shown in the device's zone; in
        // that case the device zone ID, such as "America/New_York", is sent.
        String timeZone = "";
        if(App.shouldShowMeetingTimeInLocalTimezone()){
            timeZone = TimeZone.getDefault().getID();
        }
        RetrofitApiWrapper.getInstance().getMeetingDates(meetingUser.getId().intValue(), meetingToRescheduleId > 0 ? String.valueOf(meetingToRescheduleId) : null, timeZone, String.valueOf(App.getCurrentContainerId()), new RestCallback<List<MeetingDate>>() {
            @Override
            public void onSuccess(List<MeetingDate> meetingDates) {
                CreateMeetingFragment.this.meetingDates = meetingDates;
                // Runs before the preselection so the rows are enabled or disabled according to
                // what is already stored.
                updateMeetingOptions();

                // Preselect a random date, timeslot and location
                if(meetingDates != null && meetingDates.size() !=0) {
                    // Each index comes from nextInt(size) and lies in 0 to size-1; for example,
                    // with 4 dates nextInt(4) yields 0 to 3. The "0 +" and "- 0" parts do not
                    // change the value.
                    Random rand = new Random();
                    MeetingDate meetingDate = meetingDates.get(rand.nextInt((0 + meetingDates.size()) - 0) + 0);
                    if(meetingDate.getTimeslots() != null && meetingDate.getTimeslots().size() !=0) {
                        Timeslot timeslot = meetingDate.getTimeslots().get(rand.nextInt((0 + meetingDate.getTimeslots().size()) - 0) + 0);
                        if(timeslot.getLocations() != null && timeslot.getLocations().size() !=0) {
                            Location location = timeslot.getLocations().get(rand.nextInt((0 + timeslot.getLocations().size()) - 0) + 0);
                            // Applied only when the random date has timeslots and the random
                            // timeslot has locations; otherwise nothing is preselected, even if
                            // another date would have worked. The order date, time, location
                            // matters because each call clears the choice after it.
                            didSelectDate(meetingDate);
                            didSelectTime(timeslot);
                            didSelectLocation(location);
                        }
                    }
                }

                // The callback can arrive after the view is gone, so the overlay is hidden only
                // while a view exists.
                if(getView()!=null) {
                    loadingFl.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if(getView()!=null) {
                    loadingFl.setVisibility(View.GONE);
                }
                ErrorUtils.showError(topLevelView, "Error while getting meeting dates");
            }

            @Override
            public void onNetworkError(Throwable t) {
                loadingFl.setVisibility(View.GONE);
                ErrorUtils.showError(topLevelView, "Error while getting meeting dates");
                t.printStackTrace();
            }
        });
    }

    /**
     * The time row needs a chosen date, and the location row needs both a date and a time start; a
     * disabled row is dimmed to 30% alpha. It does nothing once the view is gone, because it can
     * run from async callbacks.
     */
    private void updateMeetingOptions() {

        if(getView()!=null) {
            if (App.data.getLastSelectedMeetingDate().getDate() == null) {
                mTimeLl.setAlpha(0.3f);
                mTimeLl.setEnabled(false);
            } else {
                mTimeLl.setAlpha(1f);
                mTimeLl.setEnabled(true);
            }

            if (App.data.getLastSelectedMeetingDate().getDate() == null
                || App.data.getLastSelectedMeetingTimeslot().getTimeStart() == null) {
                mLocationLl.setAlpha(0.3f);
                mLocationLl.setEnabled(false);
            } else {
                mLocationLl.setAlpha(1f);
                mLocationLl.setEnabled(true);
            }
        }
    }

    /**
     * Stores the date and clears the time slot, since a timeslot from another date would not be
     * valid. It resets the time text and hides its timezone label.
     */
    @Override
    public void didSelectDate(MeetingDate meetingDate) {
        App.data.setLastSelectedMeetingDate(meetingDate);
        App.data.setLastSelectedMeetingTimeslot(new Timeslot());
        mTimeValueTv.setText(App.data.getTranslation().meetingsNewMeetingTimePlaceholder);
        meetingTimeTimezone.setVisibility(View.GONE);

        String date;
        // In local timezone mode, or when the date has no timeslots, the date is formatted without
        // an explicit zone; otherwise it uses the first timeslot's timezone.
        if(App.shouldShowMeetingTimeInLocalTimezone() || meetingDate.getTimeslots().isEmpty()){
            date = NewDateUtils.getInstance().formatCreateMeetingDate(meetingDate.getDateLong());
        } else {
            Timeslot timeslot = meetingDate.getTimeslots().get(0);
            date = NewDateUtils.getInstance().formatCreateMeetingDate(meetingDate.getDateLong(), timeslot.getTimezone());
        }
        mDateValueTv.setText(date);
        // The date's timezone label text is updated only in local timezone mode; its visibility is
        // not changed here.
        if(App.shouldShowMeetingTimeInLocalTimezone()){
            meetingDateTimezone.setText(TimeZone.getDefault().getID());
        }
        updateMeetingOptions();
    }

    /**
     * Stores the time slot, clears the location and shows the start and end time separated by " -
     * ".
     */
    @Override
    public void didSelectTime(Timeslot timeslot) {
        App.data.setLastSelectedMeetingTimeslot(timeslot);
        App.data.setLastSelectedMeetingLocation(new Location());
        mLocationValueTv.setText(App.data.getTranslation().meetingsNewMeetingLocationPlaceholder);

        mTimeValueTv.setText(NewDateUtils.getInstance().formatTime(timeslot.getTimeStart()) + " - " + NewDateUtils.getInstance().formatTime(timeslot.getTimeEnd()));
        if(App.shouldShowMeetingTimeInLocalTimezone()){
            meetingTimeTimezone.setVisibility(View.VISIBLE);
            meetingTimeTimezone.setText("(" + TimeZone.getDefault().getID() + ")");
        }
        // With exactly one location it is selected and shown at once. For example, a slot with one
        // room needs no location dialog, while a slot with two keeps the placeholder.
        if (timeslot.getLocations().size() == 1) {
            Location loc = timeslot.getLocations().get(0);
            App.data.setLastSelectedMeetingLocation(loc);
            mLocationValueTv.setText(loc.getLocationName());
        }
        updateMeetingOptions();
    }

    @Override
    public void didSelectLocation(Location location) {
        // Stores the location and shows its name; nothing downstream needs clearing.
        App.data.setLastSelectedMeetingLocation(location);
        mLocationValueTv.setText(location.getLocationName());
        updateMeetingOptions();
    }

    /**
     * Checks the shared selections in order (date, then time start, then location name) and shows
     * the same fill-out-all-fields toast for whichever is missing first.
     */
    private void requestMeeting() {
        if (App.data.getLastSelectedMeetingDate().getDate() == null) {
            Toast.makeText(getActivity(), App.getInstance().data.getTranslation().meetingErrorFillOutAllFields, Toast.LENGTH_LONG).show();
            return;
        }

        if ((App.data.getLastSelectedMeetingDate().getDate() == null ||
            App.data.getLastSelectedMeetingTimeslot().getTimeStart() == null)) {
            Toast.makeText(getActivity(), App.getInstance().data.getTranslation().meetingErrorFillOutAllFields, Toast.LENGTH_LONG).show();
            return;
        }

        if (App.data.getLastSelectedMeetingLocation().getLocationName() == null) {
            Toast.makeText(getActivity(), App.getInstance().data.getTranslation().meetingErrorFillOutAllFields, Toast.LENGTH_LONG).show();
            return;
        }

        // The chosen location carries the container, location and slot ids that both request
        // bodies use.
        final Location meetingLocation = App.data.getLastSelectedMeetingLocation();

        loadingFl.setVisibility(View.VISIBLE);

        if (reschedule) {
            Log.i(TAG, "Rescheduled");
            // The attendees are the other user followed by the current user, each widened to long.
            List<Long> attendees = new ArrayList<>();
            attendees.add((long) meetingUser.getId().intValue());
            attendees.add((long)App.getCurrentUserId());

            // Patches the meeting being rescheduled with the new location and slot, the personal
            // message, the logged-in user's id, the attendees and the container id.
            RetrofitApiWrapper.getInstance().patchMeeting(String.valueOf(meetingToRescheduleId), new PostMeetingReschedule(meetingLocation.getLocationId(), meetingLocation.getSlotId(), personalMessage, App.getInstance().getLoggedUser().getId(), attendees, meetingLocation.getContainerId()), new RestCallback<MessageReturn>() {
                @Override
                public void onSuccess(MessageReturn messageReturn) {
                    if (getView() != null) {
                        loadingFl.setVisibility(View.GONE);
                    }

                    // Other screens learn of the change in three ways: a local broadcast, an
                    // EventBus event carrying the other user's id, and a direct refresh of the
                    // meeting list.
                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
                    EventBus.getDefault().post(new MeetingChangedOrCreatedEvent(meetingUser.getId()));

                    // Any exception from the list refresh is printed and ignored, so the listener
                    // notification and the navigation below still run.
                    try {
                        MeetingListFragment.getInstance().getList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (dataChangeListener != null) {
                        dataChangeListener.notifyChange(DataChange.MEETING);
                    }

                    // Leaves the screen only after every notification has been sent.
                    popActivityBackStack();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // On a server error the overlay is hidden and a generic error toast is shown,
                    // and the screen stays open so the user can retry.
                    Log.e(TAG, errorMessage);
                    Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorRandomErrorAlertText, Toast.LENGTH_LONG).show();
                    loadingFl.setVisibility(View.GONE);
                }

                @Override
                public void onNetworkError(Throwable t) {
                    Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
                    loadingFl.setVisibility(View.GONE);
                }
            });


        } else {
            Log.i(TAG, "CREATE");
            List<Long> attendees = new ArrayList<>();
            attendees.add((long) meetingUser.getId().intValue());
            attendees.add((long)App.getCurrentUserId());

            // Posts a new meeting with the container, location, requesting user, attendees, slot
            // and personal message.
            RetrofitApiWrapper.getInstance().postMeeting(new PostMeeting(meetingLocation.getContainerId(), meetingLocation.getLocationId(), App.getCurrentUserId(), attendees, meetingLocation.getSlotId(), personalMessage), new RestCallback<MeetingId>() {
                @Override
                public void onSuccess(MeetingId meetingId) {
                    if (getView() != null) {
                        loadingFl.setVisibility(View.GONE);
                    }

                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("LOCALBROADCAST_REFRESH_MEETINGS"));
                    EventBus.getDefault().post(new MeetingChangedOrCreatedEvent(meetingUser.getId()));

                    try {
                        MeetingListFragment.getInstance().getList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (dataChangeListener != null) {
                        dataChangeListener.notifyChange(DataChange.MEETING);
                    }

                    popActivityBackStack();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    if (getView() != null) {
                        loadingFl.setVisibility(View.GONE);
                    }
                    // A 400 response is shown with the pending-meetings-limit-reached text; any
                    // other code gets the generic error text.
                    if(errorCode==400){
                        Toast.makeText(getActivity(), App.getInstance().data.getTranslation().pendingMeetingsLimitReachedPopupTitle, Toast.LENGTH_LONG).show();
                    } else{
                        Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorRandomErrorAlertText, Toast.LENGTH_LONG).show();
                    }
                    Log.e(TAG, errorMessage);
                }

                @Override
                public void onNetworkError(Throwable t) {
                    // On a connection failure both the overlay and the toast depend on the view
                    // still existing.
                    if (getView() != null) {
                        loadingFl.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), App.getInstance().data.getTranslation().errorConnectionAlertText, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    /************************************************************************************************
     *
     * DATA CHANGE LISTENER
     *
     ************************************************************************************************/

    public void setDataChangeListener(IDataChangeListener dataChangeListener) {
        // Optional; it is notified with DataChange.MEETING after a successful create or
        // reschedule.
        this.dataChangeListener = dataChangeListener;
    }

    public void setListener(final CreateMeetingDismissListener listener) {
        // Receives didDismissMeetingCreation from onPause.
        this.listener = listener;
    }

    /**
     * Opens the message screen with the current text so it can be edited; the result comes back
     * through PersonalMessageSavedEvent.
     */
    private void onPersonalMessageClick() {
        MainFragmentActivity.openPersonalMessageScreen(personalMessage);
    }

    /**
     * Takes the saved message from the message screen. A null or empty message puts the button
     * prompt back in the subtitle, and any other message is shown in its place.
     */
    @Subscribe
    public void onPersonalMessageEntered(final PersonalMessageSavedEvent personalMessageSavedEvent) {
        personalMessage = personalMessageSavedEvent.getPersonalMessage();

        if (!TextUtils.isEmpty(personalMessage)) {
            personalMessageSubtitle.setText(personalMessage);
        } else {
            personalMessageSubtitle.setText(App.data.getTranslation().personalMessageButtonText);
        }
    }
}
