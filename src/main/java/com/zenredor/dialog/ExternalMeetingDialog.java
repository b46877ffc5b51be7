/*
 * Shows a full-width, centered dialog for one schedule item: its title, the organizer's email when
 * present, two translated info texts, and a cancel button that only dismisses it. The constructor
 * inflates the layout and sizes the window, then calls bindView before init, because init writes
 * text and fonts into the views that bindView looks up. Swapping those two calls would hit null
 * fields.
 */
package com.zenredor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import at.intros.api.models.ScheduleItem;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;

public class ExternalMeetingDialog extends Dialog {
    private final ScheduleItem scheduleItem;
    private boolean isMeeting;

    private TextView title;
    private TextView description;
    private TextView cancelButton;
    private TextView externalMeetingText;
    private TextView emailText;
    private View divider;


    public ExternalMeetingDialog(Context context, ScheduleItem item) {
        super(context, R.style.DialogPointOfOriginStyleBottom);

        setContentView(R.layout.dialog_external_meeting);
        this.scheduleItem=item;

        // The window gets full width and wrapped height. Its attributes are then read, given
        // center gravity and written back, so the other attributes keep their values.
        this.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        this.getWindow().setAttributes(layoutParams);


        bindView();
        init();
    }

    public void init() {
        setTranslations();
        FontContainer.setFont(App.latoBold, title, cancelButton );
        FontContainer.setFont(App.latoRegular, description,emailText,externalMeetingText );
    }

    private void setTranslations() {
        // TextUtils.isEmpty is true for both null and empty, so in either case the email view
        // keeps the text it has from the layout.
        if(!TextUtils.isEmpty(scheduleItem.getOrganizerEmail())){
            emailText.setText(scheduleItem.getOrganizerEmail());
        }
        externalMeetingText.setText(App.data.getTranslation().externalMeetingText);

        title.setText(scheduleItem.getTitle());
        description.setText(App.data.getTranslation().externalMeetingsInfoText);
        cancelButton.setText(App.data.getTranslation().utilCancel);
    }




    private void onCancelClick() {

        dismiss();
    }

    private void bindView() {
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        externalMeetingText = findViewById(R.id.extenal_meeting_text);
        emailText = findViewById(R.id.email_text);
        divider = findViewById(R.id.divider);
        cancelButton = findViewById(R.id.button_cancel);


        cancelButton.setOnClickListener(v -> onCancelClick());

    }



}
