package com.zenredor.menu.meetings;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import at.intros.api.models.Location;

import com.zenredor.App;
import com.zenredor.R;
import com.zenredor.util.FontContainer;
import com.zenredor.util.adapters.MeetingLocationOptionsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Bottom dialog listing the locations of the chosen timeslot; tapping one hands it to the
 * listener and closes the dialog.
 */
public class CreateMeetingOptionsLocationDialog extends Dialog {

    public interface MeetingOptionLocationListener {
        void didSelectLocation(Location location);
    }

    private final MeetingLocationOptionsAdapter adapter;
    private MeetingOptionLocationListener listener;

    public CreateMeetingOptionsLocationDialog(Context context) {
        super(context, R.style.DialogPointOfOriginStyleBottom);
        setContentView(R.layout.dialog_meeting_options);

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.gravity = Gravity.BOTTOM;
        getWindow().setAttributes(layoutParams);

        TextView title = (TextView) findViewById(R.id.dialog_meeting_options_title_tv);
        TextView cancel = (TextView) findViewById(R.id.dialog_meeting_options_cancel_tv);
        ListView optionsLv = (ListView) findViewById(R.id.dialog_meeting_options_lv);
        title.setText(App.data.getTranslation().meetingsNewMeetingLocationPickerTitle);
        cancel.setText(App.data.getTranslation().utilCancel);
        FontContainer.setFont(App.latoBold, title, cancel);

        adapter = new MeetingLocationOptionsAdapter(context, new ArrayList<Location>());
        optionsLv.setAdapter(adapter);
        optionsLv.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            if (listener != null) {
                listener.didSelectLocation(adapter.getItem(position));
            }
        });
        cancel.setOnClickListener(v -> dismiss());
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
