package com.zenredor.menu.meetings;

import android.content.Context;

import at.intros.api.models.MeetingDate;

import com.zenredor.App;
import com.zenredor.util.adapters.MeetingDateOptionsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog listing the dates a meeting can be requested on; tapping one hands it to the
 * listener and closes the dialog.
 */
public class CreateMeetingOptionsDateDialog extends MeetingOptionsDialog {

    public interface MeetingOptionDateListener {
        void didSelectDate(MeetingDate meetingDate);
    }

    private final MeetingDateOptionsAdapter adapter;
    private MeetingOptionDateListener listener;

    public CreateMeetingOptionsDateDialog(Context context) {
        // The adapter is made here so the dialog's list and didSelect share one instance. It
        // starts empty until setDateList fills it.
        this(context, new MeetingDateOptionsAdapter(context, new ArrayList<MeetingDate>()));
    }

    private CreateMeetingOptionsDateDialog(Context context, MeetingDateOptionsAdapter adapter) {
        super(context, App.data.getTranslation().meetingsNewMeetingDatePickerTitle, adapter);
        this.adapter = adapter;
    }

    @Override
    void didSelect(int position) {
        // With no listener set, a tap only closes the dialog.
        if (listener != null) {
            listener.didSelectDate(adapter.getItem(position));
        }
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
