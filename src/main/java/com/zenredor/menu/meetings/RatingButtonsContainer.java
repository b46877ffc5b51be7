/*
 * Binds a rating widget inside a given view to either a meeting or a session, shows it only once
 * that item has ended, and reacts to its three rating choices. The constructor finds the child
 * views, sets fonts and default texts, and registers click listeners. setMeeting or setSession
 * then stores the bound item, its id as a string and a meeting flag, which the click handlers read
 * at click time. For meetings, an existing rating swaps the buttons for a summary row, and every
 * tap opens the extended feedback dialog. For sessions, a tap sends the rating through
 * RatingsEndpoint and greys out the other two buttons, unless the one-time intro dialog is shown
 * instead.
 */
package com.zenredor.menu.meetings;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.intros.api.models.EventProgramItem;
import at.intros.api.models.Meeting;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.dialog.ExtendedFeedbackDialog;
import com.zenredor.dialog.MeetingRatingDialog;
import com.zenredor.networking.RatingsEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

import java.util.Date;
import java.util.List;

public class RatingButtonsContainer {
    private View topLevelContainer;
    private View ratingButtonsGoodContainer;
    private View ratingButtonsBadContainer;
    private View ratingButtonsDidntHappenContainer;
    private ImageView ratingButtonsGoodIcon;
    private ImageView ratingButtonsBadIcon;
    private ImageView ratingButtonsDidntHappenIcon;
    private TextView ratingButtonsTitle;
    private TextView ratingButtonsSubtitle;
    private TextView ratingButtonsGoodText;
    private TextView ratingButtonsBadText;
    private TextView ratingButtonsDidntHappenText;
    private ViewGroup alreadyExistingFeedbackContainer;

    private ViewGroup buttonsAndTitleContainer;
    private ImageView existingFeedbackIcon;
    private ImageView existingFeedbackIconArrow;
    private TextView feedbackLabel;
    private TextView feedbackValue;
    private TextView extendedFeedbackLabel;
    private TextView extendedFeedbackValue;
    private ViewGroup extendedFeedbackContainer;
    /**
     * Meeting rating last passed to updateUIForMeetingFeedback; null when the current user has not
     * rated.
     */
    private Integer existingFeedback;


    /**
     * Resolved once in init: pale grey tints the buttons that were not chosen, and charcoal grey
     * is the text colour of a chosen button.
     */
    private int lightGreyColor;
    private int textGreyColor;

    /**
     * Id sent to RatingsEndpoint and MeetingRatingDialog; isMeeting tells them whether it names a
     * meeting or a session.
     */
    private String meetingOrSessionId;
    private boolean isMeeting;

    /**
     * Whether meeting is non-null decides what the rating buttons do when tapped.
     */
    private Meeting meeting;
    private EventProgramItem session;

    public RatingButtonsContainer(View view) {
        init(view);
    }

    /**
     * bindView must run first, because every later line dereferences the bound views; the meeting
     * title set here is a default that setMeeting or setSession overwrite.
     */
    private void init(View view) {
        bindView(view);
        FontContainer.setFont(App.latoBold, ratingButtonsTitle, ratingButtonsBadText, ratingButtonsGoodText, ratingButtonsDidntHappenText);
        FontContainer.setFont(App.latoRegular, ratingButtonsSubtitle);

        ratingButtonsBadText.setText(App.data.getTranslation().ratingButtonsBad);
        ratingButtonsGoodText.setText(App.data.getTranslation().ratingButtonsGood);
        ratingButtonsDidntHappenText.setText(App.data.getTranslation().ratingButtonsDidntHappen);

        ratingButtonsTitle.setText(App.data.getTranslation().ratingButtonsMeetingTitle);
        ratingButtonsSubtitle.setText(App.data.getTranslation().ratingButtonsMeetingSubtitle);

        feedbackLabel.setText(App.data.getTranslation().existingFeedbackTitle);
        extendedFeedbackLabel.setText(App.data.getTranslation().existingExtendedFeedbackTitle);

        lightGreyColor = App.getInstance().getResources().getColor(R.color.pale_grey);
        textGreyColor = App.getInstance().getResources().getColor(R.color.charcoal_grey);
    }

