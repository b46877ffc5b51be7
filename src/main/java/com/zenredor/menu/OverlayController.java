/*
 * Binds the first-time schedule overlay's text and three buttons from a given view and sets their
 * translated labels and a bold font. Only the main overlay button gets a click handler, which
 * posts a close event and stores that the first-time overlay was seen.
 */
package com.zenredor.menu;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.eventbus.action.ActionCloseFirstTimeScheduleOverlayEvent;
import com.zenredor.util.FontContainer;

import org.greenrobot.eventbus.EventBus;

class OverlayController {

    TextView text;
    Button button;
    Button eventProgramButton;
    Button myScheduleButton;

    View topLevelView;

    public OverlayController(View topLevelView) {
        this.topLevelView = topLevelView;
        // Must run before the setText calls, because it fills the fields they use.
        bindView(topLevelView);

        text.setText(App.data.getTranslation().scheduleOverlayText);
        button.setText(App.data.getTranslation().scheduleOverlayButtonText);
        myScheduleButton.setText(App.data.getTranslation().scheduleButtonsMySchedule);
        eventProgramButton.setText(App.data.getTranslation().scheduleButtonsEventProgram);

        // set fonts
        FontContainer.setFont(App.latoBold, myScheduleButton, eventProgramButton, button, text);
    }

    protected void bindView(View topLevelView) {
        text = topLevelView.findViewById(R.id.overlay_text);
        button = topLevelView.findViewById(R.id.overlay_button);
        eventProgramButton = topLevelView.findViewById(R.id.overlay_event_program_button);
        myScheduleButton = topLevelView.findViewById(R.id.overlay_my_schedule_button);
        // The event-program and my-schedule buttons get no listener here.
        button.setOnClickListener(view -> {
            EventBus.getDefault().post(new ActionCloseFirstTimeScheduleOverlayEvent());
            // Clearing the flag records that the overlay has been dismissed.
            App.data.setFirstTimeOnMeetings(false);
        });
    }
}
