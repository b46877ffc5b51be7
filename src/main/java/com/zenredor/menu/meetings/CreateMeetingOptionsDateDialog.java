package com.zenredor.menu.meetings;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import at.intros.api.models.MeetingDate;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.adapters.MeetingDateOptionsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog listing the dates a meeting can be requested on; tapping one hands it to the
 * listener and closes the dialog.
 */
public class CreateMeetingOptionsDateDialog extends Dialog {

    public interface MeetingOptionDateListener {
        void didSelectDate(MeetingDate meetingDate);
    }

    private final MeetingDateOptionsAdapter adapter;
    private MeetingOptionDateListener listener;

    public CreateMeetingOptionsDateDialog(Context context) {
        super(context, R.style.DialogPointOfOriginStyleBottom);
        setContentView(R.layout.dialog_meeting_options);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(layoutParams);

        TextView title = (TextView) findViewById(R.id.dialog_meeting_options_title_tv);
        TextView cancel = (TextView) findViewById(R.id.dialog_meeting_options_cancel_tv);
        ListView optionsLv = (ListView) findViewById(R.id.dialog_meeting_options_lv);
        title.setText(App.data.getTranslation().meetingsNewMeetingDatePickerTitle);
        cancel.setText(App.data.getTranslation().utilCancel);
        FontContainer.setFont(App.latoBold, title, cancel);

        adapter = new MeetingDateOptionsAdapter(context, new ArrayList<MeetingDate>());
        optionsLv.setAdapter(adapter);
        optionsLv.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.didSelectDate(adapter.getItem(position));
            }
        });
        cancel.setOnClickListener(v -> dismiss());
    }

    public void setListener(MeetingOptionDateListener listener) {
        this.listener = listener;
    }

    /** The dates offered the next time the dialog shows. */
    public void setDateList(List<MeetingDate> dates) {
        adapter.setItems(dates);
        adapter.notifyDataSetChanged();
    }
}