    public void setMeeting(Meeting meeting) {
        Log.e("TAG", "MEETING setMeeting()");

        // A null meeting hides the whole widget and leaves the previously bound state untouched.
        if (meeting == null) {
            topLevelContainer.setVisibility(View.GONE);
            return;
        } else {
            // only show the rating for scheduled meetings that have already ended
            if(meeting.getDateEnd() != null) {
                // Example: if the meeting ends at 10:00 and it is now 10:05, a scheduled meeting
                // becomes visible, while at 09:59 it is hidden; a null end date leaves visibility
                // as it was, and the widget is still filled in below either way.
                Date endDate = new Date(meeting.getDateEndMillis());
                topLevelContainer.setVisibility(meeting.isScheduled() && System.currentTimeMillis() > endDate.getTime() ? View.VISIBLE : View.GONE);
            }
        }

        this.meeting = meeting;
        this.meetingOrSessionId = String.valueOf(meeting.getMeetingId());
        this.isMeeting = true;

        // Shows the other participant: if the current user id is 7 and the recipient id is 7, the
        // requestor's name is used, otherwise the recipient's.
        String participatingUserName = meeting.getRecipientId().intValue() == App.getCurrentUserId() ? meeting.getRequestor() : meeting.getRecipient();
        if (participatingUserName != null) {
            ratingButtonsTitle.setText(App.data.getTranslation().ratingButtonsMeetingTitle.replace("[user_name]", participatingUserName));
        } else {
            // Without a name, the " with [user_name]" fragment is dropped; this only changes the
            // title if the translation contains that exact text.
            ratingButtonsTitle.setText(App.data.getTranslation().ratingButtonsMeetingTitle.replace(" with [user_name]", ""));
        }
        ratingButtonsSubtitle.setVisibility(View.VISIBLE);

        // Looks up the rating and extended feedback ids stored for the current user, keyed by the
        // user id as a string; this.meeting is assigned above because configureForFeedback reads
        // it.
        updateUIForMeetingFeedback(meeting.getFeedback(App.getCurrentUserIdString()), meeting.getExtendedFeedbackIds(App.getCurrentUserIdString()));
    }

    /**
     * When a meeting is bound, every rating button opens the extended dialog. Sessions instead
     * send the choice and mark it, but only after the one-time intro dialog has been skipped or
     * already seen (the intro dialog sends the first rating itself).
     */
    private void onRatingLikeClick() {
        if (meeting != null) {
            openExtendedFeedbackDialog();
        } else {
            if (!checkIfFirstTime()) {
                RatingsEndpoint.sendRatingLiked(meetingOrSessionId, isMeeting);
                updateUIAnsweredLike();
            }
        }
    }

    /**
     * Same branching as the like handler, sending the didn't-happen value instead.
     */
    private void onRatingNoMeetingClick() {
        if (meeting != null) {
            openExtendedFeedbackDialog();
        } else {
            if (!checkIfFirstTime()) {
                RatingsEndpoint.sendRatingMeetingDidntHappen(meetingOrSessionId, isMeeting);
                updateUIAnsweredDidntHappen();
            }
        }
    }

    /**
     * Same branching as the like handler, sending the dislike value instead.
     */
    private void onRatingDislikeClick() {
        if (meeting != null) {
            openExtendedFeedbackDialog();
        } else {
            if (!checkIfFirstTime()) {
                RatingsEndpoint.sendRatingDisliked(meetingOrSessionId, isMeeting);
                updateUIAnsweredDislike();
            }
        }
    }

    /**
     * The summary row is only made visible for a meeting with a rating of 0 to 2, so the dialog
     * here always receives the bound meeting.
     */
    private void onExistingFeedbackClick() {
        openExtendedFeedbackDialog();
    }

    /**
     * Each updateUIAnswered method restores the chosen button and greys out the other two, so all
     * three buttons are set and only the latest choice stays highlighted.
     */
    private void updateUIAnsweredLike() {
        restoreGoodButton();
        greyOutDidntHappenButton();
        greyOutBadButton();
    }

    private void updateUIAnsweredDislike() {
        restoreBadButton();
        greyOutGoodButton();
        greyOutDidntHappenButton();
    }

    private void updateUIAnsweredDidntHappen() {
        restoreDidntHappenButton();
        greyOutGoodButton();
        greyOutBadButton();
    }

