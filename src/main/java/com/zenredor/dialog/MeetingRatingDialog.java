/*
 * Shows a full-width, centered dialog that asks for a rating, with three tappable choices and a
 * cancel button. The constructor inflates the layout and sizes the window, then runs bindView
 * before init, because init fills the views that bindView assigns. Each choice sends its rating
 * value through RatingsEndpoint.sendSessionRating with the stored id and then dismisses the
 * dialog. Cancel only dismisses.
 */
package com.zenredor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.networking.RatingsEndpoint;
import com.zenredor.util.FontContainer;

public class MeetingRatingDialog extends Dialog {
    private final String meetingOrSessionId;
    private boolean isMeeting;

    private TextView title;
    private TextView description;
    private TextView ratingButtonsGoodText;
    private TextView ratingButtonsBadText;
    private TextView ratingButtonsDidntHappenText;
    private Button cancelButton;


    /**
     * isMeeting only picks which description text is shown; the id is passed unchanged to every
     * rating call.
     */
    public MeetingRatingDialog(Context context, boolean isMeeting, String meetingOrSessionId) {
        super(context, R.style.DialogPointOfOriginStyleBottom);

        setContentView(R.layout.dialog_meeting_rating);
        this.isMeeting=isMeeting;
        this.meetingOrSessionId=meetingOrSessionId;

        // The window takes full width and wrapped height. Gravity is changed on the current
        // attributes, which are then written back.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        this.getWindow().setAttributes(layoutParams);


        bindView();
        init();
    }

    public void init() {
        setTranslations();
        // The cancel button and the three choice labels share the bold font; only the description
        // uses the regular one.
        FontContainer.setFont(App.latoBold, title, cancelButton, ratingButtonsBadText, ratingButtonsDidntHappenText, ratingButtonsGoodText );
        FontContainer.setFont(App.latoRegular, description );
    }

    private void setTranslations() {

        ratingButtonsBadText.setText(App.data.getTranslation().ratingButtonsBad);
        ratingButtonsGoodText .setText(App.data.getTranslation().ratingButtonsGood);
        ratingButtonsDidntHappenText.setText(App.data.getTranslation().ratingButtonsDidntHappen);

        title.setText(App.data.getTranslation().ratingButtonsDialogTitle);
        // For example, isMeeting true shows ratingButtonsDialogMeetingText and false shows
        // ratingButtonsDialogSessionText; the title is the same in both cases.
        if(isMeeting)
            description.setText(App.data.getTranslation().ratingButtonsDialogMeetingText);
        else
            description.setText(App.data.getTranslation().ratingButtonsDialogSessionText);


        cancelButton.setText(App.data.getTranslation().utilCancel);
    }


    /**
     * Sends RATING_VALUE_LIKE for the stored id, then dismisses once the call returns.
     */
    private void onRatingLikeClick() {
        RatingsEndpoint.sendSessionRating(meetingOrSessionId, RatingsEndpoint.RATING_VALUE_LIKE);
        dismiss();
    }

    private void onRatingNoMeetingClick() {
        RatingsEndpoint.sendSessionRating(meetingOrSessionId, RatingsEndpoint.RATING_VALUE_MEETING_DIDNT_HAPPEN);
        dismiss();

    }

    private void onRatingDislikeClick() {
        RatingsEndpoint.sendSessionRating(meetingOrSessionId, RatingsEndpoint.RATING_VALUE_DISLIKE);
        dismiss();

    }

    private void onCancelClick() {

        dismiss();
    }

    private void bindView() {
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        ratingButtonsGoodText = findViewById(R.id.rating_buttons_good_text);
        ratingButtonsBadText = findViewById(R.id.rating_buttons_bad_text);
        ratingButtonsDidntHappenText = findViewById(R.id.rating_buttons_didnt_happen_text);
        cancelButton = findViewById(R.id.button_cancel);

        // Listeners go on the containers rather than the text views, so each whole container is
        // the tap target for its rating.
        View goodContainer = findViewById(R.id.rating_buttons_good_container);
        View didntHappenContainer = findViewById(R.id.rating_buttons_didnt_happen_container);
        View badContainer = findViewById(R.id.rating_buttons_bad_container);

        goodContainer.setOnClickListener(v -> onRatingLikeClick());
        didntHappenContainer.setOnClickListener(v -> onRatingNoMeetingClick());
        badContainer.setOnClickListener(v -> onRatingDislikeClick());

        cancelButton.setOnClickListener(v -> onCancelClick());

    }


}
