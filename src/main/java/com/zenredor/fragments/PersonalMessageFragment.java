/*
 * Shows an editor for a personal message, prefilled from the ARGS_MESSAGE argument. The trimmed
 * text is posted as a PersonalMessageSavedEvent on the default EventBus, then the back stack is
 * popped. Both Done and the toolbar back arrow save, so leaving the screen either way publishes
 * the current text.
 */
package com.zenredor.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.PersonalMessageSavedEvent;
import com.zenredor.util.FontContainer;

import org.greenrobot.eventbus.EventBus;

public class PersonalMessageFragment extends BaseFragmentNew {

    public static final String ARGS_MESSAGE = "ARGS_MESSAGE";

    private TextView title;
    private TextView doneButton;
    private EditText personalMessageEditText;

    public void setFragment(){}

    public int getLayoutResource(){
        return R.layout.fragment_personal_message;
    }

    public void initResources(View view) {
        Bundle bundle = getArguments();

        // TextUtils.isEmpty is true for null and for an empty string, so a missing argument leaves
        // the field showing its hint.
        if(!TextUtils.isEmpty(bundle.getString(ARGS_MESSAGE))) {
            personalMessageEditText.setText(bundle.getString(ARGS_MESSAGE));
        }

        FontContainer.setFont(App.latoBold, this.title, doneButton);
        FontContainer.setFont(App.latoRegular, personalMessageEditText);

        title.setText(App.data.getTranslation().personalMessageTitle);
        doneButton.setText(App.data.getTranslation().apptourDone);

        personalMessageEditText.setHint(App.data.getTranslation().meetingsNewMeetingCommentPlaceholder);
    }

    private void savePersonalMessage(){
        hideKeyboard();
        // The event is posted before popping, so a subscriber gets the text as the previous screen
        // returns. An empty field posts an empty string.
        EventBus.getDefault().post(new PersonalMessageSavedEvent(personalMessageEditText.getText().toString().trim()));
        getMainFragmentActivity().popBackStack();
    }

    @Override
    protected void bindView(View view) {
        title = view.findViewById(R.id.toolbar_title);
        doneButton = view.findViewById(R.id.toolbar_done_button);
        personalMessageEditText = view.findViewById(R.id.personal_message_edit);

        View backArrowContainer = view.findViewById(R.id.toolbar_back_arrow_container);

        doneButton.setOnClickListener(v -> savePersonalMessage());

        backArrowContainer.setOnClickListener(v -> savePersonalMessage());
    }
}