    public void setSession(EventProgramItem session) {
        // Sessions the user is not attending cannot be rated, so the widget is hidden just like
        // for a null session.
        if (session == null || !session.attending()) {
            topLevelContainer.setVisibility(View.GONE);
            return;
        } else {
            // only show the rating for sessions that have already ended
            if(session.getDateEnd() > 0) {
                // The session end is in seconds, so it is scaled to milliseconds in long
                // arithmetic: 3600 s becomes 3,600,000 ms. An end of zero or less leaves
                // visibility unchanged.
                Date endDate = new Date(session.getDateEnd() * 1000L);
                topLevelContainer.setVisibility(System.currentTimeMillis() > endDate.getTime() ? View.VISIBLE : View.GONE);
            }
        }

        this.session = session;
        this.meetingOrSessionId = String.valueOf(session.getId());
        this.isMeeting = false;

        // Uses getName when present, otherwise falls back to getSessionName, in place of the
        // [session_name] placeholder.
        ratingButtonsTitle.setText(App.data.getTranslation().ratingButtonsSessionTitle.replace("[session_name]", (session.getName() != null ? session.getName() : session.getSessionName())));
        ratingButtonsSubtitle.setVisibility(View.GONE);
        // Sessions never show the subtitle or the existing-feedback summary; a prior rating is
        // shown only through button colours.
        alreadyExistingFeedbackContainer.setVisibility(View.GONE);

        Integer feedback = session.getFeedback();
        // A null rating leaves the button colours exactly as they were.
        updateUIForSessionFeedback(feedback);
    }

    private void updateUIForMeetingFeedback(Integer existingFeedback, List<Integer> existingExtendedFeedbackIds) {
        this.existingFeedback = existingFeedback;
        if (existingFeedback == null) {
            buttonsAndTitleContainer.setVisibility(View.VISIBLE);
            alreadyExistingFeedbackContainer.setVisibility(View.GONE);
        } else {
            // Only ratings 0 to 2 are shown as a summary; any other value is treated like no
            // rating, and the buttons stay visible.
            if (existingFeedback >= 0 && existingFeedback <= 2) {
                buttonsAndTitleContainer.setVisibility(View.GONE);
                alreadyExistingFeedbackContainer.setVisibility(View.VISIBLE);
                configureForFeedback(existingFeedback, existingExtendedFeedbackIds);
            } else {
                buttonsAndTitleContainer.setVisibility(View.VISIBLE);
                alreadyExistingFeedbackContainer.setVisibility(View.GONE);
            }
        }
    }

    private void updateUIForSessionFeedback(Integer feedabck) {
        if (feedabck == null) {
            //don't do anything
            return;
        }
        // 0 = didn't happen, 1 = bad, 2 = good
        switch (feedabck) {
            case RatingsEndpoint.RATING_VALUE_MEETING_DIDNT_HAPPEN:
                updateUIAnsweredDidntHappen();
                break;
            case RatingsEndpoint.RATING_VALUE_DISLIKE:
                updateUIAnsweredDislike();
                break;
            case RatingsEndpoint.RATING_VALUE_LIKE:
                updateUIAnsweredLike();
                break;
        }
    }


    /**
     * Reads the extended feedback strings from the bound meeting, so it must only run after
     * this.meeting has been set, as setMeeting does.
     */
    private void configureForFeedback(int existingFeedback, List<Integer> existingExtendedFeedbackIds) {
        List<String> extendedFeedbackStrings = meeting.getExtendedFeedbackStrings(App.getCurrentUserIdString());

        // Each known rating picks its translated label and icon; the caller's 0 to 2 range check
        // means no other value reaches this switch.
        switch (existingFeedback) {
            case RatingsEndpoint.RATING_VALUE_MEETING_DIDNT_HAPPEN:
                feedbackValue.setText(App.data.getTranslation().ratingButtonsDidntHappen);
                existingFeedbackIcon.setImageResource(R.drawable.rating_button_no_meeting_grey);
                break;
            case RatingsEndpoint.RATING_VALUE_DISLIKE:
                feedbackValue.setText(App.data.getTranslation().ratingButtonsBad);
                existingFeedbackIcon.setImageResource(R.drawable.rating_button_dislike_red);
                break;
            case RatingsEndpoint.RATING_VALUE_LIKE:
                feedbackValue.setText(App.data.getTranslation().ratingButtonsGood);
                existingFeedbackIcon.setImageResource(R.drawable.rating_button_like_green);
                break;
        }
        // Joins the extended feedback strings with commas, e.g. ["Punctual", "Helpful"] becomes
        // "Punctual, Helpful"; an empty list gives an empty value.
        StringBuilder builder = new StringBuilder();
        for (String s : extendedFeedbackStrings) {
            builder.append(s);
            if (extendedFeedbackStrings.indexOf(s) < extendedFeedbackStrings.size() - 1) {
                builder.append(", ");
            }
        }
        this.extendedFeedbackValue.setText(builder.toString());

    }

