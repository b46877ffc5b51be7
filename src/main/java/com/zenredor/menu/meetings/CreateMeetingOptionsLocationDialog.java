package com.zenredor.menu.meetings;

import android.content.Context;

import at.intros.api.models.Location;

import com.zenredor.App;
import com.zenredor.util.adapters.MeetingLocationOptionsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog listing the locations of the chosen timeslot; tapping one hands it to the
 * listener and closes the dialog.
 */
public class CreateMeetingOptionsLocationDialog extends MeetingOptionsDialog {

    public interface MeetingOptionLocationListener {
        void didSelectLocation(Location location);
    }

    private final MeetingLocationOptionsAdapter adapter;
    private MeetingOptionLocationListener listener;

    public CreateMeetingOptionsLocationDialog(Context context) {
        // The adapter is made here so the dialog's list and didSelect share one instance. It
        // starts empty until setLocationList fills it.
        this(context, new MeetingLocationOptionsAdapter(context, new ArrayList<Location>()));
    }

    private CreateMeetingOptionsLocationDialog(Context context, MeetingLocationOptionsAdapter adapter) {
        super(context, App.data.getTranslation().meetingsNewMeetingLocationPickerTitle, adapter);
        this.adapter = adapter;
    }

    @Override
    void didSelect(int position) {
        // With no listener set, a tap only closes the dialog and the location is dropped.
        if (listener != null) {
            listener.didSelectLocation(adapter.getItem(position));
        }
    }

    public void setListener(MeetingOptionLocationListener listener) {
        this.listener = listener;
    }

    /** The locations offered the next time the dialog shows. */
    public void setLocationList(List<Location> locations) {
        adapter.setItems(locations);
        adapter.notifyDataSetChanged();
    }
}
