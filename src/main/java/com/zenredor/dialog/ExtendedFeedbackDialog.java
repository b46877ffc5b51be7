/*
 * Shows a dialog where the current user rates a meeting as good, bad or didn't happen, then picks
 * extended feedback items that belong to that rating. The constructor reads the user's saved
 * rating and the other party's type IDs from the meeting, binds the views, sets translated texts
 * and fonts, and requests the items, showing a spinner meanwhile. The items arrive as EventBus
 * events, received only between onStart and onStop. refreshExtendedFeedback then rebuilds the
 * option list from feedbackItems, preSelectedValue and selectedFeedbackItems, the state every
 * handler shares. Submitting sends the rating with the chosen item IDs and closes the dialog.
 */
package com.zenredor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.intros.api.models.ExtendedFeedbackItem;
import at.intros.api.models.Meeting;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.ApiCallFailedEvent;
import com.zenredor.eventbus.feedback.ExtendedFeedbackItemsLoadedEvent;
import com.zenredor.networking.RatingsEndpoint;
import com.zenredor.util.FontContainer;
import com.zenredor.util.UIUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ExtendedFeedbackDialog extends Dialog {

    private Meeting meeting;
    /**
     * The current rating, where -1 means none chosen; init overwrites this default with the user's
     * saved rating, and the rating buttons, the item filter and submit all read it.
     */
    private int preSelectedValue = -1;
    /**
     * Type IDs of the other meeting party, passed with the item request.
     */
    private Collection<String> otherPartyTypeIds;

    private int textGreyColor;
    private int lightGreyColor;

    private ImageView ratingButtonsDidntHappenIcon;
    private TextView ratingButtonsDidntHappenText;

    private ImageView ratingButtonsBadIcon;
    private TextView ratingButtonsBadText;

    private ImageView ratingButtonsGoodIcon;
    private TextView ratingButtonsGoodText;

    private TextView title;
    private TextView description;
    private Button skipButton;
    private Button submitButton;
    private ViewGroup feedbackOptionsContainer;

    private ViewGroup contentContainer;
    private ProgressBar progress;

    /**
     * Always true from the only constructor, so the description uses the meeting text.
     */
    private boolean isMeeting;
    private List<ExtendedFeedbackItem> feedbackItems = new ArrayList<>();
    /**
     * Items the user has switched on; cleared whenever the rating changes and turned into IDs on
     * submit.
     */
    private List<ExtendedFeedbackItem> selectedFeedbackItems = new ArrayList<>();

    public ExtendedFeedbackDialog(Context context, Meeting meeting) {
        super(context, R.style.DialogPointOfOriginStyleBottom);
        // Must run before init, because bindView looks up its views in this layout.
        setContentView(R.layout.dialog_meeting_rating_extended_feedback);

        this.meeting = meeting;
        this.isMeeting = true;

        init();
    }

    private void init() {
        // Get preselected value
        preSelectedValue = meeting.getFeedback(App.getCurrentUserIdString());
        otherPartyTypeIds = meeting.getOtherPartyTypeIds(App.getCurrentUserIdString());

        // center the dialog
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        getWindow().setAttributes(wmlp);

        textGreyColor = App.getInstance().getResources().getColor(R.color.charcoal_grey);
        lightGreyColor = App.getInstance().getResources().getColor(R.color.pale_grey);

        bindView();

        setTranslations();

        FontContainer.setFont(App.latoBold, title, skipButton, submitButton, ratingButtonsBadText, ratingButtonsDidntHappenText, ratingButtonsGoodText);
        FontContainer.setFont(App.latoRegular, description);

        // Runs last so that the progress bar and content views it toggles are already bound.
        loadData();
    }

    private void loadData() {
        progress.setVisibility(View.VISIBLE);
        contentContainer.setVisibility(View.INVISIBLE);

        // Nothing is returned here; the result arrives later as an
        // ExtendedFeedbackItemsLoadedEvent or an ApiCallFailedEvent.
        RatingsEndpoint.getExtendedFeedbackItems(otherPartyTypeIds);
    }

    private void setTranslations() {
        ratingButtonsBadText.setText(App.data.getTranslation().ratingButtonsBad);
        ratingButtonsGoodText.setText(App.data.getTranslation().ratingButtonsGood);
        ratingButtonsDidntHappenText.setText(App.data.getTranslation().ratingButtonsDidntHappen);
        title.setText(App.data.getTranslation().ratingButtonsDialogTitle);

        if (isMeeting) {
            description.setText(App.data.getTranslation().ratingButtonsDialogMeetingText);
        } else {
            description.setText(App.data.getTranslation().ratingButtonsDialogSessionText);
        }

        skipButton.setText(App.data.getTranslation().skip);
        submitButton.setText(App.data.getTranslation().utilSubmit);

    }

    private void onRatingLikeClick() {
        // Tapping the current rating again does nothing and keeps the chosen items; switching
        // clears them, because items with another score are no longer listed.
        if (preSelectedValue != RatingsEndpoint.RATING_VALUE_LIKE) {
            selectedFeedbackItems.clear();
            preSelectedValue = RatingsEndpoint.RATING_VALUE_LIKE;
            refreshExtendedFeedback();
        }
    }

    private void onRatingNoMeetingClick() {
        if (preSelectedValue != RatingsEndpoint.RATING_VALUE_MEETING_DIDNT_HAPPEN) {
            selectedFeedbackItems.clear();
            preSelectedValue = RatingsEndpoint.RATING_VALUE_MEETING_DIDNT_HAPPEN;
            refreshExtendedFeedback();
        }
    }

    private void onRatingDislikeClick() {
        if (preSelectedValue != RatingsEndpoint.RATING_VALUE_DISLIKE) {
            selectedFeedbackItems.clear();
            preSelectedValue = RatingsEndpoint.RATING_VALUE_DISLIKE;
            refreshExtendedFeedback();
        }
    }

    private void onCancelClick() {
        dismiss();
    }

    private void onSubmitClick() {
        // Submit is ignored until a rating is chosen, and the dialog stays open.
        if (preSelectedValue == -1) {
            return;
        }

        // Only the numeric IDs are sent, in the order the items were selected.
        List<Integer> selectedFeedbackIds = new ArrayList<>();
        for(ExtendedFeedbackItem feedbackItem : selectedFeedbackItems) {
            selectedFeedbackIds.add(feedbackItem.getExtendedFeedbackId());
        }

        RatingsEndpoint.sendMeetingRating(String.valueOf(meeting.getMeetingId()), preSelectedValue, selectedFeedbackIds);

        dismiss();
    }

    @Subscribe
    public void onFeedbackItemsLoaded(ExtendedFeedbackItemsLoadedEvent event) {
        contentContainer.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);

        // Replaces the list wholesale, so later refreshes draw only these items.
        feedbackItems = event.getFeedbackItems();

        // Make already saved feedback appear pressed
        List<Integer> selectedFeedbackIds = meeting.getExtendedFeedbackIds(App.getCurrentUserIdString());
        // Each loaded item whose ID is among the user's saved IDs starts selected; for example,
        // saved IDs [3, 7] with loaded items 3, 5 and 7 preselect 3 and 7.
        for(ExtendedFeedbackItem feedbackItem : feedbackItems) {
            if(selectedFeedbackIds.contains(feedbackItem.getExtendedFeedbackId())) {
                selectedFeedbackItems.add(feedbackItem);
            }
        }

        refreshExtendedFeedback();
    }

    @Subscribe
    public void onFeedbackItemsLoadError(ApiCallFailedEvent event) {
        // Only a failure of the item request hides the spinner; any other failed call still
        // triggers a refresh, which redraws from whatever items are held.
        if ("TAG_GET_EXTENDED_FEEDBACK_ITEMS".equals(event.getTag())) {
            contentContainer.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }

        refreshExtendedFeedback();
    }

    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag set in refreshExtendedFeedback carries the item, so this one listener serves
            // every option.
            ExtendedFeedbackItem clickedItem = (ExtendedFeedbackItem) view.getTag();

            // Toggles membership; contains and remove rely on the item's equals, and the tagged
            // objects are the same instances held in feedbackItems.
            if (selectedFeedbackItems.contains(clickedItem)) {
                selectedFeedbackItems.remove(clickedItem);
            } else {
                selectedFeedbackItems.add(clickedItem);
            }

            refreshExtendedFeedback();
        }
    };

    /**
     * Recolours the rating buttons, then rebuilds every option view from scratch, so selection
     * styling never has to be undone on existing views.
     */
    private void refreshExtendedFeedback() {
        updateUIForFeedback();

        feedbackOptionsContainer.removeAllViews();

        LayoutInflater inflater = getLayoutInflater();
        for(ExtendedFeedbackItem feedbackItem : feedbackItems) {
            // Inactive items are never shown, even if the user saved them earlier.
            if(feedbackItem.isActive() == false) {
                continue;
            }

            int feedbackItemScore = feedbackItem.getFeedbackScore();
            int currentFeedbackScore = preSelectedValue;
            // With no rating chosen, items scored 2 are listed; otherwise only items whose score
            // equals the chosen rating value are listed.
            if(preSelectedValue == -1) {
                currentFeedbackScore = 2;
            }
            if(feedbackItemScore != currentFeedbackScore) {
                // Skip because it is not a feedback item to the options above
                continue;
            }

            // Inflated with no parent, so it is attached only by the addView below.
            View itemLayout = inflater.inflate(R.layout.item_extended_feedback, null);

            TextView textView = itemLayout.findViewById(R.id.text1);
            FontContainer.setFont(App.latoBold, textView);
            textView.setText(feedbackItem.getLabel());

            textView.setTag(feedbackItem);
            textView.setOnClickListener(itemClickListener);

            // Selected items get the pressed background and white text; the others keep the
            // layout's default look.
            if(selectedFeedbackItems.contains(feedbackItem)) {
                textView.setBackgroundResource(R.drawable.drawable_extended_feedback_pressed);
                textView.setTextColor(Color.WHITE);
            }

            feedbackOptionsContainer.addView(itemLayout);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Events are received only while the dialog is started; unregistering in onStop ends
        // callbacks once it closes.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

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


    /**
     * A rating of -1 leaves all three buttons as laid out; each answered state restores one button
     * and greys the other two, so switching ratings repaints all three.
     */
    private void updateUIForFeedback() {
        switch (preSelectedValue) {
            case -1:
                break;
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

    private void bindView() {
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);

        ratingButtonsGoodText = findViewById(R.id.rating_buttons_good_text);
        ratingButtonsBadText = findViewById(R.id.rating_buttons_bad_text);
        ratingButtonsDidntHappenText = findViewById(R.id.rating_buttons_didnt_happen_text);

        skipButton = findViewById(R.id.button_skip);
        submitButton = findViewById(R.id.button_submit);

        feedbackOptionsContainer = findViewById(R.id.extended_feedback_options_container);
        contentContainer = findViewById(R.id.content_container);
        progress = findViewById(R.id.progress);

        ratingButtonsDidntHappenIcon = findViewById(R.id.rating_buttons_didnt_happen_icon);
        ratingButtonsGoodIcon = findViewById(R.id.rating_buttons_good_icon);
        ratingButtonsBadIcon = findViewById(R.id.rating_buttons_bad_icon);

        View ratingButtonsGoodContainer = findViewById(R.id.rating_buttons_good_container);
        View ratingButtonsDidntHappenContainer = findViewById(R.id.rating_buttons_didnt_happen_container);
        View ratingButtonsBadContainer = findViewById(R.id.rating_buttons_bad_container);

        // Each rating container sets its own value; skip only dismisses and sends nothing.
        ratingButtonsGoodContainer.setOnClickListener(view -> onRatingLikeClick());
        ratingButtonsDidntHappenContainer.setOnClickListener(view -> onRatingNoMeetingClick());
        ratingButtonsBadContainer.setOnClickListener(view -> onRatingDislikeClick());

        skipButton.setOnClickListener(view -> onCancelClick());
        submitButton.setOnClickListener(view -> onSubmitClick());
    }
}