    /**
     * Returns true and shows the intro dialog for the current id and type when the first-time flag
     * is set, then clears the flag right away, so later taps go straight to the endpoint; callers
     * send nothing themselves when this returns true.
     */
    public boolean checkIfFirstTime() {
        boolean isFirstTime = App.data.isFirstTimeRating();

        if (isFirstTime) {
            MeetingRatingDialog meetingRatingDialog = new MeetingRatingDialog(topLevelContainer.getContext(), isMeeting, meetingOrSessionId);
            meetingRatingDialog.show();
            App.data.setFirstTimeRating(false);
        }
        return isFirstTime;
    }

    /**
     * Opens the extended dialog for whichever meeting is currently bound.
     */
    public void openExtendedFeedbackDialog() {
        new ExtendedFeedbackDialog(topLevelContainer.getContext(), meeting).show();
    }

    /**
     * The greyOut methods tint the icon and colour the label pale grey to mark an option that was
     * not chosen.
     */
    private void greyOutGoodButton() {
        UIUtils.setImageTint(ratingButtonsGoodIcon, lightGreyColor);
        ratingButtonsGoodText.setTextColor(lightGreyColor);
    }

    private void greyOutBadButton() {
        UIUtils.setImageTint(ratingButtonsBadIcon, lightGreyColor);
        ratingButtonsBadText.setTextColor(lightGreyColor);
    }

    private void greyOutDidntHappenButton() {
        UIUtils.setImageTint(ratingButtonsDidntHappenIcon, lightGreyColor);
        ratingButtonsDidntHappenText.setTextColor(lightGreyColor);
    }

    /**
     * The restore methods remove the icon tint, so the drawable shows its own colours again, and
     * set the label back to charcoal grey.
     */
    private void restoreGoodButton() {
        UIUtils.removeImageTint(ratingButtonsGoodIcon);
        ratingButtonsGoodText.setTextColor(textGreyColor);
    }

    private void restoreBadButton() {
        UIUtils.removeImageTint(ratingButtonsBadIcon);
        ratingButtonsBadText.setTextColor(textGreyColor);
    }

    private void restoreDidntHappenButton() {
        UIUtils.removeImageTint(ratingButtonsDidntHappenIcon);
        ratingButtonsDidntHappenText.setTextColor(textGreyColor);
    }

    /**
     * All ids must exist in the passed view's layout. The listeners are registered only once,
     * here, and the handlers read the bound fields when tapped, so calling a setter again changes
     * their behaviour without registering them again.
     */
    private void bindView(View view) {
        topLevelContainer = view.findViewById(R.id.rating_buttons_container);
        ratingButtonsTitle = view.findViewById(R.id.rating_buttons_title);
        ratingButtonsSubtitle = view.findViewById(R.id.rating_buttons_subtitle);
        ratingButtonsGoodText = view.findViewById(R.id.rating_buttons_good_text);
        ratingButtonsBadText = view.findViewById(R.id.rating_buttons_bad_text);
        ratingButtonsDidntHappenText = view.findViewById(R.id.rating_buttons_didnt_happen_text);
        ratingButtonsDidntHappenContainer = view.findViewById(R.id.rating_buttons_didnt_happen_container);
        ratingButtonsGoodContainer = view.findViewById(R.id.rating_buttons_good_container);
        ratingButtonsBadContainer = view.findViewById(R.id.rating_buttons_bad_container);
        ratingButtonsDidntHappenIcon = view.findViewById(R.id.rating_buttons_didnt_happen_icon);
        ratingButtonsGoodIcon = view.findViewById(R.id.rating_buttons_good_icon);
        ratingButtonsBadIcon = view.findViewById(R.id.rating_buttons_bad_icon);

        existingFeedbackIconArrow = view.findViewById(R.id.existing_feedback_icon_arrow);
        existingFeedbackIcon = view.findViewById(R.id.existing_feedback_icon);
        feedbackLabel = view.findViewById(R.id.feedback_label);
        feedbackValue = view.findViewById(R.id.feedback_value);
        extendedFeedbackLabel = view.findViewById(R.id.extended_feedback_label);
        extendedFeedbackValue = view.findViewById(R.id.extended_feedback_value);
        extendedFeedbackContainer = view.findViewById(R.id.extended_feedback_container);
        alreadyExistingFeedbackContainer = view.findViewById(R.id.already_existing_feedback_container);

        buttonsAndTitleContainer = view.findViewById(R.id.buttons_and_title_container);

        ratingButtonsGoodContainer.setOnClickListener(v -> onRatingLikeClick());
        ratingButtonsDidntHappenContainer.setOnClickListener(v -> onRatingNoMeetingClick());
        ratingButtonsBadContainer.setOnClickListener(v -> onRatingDislikeClick());
        alreadyExistingFeedbackContainer.setOnClickListener(v -> onExistingFeedbackClick());

    }
}
