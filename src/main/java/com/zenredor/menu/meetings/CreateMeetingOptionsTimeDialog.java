package com.zenredor.menu.meetings;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import at.intros.api.models.Timeslot;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.adapters.MeetingTimeOptionsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog listing the timeslots of the chosen meeting date; tapping one hands it to the
 * listener and closes the dialog.
 */
public class CreateMeetingOptionsTimeDialog extends Dialog {

    public interface MeetingOptionTimeListener {
        void didSelectTime(Timeslot timeslot);
    }

    private final MeetingTimeOptionsAdapter adapter;
    private MeetingOptionTimeListener listener;

    public CreateMeetingOptionsTimeDialog(Context context) {
        super(context, R.style.DialogPointOfOriginStyleBottom);
        setContentView(R.layout.dialog_meeting_options);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(layoutParams);

        TextView title = (TextView) findViewById(R.id.dialog_meeting_options_title_tv);
        TextView cancel = (TextView) findViewById(R.id.dialog_meeting_options_cancel_tv);
        ListView optionsLv = (ListView) findViewById(R.id.dialog_meeting_options_lv);
        title.setText(App.data.getTranslation().meetingsNewMeetingTimePickerTitle);
        cancel.setText(App.data.getTranslation().utilCancel);
        FontContainer.setFont(App.latoBold, title, cancel);

        adapter = new MeetingTimeOptionsAdapter(context, new ArrayList<Timeslot>());
        optionsLv.setAdapter(adapter);
        optionsLv.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.didSelectTime(adapter.getItem(position));
            }
        });
        cancel.setOnClickListener(v -> dismiss());
    }

    public void setListener(MeetingOptionTimeListener listener) {
        this.listener = listener;
    }

    /** The timeslots offered the next time the dialog shows. */
    public void setTimeList(List<Timeslot> timeslots) {
        adapter.setItems(timeslots);
        adapter.notifyDataSetChanged();
    }
}
