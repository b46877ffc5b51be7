package com.zenredor.menu.meetings;

import android.content.Context;

import at.intros.api.models.Timeslot;

import com.zenredor.App;
import com.zenredor.util.adapters.MeetingTimeOptionsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog listing the timeslots of the chosen meeting date; tapping one hands it to the
 * listener and closes the dialog.
 */
public class CreateMeetingOptionsTimeDialog extends MeetingOptionsDialog {

    public interface MeetingOptionTimeListener {
        void didSelectTime(Timeslot timeslot);
    }

    private final MeetingTimeOptionsAdapter adapter;
    private MeetingOptionTimeListener listener;

    public CreateMeetingOptionsTimeDialog(Context context) {
        // The adapter is made here so the dialog's list and didSelect share one instance. It
        // starts empty until setTimeList fills it.
        this(context, new MeetingTimeOptionsAdapter(context, new ArrayList<Timeslot>()));
    }

    private CreateMeetingOptionsTimeDialog(Context context, MeetingTimeOptionsAdapter adapter) {
        super(context, App.data.getTranslation().meetingsNewMeetingTimePickerTitle, adapter);
        this.adapter = adapter;
    }

    @Override
    void didSelect(int position) {
        // With no listener set, a tap only closes the dialog.
        if (listener != null) {
            listener.didSelectTime(adapter.getItem(position));
        }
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
